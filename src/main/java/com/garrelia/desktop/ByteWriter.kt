/*
 * Encodes values into a growing in-memory buffer in the signature-driven layout that ByteReader
 * decodes, always little-endian. writeValue picks an encoder from the first character of a type
 * token, and writeValues pairs each token with one value, with containers recursing back into
 * writeValue. Alignment appends zero bytes until the output length is a multiple of the required
 * size, so offsets count from the first byte written. Each value is cast to the Kotlin type its
 * token expects, so a mismatched value fails with ClassCastException.
 */
package com.garrelia.desktop

import java.io.ByteArrayOutputStream

class ByteWriter {
    companion object {
        const val MAX_ALIGNMENT = 8
    }

    private val buffer = ByteArrayOutputStream()

    /**
     * Returns a copy of everything written so far; writing can continue afterwards.
     */
    fun toBytes(): ByteArray = buffer.toByteArray()

    private fun pad(n: Int) {
        // Appends zeros up to the next multiple of n, e.g. at size 5 with n = 8 three zero bytes
        // are written.
        while (buffer.size() % n != 0) {
            buffer.write(0)
        }
    }

    private fun writeLittleEndian(value: Long, bytes: Int) {
        // Emits the lowest byte first, so 0x0102 with bytes = 2 becomes 02 01; bytes above the
        // count are dropped.
        for (i in 0 until bytes) {
            buffer.write(((value shr (8 * i)) and 0xFF).toInt())
        }
    }

    fun writeByte(value: Int) {
        buffer.write(value and 0xFF)
    }

    fun writeUint32(value: Long) {
        pad(4)
        writeLittleEndian(value, 4)
    }

    fun alignTo(n: Int) {
        pad(n)
    }

    fun writeValues(signature: String, values: List<Any?>) {
        val signatures = TokenScanner.splitTokens(signature)
        // Each top-level token needs exactly one value, otherwise IllegalArgumentException is
        // thrown.
        require(signatures.size == values.size) {
            "D-Bus: $signature with ${values.size} values"
        }
        signatures.forEachIndexed { i, sig -> writeValue(sig, values[i]) }
    }

    private fun writeString(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeUint32(bytes.size.toLong())
        buffer.write(bytes)
        // The written length excludes this zero byte, matching the reader's length + 1 skip.
        buffer.write(0)
    }

    fun writeValue(signature: String, value: Any?) {
        when (signature[0]) {
            'y' -> writeByte((value as Number).toInt())

            'b' -> writeUint32(if (value as Boolean) 1L else 0L)

            'n', 'q' -> {
                pad(2)
                writeLittleEndian((value as Number).toLong(), 2)
            }

            'i', 'u' -> writeUint32((value as Number).toLong())

            'x', 't' -> {
                pad(8)
                writeLittleEndian((value as Number).toLong(), 8)
            }

            'd' -> {
                pad(8)
                writeLittleEndian(java.lang.Double.doubleToRawLongBits((value as Number).toDouble()), 8)
            }

            's' -> writeString(value as String)

            'o' -> {
                // Accepts either a DBusPath or a plain String.
                val path = (value as? DBusPath)?.value ?: (value as String)
                writeString(path)
            }

            'g' -> {
                val bytes = (value as String).toByteArray(Charsets.UTF_8)
                writeByte(bytes.size)
                buffer.write(bytes)
                buffer.write(0)
            }

            'v' -> {
                val variant = value as DBusVariant
                // The signature goes first so the reader knows how to decode what follows.
                writeValue("g", variant.signature)
                writeValue(variant.signature, variant.value)
            }

            '(' -> {
                pad(MAX_ALIGNMENT)
                val inner = signature.substring(1, signature.length - 1)
                writeValues(inner, value as List<Any?>)
            }

            'a' -> {
                val inner = signature.substring(1)
                pad(4)
                val sizeOffset = buffer.size()
                writeLittleEndian(0, 4) // placeholder, patched once the array length is known
                // Elements start aligned even when the array is empty, and this padding lies
                // outside the counted size.
                pad(TokenScanner.getCharWeight(inner[0]))
                val start = buffer.size()
                if (inner[0] == '{') {
                    val entry = inner.substring(1, inner.length - 1)
                    val (keySignature, valueSignature) = TokenScanner.splitTokens(entry)
                    for ((k, v) in value as Map<*, *>) {
                        // Every dictionary entry starts on an 8-byte boundary, as the reader
                        // expects.
                        pad(MAX_ALIGNMENT)
                        writeValue(keySignature, k)
                        writeValue(valueSignature, v)
                    }
                } else {
                    for (item in value as List<*>) {
                        writeValue(inner, item)
                    }
                }
                val size = buffer.size() - start
                // The stream cannot be patched in place, so the bytes are copied, the four length
                // bytes are overwritten little-endian, and the stream is refilled.
                val bytes = buffer.toByteArray()
                for (i in 0 until 4) {
                    bytes[sizeOffset + i] = ((size shr (8 * i)) and 0xFF).toByte()
                }
                buffer.reset()
                buffer.write(bytes)
            }

            else -> error("D-Bus: no type $signature")
        }
    }
}
