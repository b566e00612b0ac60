/*
 * Decides from a book file's format whether it can be opened: seven listed formats always qualify,
 * generic documents qualify only by format name, and any other format never does.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.BookOpener
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat

fun isSupportedFormat(file: BookFile): Boolean = when (file.format) {
    BookFormat.epub,
    BookFormat.kepub,
    BookFormat.mobi,
    BookFormat.azw3,
    BookFormat.txt,
    BookFormat.chm,
    BookFormat.pdf -> true
    // Generic documents are supported only for some extensions.
    BookFormat.document -> BookOpener
        .isSupportedExtension(file.formatName)
    else -> false
}
