/*
 * Converts RTF bytes into a list of HTML block strings, a map of extracted pictures and an
 * optional title. The parser reads the bytes once. Braces push and pop copies of GroupState.
 * Backslashes go through parseControl into handleControlWord. Plain bytes are buffered and decoded
 * by flushBytes, then handed to appendText, which sends them where the current group's destination
 * says. Inline tags are opened and closed only when run formatting changes. Paragraphs end in
 * endParagraph or flushParagraph, and table cells and rows build up until endTable emits one table
 * block. html, pictures and title are only filled once parse has run.
 */
package com.garrelia.core.epub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Lenient RTF reader producing HTML blocks: headings (stylesheet heading names
 * or `\outlinelevel`), paragraphs, alignment, tables, `\u` and `\'hh` escapes
 * decoded with the `\ansicpg`/`\fcharset`/`\cpg` code page, and embedded
 * JPEG/PNG pictures. Links (`HYPERLINK` fields) become anchors. Destinations
 * whose content is not document text are skipped whole.
 */
internal class RtfParser(private val data: ByteArray) {

    /**
     * Tells appendText and handleControlWord where the current group's content goes. Skip ignores
     * all control words, Info keeps only \title, and Picture sends plain bytes to parseHexByte as
     * hex digits.
     */
    private enum class Destination { Text, Skip, Info, Fonts, Styles, Title, Picture, FieldInstruction, ListText }

    /**
     * A nested fldinst or fldrslt group shares this object with its field group, because
     * GroupState.copy keeps the reference. text collects the instruction, and url is set when the
     * instruction group closes.
     */
    private class FieldState {
        val text = StringBuilder()
        var url: String? = null
    }

    /**
     * Holds one \pict's bytes and sizing. Nested groups share it through the copied reference, and
     * flushPicture writes it out when the Picture destination's group closes.
     */
    private class PictureState {
        var format: String? = null // jpg | png
        val bytes = ByteArrayOutputStream()
        var goalWidth = 0 // twips
        var scale = 100 // percent
        var naturalWidth = 0 // \picw value
    }

    /**
     * Formatting and destination for one group. Opening a group saves the current instance and
     * carries on with a shallow copy, so changes made inside the group are undone when popGroup
     * restores the saved instance.
     */
    private data class GroupState(
        var bold: Boolean = false,
        var italic: Boolean = false,
        var underline: Boolean = false,
        var raised: Boolean = false,
        var lowered: Boolean = false,
        var font: Int = -1,
        // Fallback characters skipped after \uN (set by \uc).
        var skipUnicode: Int = 1,
        var destination: Destination = Destination.Text,
        var field: FieldState? = null,
        var closesLink: Boolean = false,
        var picture: PictureState? = null,
        // Set inside a hyperlink's result so its text is not underlined.
        var linked: Boolean = false,
    )

    private var state = GroupState()
    /**
     * Saved parent states, one per open group. parseBody caps its size at 1000.
     */
    private val stateStack = ArrayList<GroupState>()
    /**
     * Counts braces opened beyond the nesting cap, so their closing braces are consumed without
     * popping real states.
     */
    private var ignoredDepth = 0

    /**
     * Document-wide code page, used by flushBytes when the active font has no entry in
     * fontCharsets.
     */
    private var codePage = 1252
    private val fontCharsets = HashMap<Int, Int>() // \fN -> code page
    /**
     * Font used for decoding when the run has no \f of its own (state.font is -1).
     */
    private var defaultFont = -1
    /**
     * The \fN entry being described inside the font table; \fcharset and \cpg attach their code
     * page to it.
     */
    private var currentFontId = -1

    /**
     * Filled from the stylesheet, either by a style name containing "heading N" or by
     * \outlinelevel. flushParagraph looks it up by the paragraph's \s number.
     */
    private val headingLevels = HashMap<Int, Int>() // stylesheet index -> 1-based heading level
    /**
     * Set to -1 for \cs, \ds and \ts entries, so character, section and table styles never get a
     * heading level.
     */
    private var styleIndex = -1
    /**
     * Text of the current stylesheet entry up to its terminating ';'.
     */
    private val styleName = StringBuilder()

