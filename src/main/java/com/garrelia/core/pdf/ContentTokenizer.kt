/*
 * Splits a PDF content stream into tokens that keep their byte offsets, so callers can cut exact
 * ranges out of the original bytes. tokenize walks the array once. Strings, hex strings,
 * dictionary markers and brackets are recognised by their first byte. Everything else is scanned
 * as a run of regular bytes and classed as a number, a keyword or an operator. Names are decoded
 * through decodeName, and a BI token is stretched by skipInlineImage to cover the image data
 * through EI. Comments produce no token.
 */
package com.garrelia.core.pdf

import java.io.ByteArrayOutputStream

/**
 * 内容流词法扫描，位置保留、容错跳坏字节。
 *
 * 十六进制字符串按原始字节处理（不解码），BI 整段 inline image 为一个 Operator("BI")，
 * 词法错误跳过单字节不抛出。
 */
class ContentTokenizer(private val bytes: ByteArray) {

    /**
     * Only Name and Operator carry data; every other kind is identified by its byte range alone.
     */
    sealed interface TokenKind {
        class Name(val name: String) : TokenKind   // 已解码（#xx）
        object Number : TokenKind
        object StringLiteral : TokenKind
        object DictMarker : TokenKind   // << >>
        object Bracket : TokenKind      // [ ] { }
        class Operator(val operator: String) : TokenKind
        object Keyword : TokenKind      // true/false/null
    }

    /** Name 带上解码后的标识 */
    class Token(val kind: TokenKind, val start: Int, val end: Int) {
        /**
         * null for every kind except Name; operator below follows the same pattern for Operator.
         */
        val name: String? get() = (kind as? TokenKind.Name)?.name
        val operator: String? get() = (kind as? TokenKind.Operator)?.operator
    }

    /**
     * Masks to 0..255 so bytes above 0x7F compare as unsigned against the hex constants.
     */
    private fun byteAt(i: Int): Int = bytes[i].toInt() and 0xFF

    fun tokenize(): List<Token> {
        val result = ArrayList<Token>()
        val n = bytes.size
        var p = 0
        while (p < n) {
            val b = byteAt(p)
            if (b.isWhitespace) { p++; continue }
            val start = p
            when (b) {
                0x25 -> { // % 注释到行尾
                    // Stops before CR or LF, leaving the line break to the whitespace skip.
                    while (p < n && byteAt(p) != 0x0A && byteAt(p) != 0x0D) p++
                }
                0x28 -> { // ( 字符串，平衡括号 + 反斜杠转义（原始字节）
                    // depth becomes 1 on the opening paren itself, so (a(b)c) ends only at the
                    // outer close paren.
                    var depth = 0
                    while (p < n) {
                        val c = byteAt(p)
                        // A backslash skips itself and the following byte, so \) does not close
                        // the string; a trailing backslash can push p past n, which the clamp
                        // below corrects.
                        if (c == 0x5C) { p += 2; continue }
                        if (c == 0x28) depth++
                        if (c == 0x29) { depth--; if (depth == 0) { p++; break } }
                        p++
                    }
                    p = minOf(p, n)
                    result.add(Token(TokenKind.StringLiteral, start, p))
                }
                0x3C -> { // < 或 <<
                    // << is a dictionary marker; a lone < starts a hex string kept as raw bytes up
                    // to and including >, or to the end if there is none.
                    if (p + 1 < n && byteAt(p + 1) == 0x3C) {
                        p += 2
                        result.add(Token(TokenKind.DictMarker, start, p))
                    } else {
                        while (p < n && byteAt(p) != 0x3E) p++
                        p = minOf(p + 1, n)
                        result.add(Token(TokenKind.StringLiteral, start, p))
                    }
                }
                0x3E -> { // > 或 >>
                    p += if (p + 1 < n && byteAt(p + 1) == 0x3E) 2 else 1
                    result.add(Token(TokenKind.DictMarker, start, p))
                }
                0x5B, 0x5D, 0x7B, 0x7D -> { // [ ] { }
                    p++
                    result.add(Token(TokenKind.Bracket, start, p))
                }
                0x2F -> { // / 名称
                    // The token range includes the slash, but the decoded name does not.
                    p = scanRegular(p + 1)
                    val raw = String(bytes, start + 1, p - start - 1, Charsets.UTF_8)
                    result.add(Token(TokenKind.Name(decodeName(raw)), start, p))
                }
                else -> {
                    p = scanRegular(p)
                    // A delimiter not handled above, such as a stray ), gives an empty scan;
                    // stepping one byte keeps the loop moving.
                    if (p == start) { p++; continue } // ) 等起步悬空分隔符：跳过
                    val text = String(bytes, start, p - start, Charsets.UTF_8)
                    val lead = byteAt(start)
                    when {
                        // Classification looks at the first byte only, so a run like -abc or .x
                        // also becomes a Number.
                        lead == 0x2B || lead == 0x2D || lead == 0x2E || lead in 0x30..0x39 ->
                            result.add(Token(TokenKind.Number, start, p))
                        text == "true" || text == "false" || text == "null" ->
                            result.add(Token(TokenKind.Keyword, start, p))
                        text == "BI" -> { // inline image：扫到 EI 作为一个不透明运算符
                            p = skipInlineImage(p)
                            result.add(Token(TokenKind.Operator("BI"), start, p))
                        }
                        else -> result.add(Token(TokenKind.Operator(text), start, p))
                    }
                }
            }
        }
        return result
    }

