/*
 * Builds sanitized, byte-limited file names for book records that are unique ignoring case. Both
 * public builders sanitize the extension and trim a title-and-authors name to a UTF-8 budget, then
 * pass it to makeUnique. Every returned name is stored in usedNames, so one instance keeps names
 * distinct across all its calls.
 */
package com.garrelia.core.export

import com.garrelia.core.model.BookRecord

class FileNameBuilder {
    private val usedNames = mutableSetOf<String>()

    fun buildFileName(record: BookRecord, fileExtension: String): String {
        val extension = sanitize(fileExtension).lowercase()
        return makeUnique(buildTitle(record, extension), extension)
    }

    fun buildNumberedFileName(
        record: BookRecord,
        fileExtension: String,
        number: Int,
        totalCount: Int,
    ): String {
        val extension = sanitize(fileExtension).lowercase()
        // The width is at least two digits, or the digit count of totalCount; number 7 of 150
        // gives "007".
        val width = maxOf(2, totalCount.toString().length)
        val suffix = number.toString().padStart(width, '0')
        // The extra spaces reserve room for the number suffix in the byte limit.
        return makeUnique(
            buildTitle(record, extension + "    ") + " " + suffix,
            extension,
        )
    }

    private fun buildTitle(record: BookRecord, extension: String): String {
        var title = sanitize(record.title)
        val authors = record.authors.filter { it.isNotEmpty() && it != "Unknown" }
        // An empty title becomes "Book" with no authors added; empty and "Unknown" authors are
        // dropped.
        if (title.isEmpty()) title = "Book"
        else if (authors.isNotEmpty()) title += " - " + sanitize(authors.joinToString(", "))

        // FileName plus extension must stay within a 200-byte limit.
        val maxNameBytes = 200 - extension.toByteArray(Charsets.UTF_8).size - 8
        // Drops one character at a time until the name fits; for "epub" the budget is 200 - 4 - 8
        // = 188 bytes.
        while (title.toByteArray(Charsets.UTF_8).size > maxNameBytes) title = title.dropLast(1)
        return title.trim()
    }

    private fun makeUnique(baseName: String, extension: String): String {
        val suffix = if (extension.isEmpty()) "" else ".$extension"
        var candidate = baseName + suffix
        var duplicate = 2
        // A second "Title" with "epub" collides with "title.epub" and becomes "Title (2).epub".
        while (candidate.lowercase() in usedNames) {
            candidate = "$baseName ($duplicate)$suffix"
            duplicate++
        }
        usedNames.add(candidate.lowercase())
        return candidate
    }

    companion object {
        /**
         * Slash and colon become hyphens, a double quote becomes an apostrophe, and * ? | \ < >
         * and line breaks are removed.
         */
        fun sanitize(value: String): String {
            val result = StringBuilder()
            value.forEach { character ->
                when (character) {
                    '/', ':' -> result.append('-')
                    '*', '?', '|', '\\', '<', '>' -> Unit
                    '"' -> result.append('\'')
                    '\r', '\n' -> Unit
                    else -> result.append(character)
                }
            }
            // Leading and trailing whitespace and dots are trimmed, so " a/b?. " becomes "a-b".
            return result.toString().trim { it.isWhitespace() || it == '.' }
        }
    }
}