    private val titleBuffer = StringBuilder()

    private val htmlBlocks = ArrayList<String>()
    val html: ArrayList<String> get() = htmlBlocks
    val pictures = HashMap<String, ByteArray>()
    var title: String? = null
        private set

    /**
     * Charged with the length of every piece of body text. parse treats an ElementLimitException
     * as the end of input and keeps what was already built.
     */
    private val counter = SizeBudget()

    private val paragraphHtml = StringBuilder()
    /**
     * Unescaped characters only, so blank checks are not fooled by markup in paragraphHtml.
     */
    private val paragraphText = StringBuilder()
    /**
     * Set by \outlinelevel in body text and cleared by \pard. It takes priority over the style's
     * level.
     */
    private var headingLevel: Int? = null
    private var styleNumber = -1
    /**
     * null means left or justified; otherwise it is a CSS text-align value.
     */
    private var alignment: String? = null
    private var inTable = false
    // Which inline tags are currently open in `paragraphHtml`.
    private var boldApplied = false
    private var italicApplied = false
    private var underlineApplied = false
    private var superscriptApplied = false
    private var subscriptApplied = false
    /**
     * Non-null while a table is open. It is created by the first \cell or \row and emitted as a
     * single block by endTable.
     */
    private var tableBuilder: StringBuilder? = null
    private val rowBuffer = StringBuilder()
    private val cellBuffer = StringBuilder()

    // Characters are buffered as raw \'hh bytes and decoded together so multi-byte
    // sequences split across control words decode correctly.
    private val byteBuffer = ByteArrayOutputStream()
    private var skipCount = 0
    /**
     * High hex digit of a picture byte that is waiting for its low digit; -1 when none is pending.
     */
    private var pendingNibble = -1

    fun parse() {
        try {
            parseBody()
        } catch (_: XmlElementHandler.ElementLimitException) {
            // Budget hit: stop here and keep what was parsed.
        }
        // Buffered bytes become text first. Then the last paragraph is emitted even if the input
        // did not end with \par, and any table still open is closed.
        flushBytes()
        flushParagraph(flush = true)
        endTable()
    }

    /**
     * Braces manage group state, a backslash hands off to parseControl, which returns the next
     * index, and any other byte is a picture hex digit, a dropped Unicode fallback or a raw text
     * byte.
     */
    private fun parseBody() {
        var i = 0
        while (i < data.size) {
            val b = data[i].toInt() and 0xff
            when (b) {
                '{'.code -> {
                    // Pending bytes are decoded with the outer group's font before the new group
                    // can change it.
                    flushBytes()
                    skipCount = 0
                    if (stateStack.size >= 1000) { // pathological nesting: skip instead of growing
                        ignoredDepth++
                    } else {
                        // The parent keeps its own instance; the child continues with a copy.
                        stateStack.add(state)
                        state = state.copy(closesLink = false) // only the group that opened the link closes it
                    }
                    i++
                }
                '}'.code -> {
                    // Flushing before the pop decodes the text with the inner group's font and
                    // places it in the inner group's destination.
                    flushBytes()
                    skipCount = 0
                    popGroup()
                    i++
                }
                '\\'.code -> i = parseControl(i + 1)
                '\r'.code, '\n'.code -> i++ // bare line breaks are ignored
                else -> {
                    when {
                        // Inside a picture every plain byte is offered as a hex digit;
                        // parseHexByte ignores spaces and other non-hex bytes.
                        state.destination == Destination.Picture -> parseHexByte(b)
                        skipCount > 0 -> skipCount--
                        else -> byteBuffer.write(b)
                    }
                    i++
                }
            }
        }
    }

