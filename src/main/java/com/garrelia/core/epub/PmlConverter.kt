/*
 * Turns PML markup bytes into a Book of HTML documents: convert decodes the bytes, splits the text
 * into lines and sends each trimmed non-empty line through parseMarkup, which returns one HTML
 * block plus an optional heading title. A returned title ends the part being collected and starts
 * a new one. Finished parts are split into pages by SinglePageHelp and become HelpDocument
 * entries, and the book gets a stylesheet for the classes that parseMarkup writes. parseMarkup
 * keeps all its markup state per call, so no open tag or heading carries over from one line to the
 * next.
 */
package com.garrelia.core.epub

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.math.min

/**
 * Конвертер PML в Book.
 *
 * Текст делится на части по заголовкам `\x` и `\X0`.
 */
object PmlConverter {

    /**
     * Also used by the \a escape to turn a single byte value into a character.
     */
    private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

    fun convert(rawPml: ByteArray, title: String, resolveAsset: (String) -> HelpResource?): Book {
        // Сначала строгий windows-1252, при ошибке — общий декодер
        val text = runCatching {
            // With REPORT, any byte sequence the charset cannot decode throws, and runCatching
            // then switches to the fallback decoder for the whole input.
            WINDOWS_1252.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(rawPml))
                .toString()
        }.getOrElse { TextDecoder.decode(rawPml) }
        // currentPart collects the HTML blocks of the part being built; partTitle is the heading
        // that opened it, or null for text before the first heading.
        val documents = mutableListOf<HelpDocument>()
        val currentPart = mutableListOf<String>()
        var partTitle: String? = null

        // The first number in each path is documents.size at the moment the page is added, so it
        // also advances per page: a first part of two pages gives part0000-00 and part0001-01.
        fun flushPart() {
            if (currentPart.isEmpty()) return
            // Длинные части режем на подстраницы.
            SinglePageHelp.splitIntoPages(currentPart).forEachIndexed { j, page ->
                documents += HelpDocument(
                    path = XmlUtils.format("part%04d-%02d.html", documents.size, j),
                    title = if (j == 0) partTitle else null,
                    content = page,
                )
            }
            currentPart.clear()
            partTitle = null
        }

        // Lines are trimmed and blank ones skipped, so each non-empty line becomes exactly one
        // block.
        text.replace("\r\n", "\n")
            .split('\n')
            .forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach

