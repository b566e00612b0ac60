/*
 * Expands a TCR-compressed text: it checks the nine-byte "!!8-Bit!!" header, reads 256
 * length-prefixed phrases into a table, then replaces each remaining byte with the phrase it
 * indexes. A table that runs past the end raises a ReaderException.
 */
package com.garrelia.core.epub

import java.io.ByteArrayOutputStream

/** TCR decoding: a 256-entry phrase table followed by one-byte phrase indices. */
internal object TcrDecoder {
    fun decode(bytes: ByteArray): ByteArray {
        if (bytes.size <= 8 + 257 ||
            String(bytes, 0, 9, Charsets.UTF_8) != "!!8-Bit!!"
        ) {
            throw BookOpener.ReaderException("The file is not a TCR text.")
        }
        val dictionary = ArrayList<ByteArray>(256)
        var cursor = 9
        repeat(256) {
            if (cursor >= bytes.size) throw BookOpener.ReaderException("The TCR file is cut short.")
            // The length prefix is unsigned (0..255), and a zero-length phrase adds an empty
            // entry.
            val length = bytes[cursor].toInt() and 0xff
            if (cursor + 1 + length > bytes.size) {
                throw BookOpener.ReaderException("The TCR file is cut short.")
            }
            dictionary.add(bytes.copyOfRange(cursor + 1, cursor + 1 + length))
            cursor += 1 + length
        }
        val out = ByteArrayOutputStream(bytes.size * 2)
        // Each byte is an unsigned index 0..255, so it always hits one of the 256 entries; for
        // example, byte 0x03 writes phrase 3.
        for (i in cursor until bytes.size) {
            out.write(dictionary[bytes[i].toInt() and 0xff])
        }
        return out.toByteArray()
    }
}