    /**
     * Restores the parent state. If the closing group had its own destination or picture, that
     * destination is finished here: a picture is written out, a field instruction gives the link
     * URL, or the title text is stored.
     */
    private fun popGroup() {
        // Closes a group that was opened past the nesting cap, so no saved state is popped.
        if (ignoredDepth > 0) {
            ignoredDepth--
            return
        }
        val old = state
        // An unmatched '}' leaves the current state unchanged.
        state = stateStack.removeLastOrNull() ?: return
        // Nested subgroups inside a \pict share the same destination and picture, so only the
        // group that started the picture writes it out.
        if (old.destination != state.destination || old.picture != state.picture) {
            when (old.destination) {
                Destination.Picture -> old.picture?.let { flushPicture(it) }
                // The URL is the first quoted string after HYPERLINK; for example, HYPERLINK "x"
                // gives x. It is stored on the shared FieldState, where the following fldrslt
                // group reads it.
                Destination.FieldInstruction -> old.field?.let { field ->
                    val url = Regex("HYPERLINK\\s+\"([^\"]+)\"").find(field.text)
                    if (url != null) field.url = HtmlUtils.sanitizeLink(url.groupValues[1])
                }
                // Only the first title in the document is kept.
                Destination.Title -> if (title == null) {
                    title = XmlUtils.collapseWhitespace(titleBuffer.toString())
                }
                else -> {}
            }
        }
        // Only the group in which fldrslt opened the anchor has closesLink set, so the </a> is
        // written when that group ends.
        if (old.closesLink) {
            closeInlineTags()
            paragraphHtml.append("</a>")
        }
    }

    /** Returns the index to continue parsing from (just after the control word). */
    private fun parseControl(start: Int): Int {
        // A backslash at the very end of the data consumes nothing.
        if (start >= data.size) return start
        val first = data[start].toInt().toChar()

        // \'hh is read as one raw byte and buffered, so a multibyte character written as
        // consecutive \'hh escapes is decoded as one sequence.
        if (first == '\'') {
            val byte = if (start + 2 < data.size + 1) {
                val end = minOf(2, data.size - start - 1)
                String(data, start + 1, end, Charsets.ISO_8859_1).toIntOrNull(16)
            } else null
            if (byte != null && state.destination != Destination.Picture) {
                if (skipCount > 0) skipCount-- else byteBuffer.write(byte)
            }
            // The quote and two digits are consumed even when they are not valid hex. For example,
            // \'e9 returns start + 3.
            return start + 3
        }
        // Control symbols are a backslash followed by a single non-letter.
        if (!first.isLetter()) {
            flushBytes()
            when (first) {
                '*' -> parseDestination(start + 1)?.let { return it }
                '~' -> appendText("\u00a0")   // non-breaking space
                '_' -> appendText("\u2011")   // non-breaking hyphen
                '\\', '{', '}' -> if (skipCount > 0) skipCount-- else appendText(first.toString())
                '\n', '\r' -> endParagraph()  // escaped line breaks end the paragraph
                else -> {}
            }
            return start + 1
        }

        // Control word.
        var index = start
        // Up to 32 letters form the word. For example, \fs24 reads the word "fs" and then the
        // parameter 24.
        while (index < data.size) {
            val c = data[index].toInt().toChar()
            if (!(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) || index - start >= 32) break
            index++
        }
        val word = String(data, start, index - start, Charsets.ISO_8859_1)

        var parameter: Int? = null
        // An optional sign or first digit, then further digits, limited to 11 characters in total.
        if (index < data.size && (data[index].toInt().toChar() == '-' || data[index].toInt().toChar().isDigit())) {
            var end = index + 1
            while (end < data.size && data[end].toInt().toChar().isDigit() && end - index < 11) end++
            // Clamp instead of truncating: a param like 4294967445 must not wrap
            // to a small value.
            parameter = String(data, index, end - index, Charsets.ISO_8859_1).toLongOrNull()
                ?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()
            index = end
        }
        // A single space after a control word is its delimiter, not text.
        if (index < data.size && data[index].toInt().toChar() == ' ') index++

        if (word == "bin") {
            // \binN takes N raw bytes, clamped to what remains. Inside a picture they are copied
            // directly; elsewhere they are stepped over, so they never reach the text decoder.
            val length = (parameter ?: 0).coerceIn(0, data.size - index)
            if (state.destination == Destination.Picture) state.picture?.bytes?.write(data, index, length)
            return index + length
        }
        if (word != "u") flushBytes()
        handleControlWord(word, parameter)
        return index
    }

