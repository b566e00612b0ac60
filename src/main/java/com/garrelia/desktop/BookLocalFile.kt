package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File

/** A book's format file and its copy on this computer. */
data class BookLocalFile(val book: BookRecord, private val file: BookFile, val local: File) {
    /**
     * All three fields are listed, including the private format file.
     */
    override fun toString(): String = "BookLocalFile(book=$book, file=$file, local=$local)"
}
