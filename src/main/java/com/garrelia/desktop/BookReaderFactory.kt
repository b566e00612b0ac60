/*
 * Picks a reader type by format and builds it from the file. Unlisted formats yield null directly,
 * while any exception thrown during reading or parsing is also turned into null.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookOpener
import com.garrelia.core.epub.ChmHelpBook
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.epub.MobiBook
import com.garrelia.core.epub.PagedText
import com.garrelia.core.model.BookFormat
import java.io.File

/** Opens [file] for in-app reading, or returns `null` if the format has no reader or opening fails. */
fun openReader(file: File, format: BookFormat, title: String): Book? = runCatching {
    // Because runCatching wraps the whole when, a file that cannot be read fails the same quiet
    // way as a malformed book.
    when (format) {
        BookFormat.epub, BookFormat.kepub -> EpubBook(file)
        // These three formats load the entire file into memory as bytes before parsing, unlike
        // EPUB, which receives the File.
        BookFormat.mobi, BookFormat.azw3 -> MobiBook(file.readBytes())
        BookFormat.txt -> PagedText(file.readBytes(), title)
        BookFormat.chm -> ChmHelpBook(file.readBytes())
        // All office-style formats go through one shared opener.
        BookFormat.document, BookFormat.docx, BookFormat.doc, BookFormat.pptx, BookFormat.xlsx -> BookOpener.open(file)
        else -> null
    }
}.getOrNull()
