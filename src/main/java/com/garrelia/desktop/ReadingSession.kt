package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.TextMatch
import java.io.File

/**
 * State of [book] being read right now:
 *  - which [file] (version) and the locally-readable [localFile] handle;
 *  - where in the document reading is ([chapterPath] + [offset]);
 *  - optional [found] match to open at;
 *  - whether the session is [online].
 */
data class ReadingSession(
    val book: BookRecord,
    val file: BookFile,
    val localFile: File,
    val chapterPath: String? = null,
    val offset: Int? = null,
    val found: TextMatch? = null,
    val online: Boolean = false,
)

/** A book open in the reader, as the reading views name it. */
typealias BookSession = ReadingSession
