package com.garrelia.core.export

import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.UUID

/** A book with its cover and files, as held for a calibre library. */
data class LibraryBook(
    val record: BookRecord,
    val cover: ByteArray? = null,
    val files: List<LibraryFile> = emptyList(),
    val addedAt: Long = System.currentTimeMillis(),
    /** A per-book identity: a random lowercase UUID unless one is given. */
    val uuid: String = UUID.randomUUID().toString().lowercase(),
) {
    /**
     * Prints the cover's bytes rather than the array's identity; a null cover prints as null.
     */
    override fun toString(): String =
        "CalibreLibraryBook(record=$record, cover=${cover.contentToString()}, files=$files, addedAt=$addedAt, uuid=$uuid)"

    /** One book file: its format, the local file and, if known, its source. */
    data class LibraryFile(
        val format: String,
        val file: File,
        val source: String?,
    ) {
        /**
         * Lists the format, the path and the source, which may be null.
         */
        override fun toString(): String = "File(format=$format, file=$file, source=$source)"
    }
}