    /**
     * Marks the current group as skipped unless the `\*` destination is one that
     * is read (`shppict`, `fldinst`). Always returns null.
     */
    private fun parseDestination(start: Int): Int? {
        var i = start
        // Line breaks and spaces between \* and the destination name are skipped.
        while (i < data.size && (data[i].toInt() == '\r'.code || data[i].toInt() == '\n'.code || data[i].toInt() == ' '.code)) i++
        if (i >= data.size || data[i].toInt() != '\\'.code) {
            return null
        }
        var end = i + 1
        while (end < data.size) {
            val c = data[end].toInt().toChar()
            if (!(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))) break
            end++
        }
        val name = String(data, i + 1, end - i - 1, Charsets.ISO_8859_1)
        // Unknown \* destinations make the whole group Skip. shppict and fldinst are left alone,
        // and their control word, parsed next, sets the real destination.
        if (name != "shppict" && name != "fldinst") state.destination = Destination.Skip
        return null // parsing continues with the destination's control word
    }

    private fun handleControlWord(name: String, parameter: Int?) {
        // A missing parameter counts as 1, so \b turns bold on and \b0 turns it off.
        val value = parameter ?: 1
        val enabled = value != 0

        // Skipped groups ignore every control word, including ones that would otherwise switch
        // back to text.
        if (state.destination == Destination.Skip) return
        if (state.destination == Destination.Info && name != "title") return

        when (name) {
            // Destinations whose content is not document text.
            "aftncn", "aftnsep", "aftnsepc", "annotation", "atnauthor", "atnid", "author", "background",
            "bkmkend", "bkmkstart", "category", "colortbl", "colorschememapping", "comment", "company",
            "datastore", "do", "doccomm", "expandedcolortbl", "falt", "filetbl", "fldtype", "fontemb",
            "footer", "footerf", "footerl", "footerr", "footnote", "ftncn", "ftnsep", "ftnsepc",
            "generator", "header", "headerf", "headerl", "headerr", "hlinkbase", "keywords",
            "latentstyles", "listoverridetable", "listpicture", "listtable", "manager", "mmathPr",
            "nonshppict", "object", "operator", "panose", "pgdsctbl", "pntext", "pntxta", "pntxtb",
            "private", "revtbl", "rsidtbl", "shpinst", "sn", "sp", "sv", "subject", "tc", "tcn",
            "themedata", "userprops", "xe", "xmlnstbl"
            -> state.destination = Destination.Skip

            "stylesheet" -> state.destination = Destination.Styles
            "s" -> if (state.destination == Destination.Styles) {
                // Inside the stylesheet, \sN starts a new entry. In body text it selects the
                // paragraph's style.
                styleIndex = parameter ?: -1
                styleName.setLength(0)
            } else styleNumber = parameter ?: -1
            "cs", "ds", "ts" -> if (state.destination == Destination.Styles) styleIndex = -1

            "outlinelevel" -> {
                // Values 0..8 become levels 1..9, and anything else clears the level. For example,
                // \outlinelevel0 stores 1, which flushParagraph writes as <h2>.
                val level = parameter?.takeIf { it in 0..8 }?.plus(1)
                if (state.destination == Destination.Styles) {
                    if (styleIndex >= 0 && level != null) headingLevels[styleIndex] = level
                } else headingLevel = level
            }

            "par", "row" -> if (name == "row") endRow() else endParagraph()
            "nestrow" -> endRow()
            "sect" -> endParagraph()
            "pard" -> {
                // \pard resets paragraph properties, so \intbl has to appear again for each table
                // paragraph.
                headingLevel = null; styleNumber = -1; alignment = null; inTable = false
            }
            "plain" -> {
                // Resets only the character formats this parser tracks; the font and the Unicode
                // skip count stay.
                state.bold = false; state.italic = false; state.underline = false
                state.raised = false; state.lowered = false
            }
            "intbl" -> inTable = true
            "cell", "nestcell" -> endCell()
            "ql", "qj" -> alignment = null
            "qc" -> alignment = "center"
            "qr" -> alignment = "right"

            "b" -> state.bold = enabled
            "i" -> state.italic = enabled
            "ul", "uld", "uldb", "uldash", "uldashd", "uldashdd", "ulhwave", "ulldash",
            "ulnone", "ulth", "ulthd", "ulthdash", "ulthdashd", "ulthdashdd", "ulthldash",
            "ululdbwave", "ulw", "ulwave" ->
                state.underline = if (name == "ulnone") false else enabled
            // superscript/subscript - carry them, no custom class.
            "super", "up" -> { state.raised = enabled; if (enabled) state.lowered = false }
            "sub", "dn" -> { state.lowered = enabled; if (enabled) state.raised = false }
            "nosupersub" -> { state.raised = false; state.lowered = false }
            "f" -> if (state.destination == Destination.Fonts) currentFontId = parameter ?: -1 else state.font = parameter ?: -1
            "deff" -> if (parameter != null) defaultFont = parameter

            "ansi" -> codePage = 1252
            "ansicpg" -> if (parameter != null) codePage = parameter
            "mac" -> codePage = 10000
            "pca" -> codePage = 850
            "pc" -> codePage = 437
            "uc" -> state.skipUnicode = value.coerceIn(0, 8)
            "u" -> if (parameter != null) {
                // Inside a picture the character is not added as text, but its fallback characters
                // are still skipped.
                if (state.destination == Destination.Picture) {
                    flushBytes()
                } else {
                    flushBytes()
                    appendText((if (parameter < 0) parameter + 65536 else parameter).toChar().toString())
                }
                // The next skipUnicode plain characters or \' escapes are fallback text and are
                // dropped.
                skipCount = state.skipUnicode
            }
            "cpg" -> if (state.destination == Destination.Fonts && currentFontId >= 0 && parameter != null) {
                fontCharsets[currentFontId] = parameter
            }
            "fcharset" -> if (state.destination == Destination.Fonts && currentFontId >= 0) {
                // An \fcharset that mapCodePage does not know leaves the font on the document code
                // page.
                mapCodePage(parameter ?: 0)?.let { fontCharsets[currentFontId] = it }
            }
            "fonttbl" -> state.destination = Destination.Fonts
            "info" -> state.destination = Destination.Info

            "title" -> if (state.destination == Destination.Info) {
                // The title counts only inside \info; a stray \title elsewhere is ignored.
                titleBuffer.setLength(0)
                state.destination = Destination.Title
            }

            "field" -> state.field = FieldState()
            "fldinst" -> state.destination = Destination.FieldInstruction
            "fldrslt" -> state.field?.url?.let { url ->
                closeInlineTags()
                // The anchor opens only if the instruction gave a URL. closeInlineTags runs first
                // so the inline tags stay nested inside the anchor.
                paragraphHtml.append("<a href=\"${HtmlUtils.escapeAttribute(url)}\">")
                state.closesLink = true
                // linked passes down to the result's subgroups through copy and stops
                // applyInlineTags from underlining the link text.
                state.linked = true
            }
            "listtext" -> state.destination = Destination.ListText

            "pict" -> {
                // Each \pict gets a fresh PictureState, so bytes from two pictures never mix.
                state.picture = PictureState()
                state.destination = Destination.Picture
            }
            "jpegblip" -> state.picture?.format = "jpg"
            "pngblip" -> state.picture?.format = "png"
            "picwgoal" -> state.picture?.goalWidth = parameter ?: 0
            "picw" -> state.picture?.naturalWidth = parameter ?: 0
            "picscalex" -> state.picture?.scale = parameter ?: 100

            "bullet" -> appendText("\u2022")
            "emdash" -> appendText("\u2014")
            "endash" -> appendText("\u2013")
            "lquote" -> appendText("\u2018")
            "rquote" -> appendText("\u2019")
            "ldblquote" -> appendText("\u201c")
            "rdblquote" -> appendText("\u201d")
            "tab" -> appendText(if (state.destination == Destination.ListText) " " else "\u00a0\u00a0\u00a0\u00a0")
            "emspace", "enspace", "qmspace" -> appendText(" ")
            "line" -> if (state.destination == Destination.Text) {
                // \line is ignored outside body text, for example inside a title or a list label.
                closeInlineTags()
                paragraphHtml.append("<br/>")
            }
        }
    }

    /** Maps an `\fcharset` value to its Windows code page. */
    private fun mapCodePage(fontCharset: Int): Int? = when (fontCharset) {
        // Charsets 0 and 2 both map to 1252. Unlisted charsets return null, and the font then uses
        // the document code page.
        0, 2 -> 1252
        77 -> 10000
        128 -> 932
        129 -> 949
        130 -> 1361
        134 -> 936
        136 -> 950
        161 -> 1253
        162 -> 1254
        163 -> 1258
        177 -> 1255
        178 -> 1256
        186 -> 1257
        204 -> 1251
        222 -> 874
        238 -> 1250
        255 -> 437
        else -> null
    }

    /**
     * Charset.forName throws for names the runtime does not support, so each candidate is tried in
     * turn, with ISO-8859-1 as the final fallback.
     */
    private fun charsetFor(codePage: Int): Charset {
        val candidates = when (codePage) {
            932 -> listOf("windows-31j", "Shift_JIS")
            936 -> listOf("GBK", "GB18030")
            949 -> listOf("x-windows-949", "EUC-KR")
            950 -> listOf("x-windows-950", "Big5")
            874 -> listOf("x-windows-874", "TIS-620")
            10000 -> listOf("x-MacRoman", "MacRoman")
            437 -> listOf("IBM437")
            850 -> listOf("IBM850")
            1361 -> listOf("x-Johab")
            in 1250..1258 -> listOf("windows-$codePage")
            65001 -> listOf("UTF-8")
            else -> listOf("windows-1252")
        }
        for (candidate in candidates) {
            try {
                return Charset.forName(candidate)
            } catch (_: Throwable) {}
        }
        return Charsets.ISO_8859_1
    }

    /**
     * Decodes all buffered bytes at once with the run font's code page or the document code page.
     * Malformed or unmappable bytes become replacement characters instead of failing.
     */
    private fun flushBytes() {
        if (byteBuffer.size() == 0) return
        val bytes = byteBuffer.toByteArray()
        byteBuffer.reset()
        // The font is read from the group active at flush time, which is why callers flush before
        // any brace or font change.
        val fontId = if (state.font >= 0) state.font else defaultFont
        val fontCharset = fontCharsets[fontId]
        val decoder = charsetFor(fontCharset ?: codePage).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        val decoded = try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: Throwable) {
            // If decoding still fails, each byte is mapped straight to the character of the same
            // value.
            String(bytes, Charsets.ISO_8859_1)
        }
        appendText(decoded)
    }

    /**
     * Sends text to the place the current destination names. Destinations not handled here, such
     * as Fonts, Skip or Picture, drop it.
     */
    private fun appendText(text: String) {
        when (state.destination) {
            Destination.Text, Destination.ListText -> {
                // Only body text counts against the size budget.
                counter.consume(text.length)
                applyInlineTags()
                paragraphHtml.append(
                    XmlUtils.escapeXml(
                        if (state.destination == Destination.ListText) text.replace('\t', ' ') else text,
                    ),
                )
                paragraphText.append(text)
            }
            Destination.FieldInstruction -> state.field?.text?.append(text)
            Destination.Title -> titleBuffer.append(text)
            // A style entry ends at ';'. For example, the text "Heading 2;" for \s2 maps style 2
            // to level 2. Text after the ';' starts the next name.
            Destination.Styles -> {
                val semicolon = text.indexOf(';')
                if (semicolon >= 0) {
                    styleName.append(text, 0, semicolon)
                    // The style name ends at ';': "heading N" names map the style to level N.
                    if (styleIndex >= 0) {
                        val match = Regex("heading\\s*(\\d)").find(styleName.toString().lowercase())
                        if (match != null) headingLevels[styleIndex] = match.groupValues[1].toInt()
                    }
                    styleName.setLength(0)
                } else styleName.append(text)
            }
            else -> {}
        }
    }

    /**
     * Non-hex bytes such as spaces and line breaks are ignored. Two digits form one byte; for
     * example, 'f' then 'f' writes 255.
     */
    private fun parseHexByte(byte: Int) {
        val picture = state.picture ?: return
        val value = Character.digit(byte, 16)
        if (value < 0) return
        // Past the size cap, further digits are dropped and the picture keeps what it has.
        if (picture.bytes.size() > 33554432) return
        if (pendingNibble < 0) pendingNibble = value else {
            picture.bytes.write(pendingNibble * 16 + value)
            pendingNibble = -1
        }
    }

    private fun flushPicture(picture: PictureState) {
        // A leftover odd digit is discarded so it cannot pair with the next picture's first digit.
        pendingNibble = -1
        val format = picture.format ?: return
        // Pictures without a jpegblip or pngblip format, and empty ones, produce nothing, and
        // neither does any picture past the 2000th.
        if (pictures.size >= 2000 || picture.bytes.size() == 0) return
        val name = "rtf/picture${pictures.size + 1}.$format"
        pictures[name] = picture.bytes.toByteArray()
        val width = when {
            // For example, \picwgoal1440 at \picscalex100 gives 1440 * 100 / 100 / 15 = 96 pixels.
            // Without a goal width, no width attribute is written.
            picture.goalWidth > 0 -> picture.goalWidth * picture.scale / 100 / 15 // twips to pixels @96dpi
            else -> 0
        }
        closeInlineTags() // the image closes the current run
        paragraphHtml.append("<img src=\"$name\" alt=\"\"").append(if (width > 0) " width=\"$width\"" else "").append("/>")
    }

    /** Reopens the inline tags when the current formatting differs from the open ones. */
    private fun applyInlineTags() {
        // Bold is not emitted inside headings (paragraph style or outline level).
        val wantBold = state.bold && headingLevel == null && headingLevels[styleNumber] == null
        // Links are not underlined.
        val wantUnderline = state.underline && !isLinked()
        val wantSup = state.raised
        val wantSub = state.lowered && !state.raised
        // If the wanted set matches the open tags, they stay open and the text joins the current
        // run.
        if (wantBold == boldApplied && state.italic == italicApplied &&
            wantUnderline == underlineApplied && wantSup == superscriptApplied && wantSub == subscriptApplied
        ) return
        // Any change closes every tag and reopens the wanted set, so the tags stay strictly
        // nested.
        closeInlineTags()
        if (wantBold) paragraphHtml.append("<strong>")
        if (state.italic) paragraphHtml.append("<em>")
        if (wantUnderline) paragraphHtml.append("<u>")
        when {
            wantSup -> paragraphHtml.append("<sup>")
            wantSub -> paragraphHtml.append("<sub>")
        }
        boldApplied = wantBold
        italicApplied = state.italic
        underlineApplied = wantUnderline
        superscriptApplied = wantSup
        subscriptApplied = wantSub
    }

    private fun isLinked(): Boolean = state.linked

    private fun closeInlineTags() {
        // Tags close in the reverse of the order applyInlineTags opens them.
        if (superscriptApplied) paragraphHtml.append("</sup>")
        else if (subscriptApplied) paragraphHtml.append("</sub>")
        if (underlineApplied) paragraphHtml.append("</u>")
        if (italicApplied) paragraphHtml.append("</em>")
        if (boldApplied) paragraphHtml.append("</strong>")
        boldApplied = false; italicApplied = false; underlineApplied = false
        superscriptApplied = false; subscriptApplied = false
    }

    /**
     * Paragraph breaks inside titles, field instructions, the stylesheet and similar groups are
     * ignored.
     */
    private fun endParagraph() {
        if (state.destination != Destination.Text && state.destination != Destination.ListText) return
        if (inTable) {
            // Paragraphs inside a cell are joined with <br/>.
            closeInlineTags()
            // Blank paragraphs are left out of cells unless they contain an image.
            if (paragraphText.isNotBlank() || paragraphHtml.contains("<img")) {
                if (cellBuffer.isNotEmpty()) cellBuffer.append("<br/>")
                cellBuffer.append(paragraphHtml)
            }
            paragraphHtml.setLength(0)
            paragraphText.setLength(0)
            return
        }
        flushParagraph(flush = false)
    }

    /**
     * Moves the cell's last paragraph into cellBuffer, then wraps the buffer as one <td> in the
     * current row. The table is started here if it is not open yet.
     */
    private fun endCell() {
        closeInlineTags()
        if (paragraphText.isNotBlank() || paragraphHtml.contains("<img")) {
            if (cellBuffer.isNotEmpty()) cellBuffer.append("<br/>")
            cellBuffer.append(paragraphHtml)
        }
        paragraphHtml.setLength(0)
        paragraphText.setLength(0)
        if (tableBuilder == null) tableBuilder = StringBuilder("<table>")
        rowBuffer.append("<td>").append(cellBuffer).append("</td>")
        cellBuffer.setLength(0)
    }

    private fun endRow() {
        // A \row with no earlier \cell still opens a table; an empty row adds no <tr>.
        val table = tableBuilder ?: StringBuilder("<table>").also { tableBuilder = it }
        if (rowBuffer.isNotEmpty()) table.append("<tr>").append(rowBuffer).append("</tr>")
        rowBuffer.setLength(0)
    }

    /**
     * Writes any unfinished row, then emits the table as one block and clears it, so the next
     * \cell starts a new table.
     */
    private fun endTable() {
        val table = tableBuilder ?: return
        if (rowBuffer.isNotEmpty()) endRow()
        tableBuilder = null
        htmlBlocks.add(table.append("</table>").toString())
    }

    /**
     * Outside a table, every paragraph end closes any open table first, so the table block comes
     * before this paragraph's block.
     */
    private fun flushParagraph(flush: Boolean) {
        closeInlineTags()
        val html = paragraphHtml.toString()
        // A paragraph counts as blank when it has only whitespace and no image; it is then
        // dropped.
        val isBlank = paragraphText.isBlank() && !html.contains("<img")
        paragraphHtml.setLength(0)
        paragraphText.setLength(0)
        if (isBlank && !flush) {
            endTable()
            return
        }
        endTable()
        if (isBlank) return

        // An explicit \outlinelevel takes priority over the paragraph style's level.
        val level = headingLevel ?: headingLevels[styleNumber]
        val block = when {
            // The tag is level + 1, capped at 6. For example, level 1 gives <h2> and level 9 gives
            // <h6>.
            level != null -> "<h${(level + 1).coerceAtMost(6)}>$html</h${(level + 1).coerceAtMost(6)}>"
            alignment != null -> "<p style=\"text-align:$alignment\">$html</p>"
            else -> "<p>$html</p>"
        }
        htmlBlocks.add(block)
    }
}
