/*
 * Turns raw subtitle file bytes into timed cues. decodeText picks a text encoding: it honours a
 * byte order mark, then tries strict UTF-8, then the best-scoring legacy CJK decoding, and falls
 * back to windows-1252. parse then normalizes line endings and sends the text to the section-based
 * SSA/ASS reader or the blank-line-block SRT/VTT reader. It returns the cues sorted by start. The
 * timestamp and markup helpers are shared by both readers, and stripOverrides and stripHtml are
 * public so that SubtitleTrack can reuse them.
 */
package com.garrelia.core.media

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object SubtitleParser {
    val textFormats = setOf("srt", "vtt", "ass", "ssa", "webvtt")

    fun parse(bytes: ByteArray, fileName: String): List<SubtitleCue> {
        // CRLF is replaced before lone CR so that a Windows line end becomes one newline, not two;
        // parseSrt's blank-line split depends on this.
        val text = decodeText(bytes)
            .replace("\r\n", "\n")
            .replace("\r", "\n")
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // The "[Events]" check catches SSA content whose file has another extension; it is
        // case-sensitive here, while parseSsa matches sections in any case.
        val cues = if (ext == "ass" || ext == "ssa" || text.contains("[Events]")) {
            parseSsa(text)
        } else {
            parseSrt(text)
        }
        // The sort is stable, so cues with equal starts keep their file order.
        return cues.sortedWith(compareBy { it.start })
    }

    fun decodeText(bytes: ByteArray): String {
        if (bytes.startsWithBytes(0xEF, 0xBB, 0xBF)) {
            // Skip the UTF-8 byte order mark.
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        if (bytes.startsWithBytes(0xFF, 0xFE)) {
            // Java's UTF-16 decoder reads the byte order mark to choose the byte order and drops
            // it, so both mark orders can share this call.
            return bytes.toString(Charsets.UTF_16)
        }
        if (bytes.startsWithBytes(0xFE, 0xFF)) {
            return bytes.toString(Charsets.UTF_16)
        }
        // Strict decoding returns null on any malformed sequence, so the legacy guessing below
        // runs only for bytes that are not valid UTF-8.
        bytes.decodeWith(Charsets.UTF_8)?.let { return it }

        // Try common CJK legacy encodings and keep the most plausible decoding.
        var best: Pair<String, Int>? = null
        listOf("GB18030", "Big5", "Shift_JIS", "EUC-KR").forEach { name ->
            val decoded = runCatching {
                // runCatching covers Charset.forName throwing when the runtime lacks that charset;
                // decodeWith itself returns null for invalid bytes.
                bytes.decodeWith(Charset.forName(name))
            }.getOrNull() ?: return@forEach
            if (decoded.contains('\uFFFD')) return@forEach
            val score = decoded.scoreDecoding(
                allowKana = name == "Shift_JIS",
                allowHangul = name == "EUC-KR",
            )
            // Because the comparison is strictly greater, a tie keeps the earlier candidate in
            // list order.
            if (best == null || score > best!!.second) {
                best = decoded to score
            }
        }
        return best?.first ?: bytes.toString(Charset.forName("windows-1252"))
    }

    private fun ByteArray.startsWithBytes(vararg expected: Int): Boolean {
        if (size < expected.size) return false
        // The expected values arrive as Ints in 0..255; toByte maps 0xEF to the signed byte -17 so
        // it compares equal to the array content.
        return expected.indices.all { get(it) == expected[it].toByte() }
    }

    private fun ByteArray.decodeWith(charset: Charset): String? {
        return try {
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(this))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    // Rewards printable ASCII and expected script ranges, penalizes everything else.
    private fun String.scoreDecoding(allowKana: Boolean, allowHangul: Boolean): Int {
        // Each code point adds 1 or subtracts 3. For example, "你好\n" scores 3, and a kana
        // character in a GB18030 decoding costs 3, which pushes Japanese text toward Shift_JIS.
        return codePoints().toArray().sumOf { codePoint ->
            when {
                codePoint == 9 || codePoint == 10 || codePoint == 13 ||
                    codePoint in 0x20..0x7E -> 1
                codePoint in 0x4E00..0x9FFF ||
                    codePoint in 0x3000..0x303F ||
                    codePoint in 0xFF00..0xFFEF -> 1
                codePoint in 0x3040..0x30FF -> if (allowKana) 1 else -3
                codePoint in 0xAC00..0xD7AF -> if (allowHangul) 1 else -3
                else -> -3
            }
        }
    }

    private fun parseTimestamp(text: String): Double? {
        val normalized = text.trim().replace(',', '.')
        val parts = normalized.split(':').filter { it.isNotEmpty() }
        // Only "mm:ss" or "hh:mm:ss" shapes are accepted. For example, "00:01:02,500" folds as 0,
        // then 1, then 1*60+2.5 = 62.5 seconds.
        if (parts.size !in 2..3) return null
        return parts.fold(0.0) { seconds, part ->
            val value = part.toDoubleOrNull() ?: return null
            seconds * 60 + value
        }
    }

    private fun parseSrt(text: String): List<SubtitleCue> {
        val cues = mutableListOf<SubtitleCue>()
        text.split("\n\n").forEach { block ->
            val lines = block.split('\n').map { it.trim() }
            // Blocks without an arrow, such as a WEBVTT header or a note, are skipped; any index
            // line above the arrow is ignored.
            val arrowLine = lines.indexOfFirst { it.contains("-->") }
            if (arrowLine < 0) return@forEach
            val timingParts = lines[arrowLine].split("-->")
            if (timingParts.size != 2) return@forEach
            val start = parseTimestamp(timingParts[0]) ?: return@forEach
            // Cutting at the first space drops VTT cue settings that follow the end time.
            val end = parseTimestamp(timingParts[1].trim().split(' ').first()) ?: return@forEach
            val body = lines.drop(arrowLine + 1)
                .filter { it.isNotEmpty() }
                .joinToString("\n") { stripHtml(it) }
            if (body.isNotEmpty()) {
                cues.add(SubtitleCue(start, end, body))
            }
        }
        return cues
    }

    private fun parseSsa(text: String): List<SubtitleCue> {
        val cues = mutableListOf<SubtitleCue>()
        // This default column order applies until the events section supplies its own Format line.
        var format = listOf("layer", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text")
        var inEvents = false

        text.split('\n').forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("[")) {
                // Every section header resets the flag, so Dialogue lines count only while the
                // most recent header is [Events].
                inEvents = line.lowercase() == "[events]"
                return@forEach
            }
            if (!inEvents) return@forEach
            if (line.lowercase().startsWith("format:")) {
                format = line.drop("format:".length).split(',').map { it.trim().lowercase() }
                return@forEach
            }
            if (!line.lowercase().startsWith("dialogue:")) return@forEach

            // Limiting the split to the column count keeps commas inside the last column. With 10
            // columns, "0,0:00:01.00,…,Hi, there" keeps "Hi, there" whole.
            val values = line.drop("dialogue:".length).split(",", limit = maxOf(format.size, 1))
            val startText = values.getFormatField(format, "start") ?: return@forEach
            val start = parseTimestamp(startText) ?: return@forEach
            val endText = values.getFormatField(format, "end") ?: return@forEach
            val end = parseTimestamp(endText) ?: return@forEach
            val content = values.getFormatField(format, "text")
                ?.let { stripOverrides(it) }
                ?.takeIf { it.isNotEmpty() }
                ?: return@forEach
            cues.add(SubtitleCue(start, end, content))
        }
        return cues
    }

    fun stripOverrides(text: String): String {
        // For example, "{\i1}Hi\Nthere" becomes "Hi\nthere"; lines left empty after the blocks are
        // removed are dropped.
        return text.replace(Regex("\\{[^}]*\\}"), "")
            .replace("\\N", "\n")
            .replace("\\n", "\n")
            .replace("\\h", " ")
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    fun stripHtml(text: String): String {
        // Tags are removed before entities are decoded, so "&lt;b&gt;" ends as the literal text
        // "<b>".
        return text.replace(Regex("<[^>]*>"), "")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
    }

    private fun List<String>.getFormatField(format: List<String>, key: String): String? {
        val index = format.indexOf(key)
        // Returns null when the key is not in the format or the row has fewer values than the
        // key's column position.
        return if (index >= 0) getOrNull(index) else null
    }
}
