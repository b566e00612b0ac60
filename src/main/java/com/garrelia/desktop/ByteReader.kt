/*
 * Decodes D-Bus-style values from a byte array, driven by type signature strings, with readValue
 * picking a decoder from each token's first character and recursing into structs, arrays,
 * dictionaries and variants. Every read shares the position cursor, which is first rounded up to
 * the value's alignment, measured from index 0 of the array, and then moved past the value.
 * Multi-byte numbers are read through a ByteBuffer view of the same array in the chosen byte
 * order. Bad lengths, empty variant signatures, deep nesting and unknown type codes end in
 * IllegalStateException.
 */
package com.garrelia.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteReader(
    private val buffer: ByteArray,
    private val order: ByteOrder = ByteOrder.LITTLE_ENDIAN,
    private var position: Int = 0
) {
    companion object {
        const val MAX_ALIGNMENT = 8
        /**
         * Limits how many variants may be open at once, so deeply nested input cannot recurse
         * without bound.
         */
        private const val MAX_VARIANT_DEPTH = 64
    }

    private val byteBuffer = ByteBuffer.wrap(buffer).order(order)

    /**
     * Number of variants currently being read further up the call stack.
     */
    private var variantDepth = 0

    private fun align(n: Int) {
        // Rounds position up to the next multiple of n, e.g. position 5 with n = 4 gives (5 + 3) /
        // 4 * 4 = 8; an aligned position stays put.
        position = (position + n - 1) / n * n
    }

    fun readUint32(): Long {
        align(4)
        // Masking turns the signed Int into its unsigned value, so bytes FF FF FF FF give
        // 4294967295 instead of -1.
        val v = byteBuffer.getInt(position).toLong() and 0xFFFFFFFFL
        position += 4
        return v
    }

    private fun readString(length: Int): String {
        // The strict >= leaves room for the terminator byte: with 10 bytes and position 4, length
        // 5 passes and consumes 6 bytes.
        if (length < 0 || length >= buffer.size - position) {
            error("D-Bus: string length $length out of bounds")
        }
        val s = String(buffer, position, length, Charsets.UTF_8)
        position += length + 1 // null terminator
        return s
    }

    fun readValues(signature: String): List<Any?> {
        return TokenScanner.splitTokens(signature).map { readValue(it) }
    }

    fun readValue(signature: String): Any? {
        return when (signature[0]) {
            'y' -> buffer[position++].toInt() and 0xFF

            'b' -> readUint32() != 0L

            'n' -> {
                align(2)
                val v = byteBuffer.getShort(position).toInt()
                position += 2
                v
            }

            'q' -> {
                align(2)
                // Masking keeps the range 0..65535, whereas 'n' above keeps the sign extension
                // from getShort.
                val v = byteBuffer.getShort(position).toInt() and 0xFFFF
                position += 2
                v
            }

            'i' -> {
                align(4)
                val v = byteBuffer.getInt(position)
                position += 4
                v
            }

            'u' -> readUint32()

            'x', 't' -> {
                align(8)
                val v = byteBuffer.getLong(position)
                position += 8
                v
            }

            'd' -> {
                align(8)
                val v = byteBuffer.getDouble(position)
                position += 8
                v
            }

            's' -> readString(readUint32().toInt())

            'o' -> DBusPath(readString(readUint32().toInt()))

            'g' -> {
                // Signatures carry a one-byte length with no alignment, unlike 's' and 'o', which
                // use an aligned uint32.
                val length = buffer[position++].toInt() and 0xFF
                readString(length)
            }

            'v' -> {
                val signature = readValue("g") as String
                if (signature.isEmpty()) {
                    error("D-Bus: empty variant signature")
                }
                if (variantDepth >= MAX_VARIANT_DEPTH) {
                    error("D-Bus: variant nesting too deep")
                }
                // The finally block restores the depth even when the inner read throws.
                variantDepth++
                try {
                    DBusVariant(signature, readValue(signature))
                } finally {
                    variantDepth--
                }
            }

            '(' -> {
                align(MAX_ALIGNMENT)
                // Strips the outer parentheses and returns the member values as a List.
                val inner = signature.substring(1, signature.length - 1)
                readValues(inner)
            }

            'a' -> {
                val inner = signature.substring(1)
                val size = readUint32().toInt()
                // Padding up to the element alignment comes before the bounds check, so size
                // counts element bytes only.
                align(TokenScanner.getCharWeight(inner[0]))
                if (size < 0 || size > buffer.size - position) {
                    error("D-Bus: array length $size out of bounds")
                }
                val end = position + size
                if (inner[0] == '{') {
                    val entry = inner.substring(1, inner.length - 1)
                    val (keySignature, valueSignature) = TokenScanner.splitTokens(entry)
                    // Keeps entries in wire order; a repeated key keeps its last value.
                    val map = LinkedHashMap<Any?, Any?>()
                    while (position < end) {
                        val before = position
                        align(MAX_ALIGNMENT)
                        val key = readValue(keySignature)
                        map[key] = readValue(valueSignature)
                        // An entry that consumes no bytes would never reach end, so the loop stops
                        // with an error instead.
                        if (position == before) {
                            error("D-Bus: array element of $signature has no size")
                        }
                    }
                    map
                } else {
                    val list = ArrayList<Any?>()
                    while (position < end) {
                        val before = position
                        list.add(readValue(inner))
                        if (position == before) {
                            error("D-Bus: array element of $signature has no size")
                        }
                    }
                    list
                }
            }

            else -> error("D-Bus: no type $signature")
        }
    }
}
