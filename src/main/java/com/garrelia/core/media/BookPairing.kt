/*
 * Pairs a text record, file and path with an audio record and file.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File

/** A book's text paired with its audio, so the app can read along. */
class BookPairing(
    val textRecord: BookRecord,
    val textFile: BookFile,
    val textPath: File,
    val audioRecord: BookRecord,
    val audioFile: BookFile,
) {
    /**
     * Equal when both record ids and both file urls match; textPath is not compared.
     */
    override fun equals(other: Any?): Boolean =
        other is BookPairing && textRecord.id == other.textRecord.id &&
            textFile.url == other.textFile.url && audioRecord.id == other.audioRecord.id &&
            audioFile.url == other.audioFile.url
    /**
     * Uses only the two record ids, which equal pairings always share.
     */
    override fun hashCode(): Int = textRecord.id.hashCode() * 31 + audioRecord.id.hashCode()
}
