package com.garrelia.core.readers

/**
 * Builds the key for a book from the title (before any colon) and the first author's surname,
 * lowercased and reduced to letters and digits.
 */
object BookKeyBuilder {
    fun buildKey(title: String, authors: List<String>): String {
        val normalizedTitle = title.trim().lowercase()
        // If the part before the colon has no letters or digits, this falls back to the whole
        // title. For example, ": Dune" becomes "dune".
        val titlePart = normalizedTitle.split(":", limit = 2).first().keepLettersAndDigits().ifEmpty {
            normalizedTitle.keepLettersAndDigits()
        }.ifEmpty { normalizedTitle }
        val firstAuthor = (authors.firstOrNull() ?: "").trim()
        // "Surname, Given" takes the part before the comma; otherwise the last word is the surname.
        val surname = if ("," in firstAuthor) {
            // "Herbert, Frank" gives "Herbert".
            firstAuthor.split(",").first()
        } else {
            firstAuthor.split(Regex("\\s+")).lastOrNull { it.isNotEmpty() } ?: ""
        }
        // For example, "Dune: Messiah" by "Frank Herbert" gives "dune|herbert". With no authors,
        // the key is "dune|".
        return "$titlePart|${surname.lowercase().keepLettersAndDigits()}"
    }

    private fun String.keepLettersAndDigits(): String = this.filter { it.isLetterOrDigit() }
}