                val (html, heading) = parseMarkup(line)
                // The flush happens before this line's HTML is added, so the heading block becomes
                // the first block of the new part that its title names.
                if (heading != null) {
                    // заголовок начинает новую часть
                    flushPart()
                    partTitle = heading
                }
                currentPart += html
            }
        // Emits the last part, which no following heading would otherwise close.
        flushPart()

        return SinglePageHelp(
            title = title,
            documents = documents,
            style = "" +
                ".c { text-align: center; } " +
                ".r { text-align: right; } " +
                ".small { font-size: 0.85em; } " +
                ".large { font-size: 1.25em; } " +
                ".caps { font-variant: small-caps; }",
            resourceLoader = resolveAsset,
        )
    }

    /** Возвращает (html, headingTitle?). headingTitle отдаётся на flushPart. */
    fun parseMarkup(input: String): Pair<String, String?> {
        val xml = XmlUtils
        // The line is walked by code point, and i is shared with the nested helpers, which advance
        // it as they read command arguments.
        val html = StringBuilder()
        var emittedHeading: String? = null
        var paragraphExtraClass = ""
        var pendingHeadingLevel: Int? = null
        val pendingHeadingText = StringBuilder()
        // singleToggle holds the open state per toggle key and toggleTags the element name used to
        // close it; both keep insertion order, which the closing step after the loop relies on.
        val singleToggle = mutableMapOf<String, Boolean>()
        val toggleTags = mutableMapOf<String, String>()
        val cps = input.codePoints().toArray()
        var i = 0

        fun sliceText(start: Int, length: Int): String {
            // Clamps the length so a command near the end of the line reads only what is left,
            // e.g. "\a12" at line end gives "12".
            val safeLength = min(length, cps.size - start)
            return String(cps, start, safeLength)
        }

        fun appendText(ch: String) {
            html.append(xml.escapeXml(ch))
            // Heading text is collected unescaped, since it becomes a document title rather than
            // HTML.
            if (pendingHeadingLevel != null) pendingHeadingText.append(ch)
        }

        fun toggleTag(
            key: String,
            tag: String,
            openAttrs: String = "",
        ) {
            // Each call flips the state, so the first \i writes <em> and the second </em>.
            val open = singleToggle[key] ?: false
            html.append(if (open) "</$tag>" else "<$tag$openAttrs>")
            toggleTags[key] = tag
            singleToggle[key] = !open
        }

        fun readQuoted(): String {
            // Reads only an argument written as ="..."; otherwise it returns an empty string and
            // leaves i unchanged. Without a closing quote the value runs to the end of the line.
            if (i < cps.size && cps[i] == '='.code && i + 1 < cps.size && cps[i + 1] == '"'.code) {
                i += 2
                val start = i
                while (i < cps.size && cps[i] != '"'.code) i++
                val result = String(cps, start, i - start)
                i++ // skip closing "
                return result
            }
            return ""
        }

        while (i < cps.size) {
            val ch = cps[i]; i++
            if (ch != '\\'.code) {
                appendText(String(Character.toChars(ch)))
                continue
            }
            // A trailing backslash with no command letter is dropped.
            if (i >= cps.size) break
            val command = cps[i].toChar(); i++
            when (command) {
                '\\' -> html.append("\\")
                'a' -> {
                    // Exactly three decimal digits are taken as one windows-1252 byte, so "\a065"
                    // becomes "A"; if they don't parse or are out of range, nothing more is
                    // consumed and the digits are output as text.
                    val value = sliceText(i, 3).toIntOrNull()
                    if (value != null && value in 0..255) {
                        appendText(String(byteArrayOf(value.toByte()), WINDOWS_1252))
                        i += 3
                    }
                }
                'U' -> {
                    // Four hex digits give a code point; unlike \a, the character goes into the
                    // HTML only, not into the collected heading text.
                    val value = sliceText(i, 4).toIntOrNull(16)
                    if (value != null && Character.isValidCodePoint(value)) {
                        html.append(xml.escapeXml(String(Character.toChars(value))))
                        i += 4
                    }
                }
                'C', 'T', 'w' -> {
                    // `\C` carries a level digit before `="..."`.
                    if (command == 'C' && i < cps.size && Character.isDigit(cps[i])) i++
                    readQuoted()
                }
                // \S + символ — нижний (b) или верхний индекс; у \F значение пропускаем
                'F', 'S' -> if (i < cps.size) {
                    // The character after \S or \F is always consumed; for \S, 'b' selects sub and
                    // anything else sup, and it is part of the toggle key, so \Sb and \Sp are
                    // tracked separately.
                    val variant = cps[i].toChar(); i++
                    if (command == 'S') {
                        toggleTag("S$variant", if (variant == 'b') "sub" else "sup")
                    } else {
                        readQuoted()
                    }
                }
                'Q' -> {
                    val anchor = readQuoted()
                    html.append("<a id=\"${xml.escapeXml(anchor)}\"></a>")
                }
                'X', 'x' -> {
                    // \x has level 0 and \X with digit d has level d + 1; the element is h(level +
                    // 2) capped at 6, so \x gives h2, \X0 h3, and \X4 or higher h6.
                    var levelDigit = 0
                    if (command == 'X' && i < cps.size) {
                        val d = Character.digit(cps[i], 10)
                        if (d >= 0) { levelDigit = d + 1; i++ }
                    }
                    // The same command both opens and closes: with a heading pending it closes
                    // that heading using the opening's level, and a digit on the closing command
                    // is consumed but ignored.
                    pendingHeadingLevel?.let { level ->
                        html.append("</h${min(level + 2, 6)}>")
                        // A title is reported when the closing command is \x or the pending
                        // heading was opened by \X0 (level 1); e.g. "\X0Intro\X0" yields "Intro",
                        // while \X1 headings stay inside the current part.
                        if (command == 'x' || level == 1) {
                            emittedHeading = pendingHeadingText.toString().trim()
                        }
                        pendingHeadingLevel = null
                    } ?: run {
                        pendingHeadingLevel = levelDigit
                        pendingHeadingText.clear()
                        html.append("<h${min(levelDigit + 2, 6)}>")
                    }
                }
                'B', 'b' -> toggleTag("b", "strong")
                'i' -> toggleTag("i", "em")
                'u' -> toggleTag("u", "u")
                'o' -> toggleTag("o", "s")
                'k' -> toggleTag("k", "span", " class=\"caps\"")
                'l' -> toggleTag("l", "span", " class=\"large\"")
                's' -> toggleTag("s", "span", " class=\"small\"")
                'q' -> {
                    // Links have no toggleTags entry, so their closing is handled here and
                    // separately after the loop.
                    if (singleToggle["q"] == true) {
                        html.append("</a>")
                        singleToggle["q"] = false
                    } else {
                        html.append("<a href=\"${xml.escapeXml(readQuoted())}\">")
                        singleToggle["q"] = true
                    }
                }
                'm' -> {
                    val target = readQuoted()
                    if (target.isNotEmpty()) {
                        html.append("<img src=\"${xml.escapeXml(target)}\" alt=\"\"/>")
                    }
                }
                'c' -> if (paragraphExtraClass.isEmpty()) paragraphExtraClass = "c"
                'r' -> if (paragraphExtraClass.isEmpty()) paragraphExtraClass = "r"
                'v' -> {
                    // Skips everything up to and including the next \v; without one the rest of
                    // the line is dropped.
                    while (i < cps.size) {
                        val ch2 = cps[i]; i++
                        if (ch2 == '\\'.code && i < cps.size && cps[i] == 'v'.code) { i++; break }
                    }
                }
                else -> { /* unknown — drop */ }
            }
        }
        // The link closes first, then the other open toggles in the reverse of the order in which
        // their keys were first used.
        if (singleToggle["q"] == true) html.append("</a>")
        singleToggle.entries.reversed().forEach { (key, open) ->
            if (open && key != "q") html.append("</${toggleTags[key]}>")
        }
        // A heading still open at line end is closed here but reports no title.
        pendingHeadingLevel?.let { level -> html.append("</h${min(level + 2, 6)}>") }
        val cls = if (paragraphExtraClass.isEmpty()) "" else " class=\"$paragraphExtraClass\""
        // Output that starts with a heading is returned unwrapped, so a \c or \r on that line has
        // no effect; everything else becomes one paragraph.
        val finalHtml = if (html.startsWith("<h")) html.toString() else "<p$cls>$html</p>"
        return finalHtml to emittedHeading
    }
}
