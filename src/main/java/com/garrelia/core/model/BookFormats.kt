package com.garrelia.core.model

object BookFormats {
    val formats: List<BookFormat> = listOf(
        BookFormat.epub, BookFormat.kepub, BookFormat.azw3, BookFormat.mobi, BookFormat.pdf,
        BookFormat.cbz, BookFormat.cbt, BookFormat.txt, BookFormat.document,
        BookFormat.djvu, BookFormat.chm, BookFormat.cbr,
    )

    /** The format file the reader will actually open, honouring the user's pick. */
    fun findFormatFile(book: BookRecord, preferredFormats: Map<String, String>): BookFile? {
        // This returns null when no preference is stored for the book, or when no file other than
        // a highlights file matches it. The match ignores case.
        val preferred = preferredFormats[book.key]
        if (preferred != null) {
            book.files
                .firstOrNull { !it.isCalibreHighlights && it.formatName.equals(preferred, ignoreCase = true) }
                ?.let { return it }
        }
        return null
    }

    /** Whether [file] is the format the reader will open for [book]. */
    fun isPreferredFile(file: BookFile, book: BookRecord, preferredFormats: Map<String, String>): Boolean =
        findFormatFile(book, preferredFormats)?.formatName
            ?.equals(file.formatName, ignoreCase = true) == true

    /** The preferred-format map with [book]'s entry set to [file], or removed for the default. */
    fun withPreferredFile(
        preferredFormats: Map<String, String>,
        book: BookRecord,
        file: BookFile?,
    ): Map<String, String> =
        if (file == null) preferredFormats - book.key
        else preferredFormats + (book.key to file.formatName)
}
