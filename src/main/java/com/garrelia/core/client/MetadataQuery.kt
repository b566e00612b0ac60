package com.garrelia.core.client

/**
 * A metadata lookup query. All fields default to empty.
 */
data class MetadataQuery(
    val title: String = "",
    val author: String = "",
    val isbn: String = "",
    val text: String = ""
) {
    val isBlank: Boolean get() = listOf(title, author, isbn, text).all { it.isBlank() }

    /**
     * Returns a normalized ISBN if the query is an ISBN query, otherwise null.
     * Cleans the ISBN by removing dashes and spaces, and requires a valid length.
     */
    fun extractIsbn(): String? {
        // The isbn field is tried before text, and the first field that cleans to a usable value
        // wins.
        for (field in listOf(isbn, text)) {
            val s = field.trim()
            // Only digits, X, dashes and spaces are allowed, so any letter other than X rules the
            // field out. For example, "0-306-40615-2" cleans to "0306406152". Only the length is
            // checked, not the check digit.
            if (s.isNotEmpty() && s.all { it.isDigit() || it in "Xx- " }) {
                val clean = s.filter { it.isDigit() || it == 'X' || it == 'x' }.uppercase()
                if (clean.length == 10 || clean.length == 13) return clean
            }
        }
        return null
    }

    /** Trimmed fields for fuzzy matching. */
    val trimmedTitle: String get() = title.trim()
    val trimmedAuthor: String get() = author.trim()
    val trimmedText: String get() = text.trim()

    val combinedText: String get() = listOf(trimmedTitle, trimmedAuthor, trimmedText)
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    /**
     * A fuzzy matching score comparing this query with the given [result].
     */
    fun matchScore(result: MetadataResult): Double {
        var score = 0.0
        
        // ISBN exact match has the highest weight
        extractIsbn()?.let { queryISBN ->
            if (result.identifiers.any { it.value.filter { ch -> ch.isDigit() || ch == 'X' || ch == 'x' }.uppercase() == queryISBN }) {
                score += 20.0
            }
        }

        val resultTitleTokens = tokenize(result.title)
        val resultAuthorTokens = tokenize(result.authors.joinToString(" "))
        
        // Title partial/Jaccard matching
        val queryTitleTokens = tokenize(trimmedTitle)
        if (queryTitleTokens.isNotEmpty()) {
            val intersection = queryTitleTokens.intersect(resultTitleTokens)
            val union = queryTitleTokens.union(resultTitleTokens)
            // This is Jaccard similarity. Query {a, b} against result {b, c} gives 5 × 1/3 ≈ 1.67.
            // The union is never empty here, because the query tokens are not.
            score += 5.0 * (intersection.size.toDouble() / maxOf(union.size, 1).toDouble())
        }

        // Author partial matching
        val queryAuthorTokens = tokenize(trimmedAuthor)
        if (queryAuthorTokens.isNotEmpty()) {
            val intersection = queryAuthorTokens.intersect(resultAuthorTokens)
            // Dividing by the query's own token count means extra result authors do not lower the
            // score. The result is at most 3.
            score += 3.0 * (intersection.size.toDouble() / queryAuthorTokens.size.toDouble())
        }

        // Fallback generic / combined text matching
        val queryTextTokens = tokenize(trimmedText)
        if (queryTextTokens.isNotEmpty()) {
            val intersection = queryTextTokens.intersect(resultTitleTokens.union(resultAuthorTokens))
            // Text is matched against title and author tokens together, for at most 5. The highest
            // total is 20 + 5 + 3 + 5 + 0.4 = 33.4.
            score += 5.0 * (intersection.size.toDouble() / queryTextTokens.size.toDouble())
        }

        // Resource completeness bonus
        if (result.coverURL != null) score += 0.2
        if (!result.description.isNullOrEmpty()) score += 0.2
        
        return score
    }

    companion object {
        /**
         * Normalizes a string for fuzzy matching: applies compatibility normalization,
         * lowercases, and removes combining marks (Mn).
         */
        fun normalize(input: String): String {
            val normalization = java.text.Normalizer.normalize(input, java.text.Normalizer.Form.NFKC)
            val folded = normalization.lowercase()
            // NFKD splits accented letters so their marks can be removed. For example, "É" becomes
            // "e".
            val nfd = java.text.Normalizer.normalize(folded, java.text.Normalizer.Form.NFKD)
            val stripped = nfd.replace(Regex("\\p{Mn}+"), "")
            return java.text.Normalizer.normalize(stripped, java.text.Normalizer.Form.NFC)
        }

        /**
         * Tokenizes input by separating whitespace and punctuation, while keeping CJK characters
         * individually tokenized. Letters, digits and combining marks form words.
         */
        fun tokenize(input: String): Set<String> {
            // Because tokens form a set, repeated words count once, and empty input gives an empty
            // set.
            val tokens = mutableSetOf<String>()
            val currentWord = StringBuilder()

            val normalized = normalize(input)
            var index = 0
            while (index < normalized.length) {
                val codePoint = normalized.codePointAt(index)
                // Stepping by code point keeps surrogate pairs whole, including ideographs above
                // 0xFFFF.
                index += Character.charCount(codePoint)
                if (isCjk(codePoint)) {
                    if (currentWord.isNotEmpty()) {
                        tokens.add(currentWord.toString())
                        currentWord.clear()
                    }
                    tokens.add(String(Character.toChars(codePoint)))
                    continue
                }
                if (!Character.isLetterOrDigit(codePoint)) {
                    val type = Character.getType(codePoint)
                    // Combining marks stay inside the current word instead of splitting it.
                    if (type != Character.NON_SPACING_MARK.toInt() && type != Character.COMBINING_SPACING_MARK.toInt()) {
                        if (currentWord.isNotEmpty()) {
                            tokens.add(currentWord.toString())
                            currentWord.clear()
                        }
                        continue
                    }
                }
                currentWord.appendCodePoint(codePoint)
            }

            if (currentWord.isNotEmpty()) {
                tokens.add(currentWord.toString())
            }

            return tokens
        }

        private fun isCjk(codePoint: Int): Boolean {
            return (codePoint in 0x2E80..0x9FFF) ||
                    (codePoint in 0xAC00..0xD7AF) ||
                    (codePoint in 0xF900..0xFAFF) ||
                    (codePoint in 0x20000..0x2FFFF)
        }
    }
}