    /** 从 p 扫到 EI 结束位置 */
    private fun skipInlineImage(start: Int): Int {
        val n = bytes.size
        var p = start
        // 先找到 ID，并跳过其后的一个空白
        while (p + 1 < n) {
            // ID counts only when it is preceded by whitespace or a delimiter and followed by
            // whitespace or the end of data; p += 3 steps over I, D and that one whitespace byte.
            if (byteAt(p) == 0x49 && byteAt(p + 1) == 0x44 && p > 0 && (byteAt(p - 1).isWhitespace || byteAt(p - 1).isDelimiter) &&
                (p + 2 >= n || byteAt(p + 2).isWhitespace)
            ) { p += 3; break }
            p++
        }
        // EI must have whitespace before it and whitespace, a delimiter or the end after it, so EI
        // bytes inside image data without those surroundings are passed over.
        while (p + 1 < n) {
            if (byteAt(p) == 0x45 && byteAt(p + 1) == 0x49 && byteAt(p - 1).isWhitespace &&
                (p + 2 >= n || byteAt(p + 2).isWhitespace || byteAt(p + 2).isDelimiter)
            ) return p + 2
            p++
        }
        // With no closing EI, the BI token runs to the end of the stream.
        return n
    }

    private fun scanRegular(from: Int): Int {
        var p = from
        while (p < bytes.size && !byteAt(p).isWhitespace && !byteAt(p).isDelimiter) p++
        return p
    }

    /**
     * NUL counts as whitespace, as in the PDF whitespace set.
     */
    private val Int.isWhitespace
        get() = this == 0x20 || this == 0x0A || this == 0x0D || this == 0x09 || this == 0x0C || this == 0x00

    private val Int.isDelimiter
        get() = when (this.toChar()) {
            '(', ')', '<', '>', '[', ']', '{', '}', '/', '%' -> true
            else -> false
        }

    /**
     * Replaces each #xx with the byte it encodes, e.g. A#20B becomes "A B"; a # not followed by
     * two hex digits is kept literally, and the result is read back as UTF-8.
     */
    private fun decodeName(raw: String): String {
        if (!raw.contains('#')) return raw
        val bytes = raw.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            if (bytes[i].toInt() and 0xFF == 0x23 && bytes.size - (i + 1) >= 2) {
                val hex = String(bytes, i + 1, 2, Charsets.UTF_8)
                if (hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
                    out.write(hex.toInt(16))
                    i += 3
                    continue
                }
            }
            out.write(bytes[i].toInt() and 0xFF)
            i++
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
