package com.garrelia.core.epub

// ---------------------------------------------------------------------------
// MARK: LZ77 byte-stream decoder
// ---------------------------------------------------------------------------

/**
 * Decoder for an LZ77-style byte stream: literal bytes, literal runs of 1–8
 * bytes, two-byte back references and space-plus-character pairs.
 */
internal object LzDecompressor {
    private class Output(initialCapacity: Int) {
        var data = ByteArray(initialCapacity)
        var size = 0
    }

    /** Decompress the LZ byte stream occupying [src]`[start, end)`. */
    fun decompress(src: ByteArray, start: Int, end: Int): ByteArray {
        // Start at twice the input size; the buffer grows as needed.
        val out = Output(maxOf(64, (end - start) * 2))
        var i = start
        while (i < end) {
            val opc = src[i++].toInt() and 0xff
            when {
                // 0x00 and 0x09–0x7f are copied through unchanged.
                opc == 0x00 || opc in 0x09..0x7f -> out.put(opc) // literal byte
                opc in 0x01..0x08 -> {
                    val bytecount = opc
                    var j = 0
                    // A run cut short by the end of input copies only the bytes that remain.
                    while (j < bytecount && i < end) {
                        out.put(src[i++].toInt() and 0xff)
                        j++
                    }
                }
                opc in 0x80..0xbf -> {
                    // A back reference missing its second byte ends decoding.
                    if (i >= end) break
                    // 11-bit distance, 3-bit length (+3)
                    val lmd = ((opc shl 8) or (src[i++].toInt() and 0xff)) and 0x3fff
                    val d = lmd shr 3
                    val m = (lmd and 7) + 3
                    // Copying byte by byte lets m exceed d, repeating the last d bytes. A distance
                    // of 0 or one beyond the output is skipped.
                    if (d in 1..out.size) for (k in 0 until m) out.put(out.at(out.size - d))
                }
                else -> { // a space followed by the byte with its high bit cleared
                    // 0xc0–0xff.
                    out.put(32)
                    out.put(opc xor 0x80)
                }
            }
        }
        // Trims the buffer to the bytes actually written.
        return out.data.copyOf(out.size)
    }

    private fun Output.at(index: Int) = data[index].toInt() and 0xff

    private fun Output.put(value: Int) {
        // Doubling keeps growth amortized. The capacity is at least 64, so it never doubles from
        // zero.
        if (size == data.size) data = data.copyOf(data.size * 2)
        data[size++] = value.toByte()
    }
}
