/*
 * Turns raw bytes into text. A byte-order mark picks the charset outright; otherwise strict
 * decodes are tried in order and the first one that fits wins, with windows-1252 as the last
 * resort. The private tryDecode helper is shared by decode and isValidUtf8.
 */
package com.garrelia.core.epub

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Byte -> String decoding.
 *
 *  * [decode] tries in turn: BOM -> UTF-8 -> CJK multi-byte
 *    -> windows-1252 fallback.
 *  * [isValidUtf8] is a strict UTF-8 validity probe.
 */
internal object TextDecoder {

    fun decode(data: ByteArray): String {
        if (data.isEmpty()) return ""
        // The BOM bytes are skipped so they do not appear in the text; the UTF-16 marks below are
        // handled the same way.
        if (data.size >= 3 && data[0] == 0xEF.toByte() && data[1] == 0xBB.toByte() && data[2] == 0xBF.toByte()) {
            return String(data, 3, data.size - 3, Charsets.UTF_8)
        }
        if (data.size >= 2 && data[0] == 0xFF.toByte() && data[1] == 0xFE.toByte()) {
            return String(data, 2, data.size - 2, Charsets.UTF_16LE)
        }
        if (data.size >= 2 && data[0] == 0xFE.toByte() && data[1] == 0xFF.toByte()) {
            return String(data, 2, data.size - 2, Charsets.UTF_16BE)
        }

        tryDecode(data, Charsets.UTF_8)?.let { return it }

        val candidates = listOf("GB18030", "Big5", "Shift_JIS", "EUC-KR")
        for (name in candidates) {
            // A charset missing from the runtime is skipped instead of failing the decode.
            val charset = runCatching { Charset.forName(name) }.getOrNull() ?: continue
            val decoded = tryDecode(data, charset) ?: continue
            // Require a meaningful share of multi-byte CJK, not just valid bytes.
            val cjk = decoded.count { it.code in 0x3040..0x9FFF || it.code in 0xAC00..0xD7AF }
            // More than one sixth of the characters must be kana, CJK ideographs or Hangul; for
            // example, 100 decoded characters need at least 17 of them.
            if (cjk * 6 > decoded.length) return decoded
        }

        return String(data, Charset.forName("windows-1252"))
    }

    fun isValidUtf8(data: ByteArray): Boolean = tryDecode(data, Charsets.UTF_8) != null

    /**
     * REPORT makes bad or unmappable bytes throw, so a null result means the charset does not fit,
     * rather than text filled with replacement characters.
     */
    private fun tryDecode(data: ByteArray, charset: Charset): String? {
        return try {
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }
}
