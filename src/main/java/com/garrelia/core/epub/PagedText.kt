/*
 * Turns raw text bytes into a Book that renders HTML on demand. The first init block decodes the
 * text, makes every line ending "\n", reflows the lines into paragraphs and decides whether the
 * text is mostly CJK. The second init block groups paragraphs into sections at chapter-heading
 * lines. Kotlin runs initializers in declaration order, so paragraphs must exist before sections,
 * and spine and toc are built from sections after that. getResource finds a section by its path
 * and builds its HTML only when it is asked for.
 */
package com.garrelia.core.epub

/**
 * 纯文本 -> [Book]。按章节标题切分，每节注册为独立资源；单节超过约 24000 字时再拆分。
 */
class PagedText(data: ByteArray, private val title: String?) : Book {

    private val paragraphs: List<String>
    private val isCjk: Boolean

    init {
        val text = TextDecoder.decode(data).replace("\r\n", "\n").replace("\r", "\n")
        paragraphs = reflowParagraphs(text)
        // 取前 4000 字判断是否以 CJK 文字为主
        val sample = text.take(4000)
        // CJK is chosen when more than a quarter of the sample is CJK; for 1000 characters with
        // 251 CJK, 251*4=1004 > 1000.
        isCjk = sample.count { isCjkChar(it.code) } * 4 > sample.length
    }

    /**
     * from and until are a half-open range of indexes into paragraphs.
     */
    private class Section(val heading: String?, val from: Int, val until: Int)

    private val sections: List<Section>

    init {
        val secs = mutableListOf<Section>()
        var start = 0
        var heading: String? = null
        for (i in paragraphs.indices) {
            if (isChapterHeading(paragraphs[i])) {
                splitSections(start, heading, secs, i)
                heading = paragraphs[i]
                start = i + 1
            }
        }
        splitSections(start, heading, secs, paragraphs.size)
        /**
         * Text with no paragraphs still gets one empty section, so spine is never empty.
         */
        if (secs.isEmpty()) secs.add(Section(null, 0, 0))
        sections = secs
    }

    private fun splitSections(start: Int, heading: String?, out: MutableList<Section>, end: Int) {
        // A heading with no body paragraphs still produces a section that holds only the heading.
        if (end <= start && heading == null) return
        // 只有章节的第一节带标题
        val firstOfChapter = true
        var s = start
        var len = 0
        var firstPart = firstOfChapter
        for (i in start until end) {
            len += paragraphs[i].length
            // The paragraph that pushes the running length past 24000 stays in the earlier part.
            // The i + 1 < end check stops an empty final part from being created.
            if (len > 24000 && i + 1 < end) {
                out.add(Section(if (firstPart) heading else null, s, i + 1))
                s = i + 1; len = 0; firstPart = false
            }
        }
        out.add(Section(if (firstPart) heading else null, s, end))
    }

    private fun sectionName(i: Int) = "section%05d.html".format(i)

    /**
     * Index i of spine, sections and sectionName(i) refer to the same section, and getResource
     * relies on this.
     */
    override val spine: List<BookChapter> =
        sections.mapIndexed { i, _ -> BookChapter(sectionName(i), sections[i].heading) }

    /**
     * Only sections that carry a heading appear in the table of contents, so continuation parts
     * are left out.
     */
    override val toc: List<TocEntry> = sections.mapIndexedNotNull { i, s ->
        s.heading?.let { TocEntry(it, sectionName(i)) }
    }

    override val name: String? get() = title

    override fun getResource(path: String): HelpResource? {
        // The requested path is normalized before it is compared, and an unknown path returns
        // null.
        val idx = spine.indexOfFirst { it.path == EpubPaths.normalizePath(path) }
        if (idx < 0) return null
        val sec = sections[idx]
        val body = buildString {
            sec.heading?.let { append("<h2>").append(escapeHtml(it)).append("</h2>\n") }
            for (i in sec.from until sec.until)
                append("<p>").append(escapeHtml(paragraphs[i])).append("</p>\n")
        }
        val css = if (isCjk) "p { margin: 0 0 0.35em 0; text-indent: 2em; } h2 { margin: 1em 0; text-align: center; }"
                  else "p { margin: 0 0 0.8em 0; } h2 { margin: 1em 0; }"
        val html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" +
            escapeHtml(sec.heading ?: name ?: "") + "</title>\n<style>" + css +
            "</style></head>\n<body>\n" + body + "</body></html>"
        return HelpResource(html.toByteArray(Charsets.UTF_8), "text/html", "utf-8")
    }

    companion object {
        private val chapterPatterns = listOf(
            // 章节标题：中文数字章回、序跋番外、英文 chapter/part 等
            """^第[0-9０-９零〇一二三四五六七八九十百千万两兩]{1,9}[章节節回卷集部篇幕话話]([\s　:：].{0,40})?$""",
            """^(序章?|序言|前言|楔子|引子|引言|尾声|尾聲|后记|後記|终章|終章|番外.{0,20}|附录.{0,20})$""",
            """^(chapter|part|book|volume|section)\s+([0-9]{1,4}|[ivxlcdm]{1,8}|[a-z]{3,12})\b.{0,60}$""",
            """^(prologue|epilogue|introduction|preface|foreword|afterword|contents)$"""
        ).map { Regex(it, RegexOption.IGNORE_CASE) }

        /**
         * None of the patterns uses MULTILINE, so ^ and $ anchor to the whole line. The
         * 70-character limit keeps long body lines from matching.
         */
        fun isChapterHeading(line: String): Boolean =
            line.length <= 70 && chapterPatterns.any { it.containsMatchIn(line) }

        fun isCjkChar(c: Int) = c in 0x3040..0x30FF || c in 0x3400..0x4DBF ||
            c in 0x4E00..0x9FFF || c in 0xAC00..0xD7AF || c in 0xF900..0xFAFF

        /**
         * 重排段落：按空行分组，再根据第 90 百分位行长和组内非末行中长行的比例判断是否为硬换行排版；
         * 是则把每组各行合并为一段（CJK 字符之间不加空格，行尾连字符不加空格），否则每行一段。
         */
        fun reflowParagraphs(text: String): List<String> {
            val raw = mutableListOf<MutableList<String>>(mutableListOf())
            for (line in text.split("\n")) {
                if (line.isBlank()) {
                    // Runs of blank lines, and blank lines at the start, never create empty
                    // groups.
                    if (raw.last().isNotEmpty()) raw.add(mutableListOf())
                } else {
                    raw.last().add(line)
                }
            }
            if (raw.last().isEmpty()) raw.removeAt(raw.size - 1)
            val totalLines = raw.sumOf { it.size }
            if (totalLines == 0) return emptyList()

            val allLens = raw.flatMap { it.map { l -> l.length } }.sorted()
            // For 10 lines the index is min(9, 9)=9, the longest line. For 20 lines it is 18.
            val pct90 = allLens[minOf(allLens.size - 1, allLens.size * 9 / 10)]

            // 排除每组末行；至少 3/4 的行较长时视为硬换行排版。
            val middleLines = raw.filter { it.size > 1 }.flatMap { it.dropLast(1) }
            val longCount = middleLines.count { it.length >= pct90 * 0.6 }
            // For example, with 8 middle lines and 6 of them long, 6*4=24 >= 8*3=24, so the text
            // counts as hard-wrapped.
            val isLegacyMd = pct90 in 30..90 && middleLines.size >= 2 &&
                longCount * 4 >= middleLines.size * 3

            return if (isLegacyMd) {
                raw.map { sub ->
                    buildString {
                        for (part in sub.map { it.trimParagraphWhitespace() }) {
                            if (part.isEmpty()) continue
                            // No space is added between two CJK characters or after a trailing
                            // hyphen, and the hyphen itself is kept.
                            if (isNotEmpty() && !(isCjkChar(this.last().code) &&
                                    isCjkChar(part.first().code)) && !endsWith("-")
                            ) append(' ')
                            append(part)
                        }
                    }
                }.filter { it.isNotEmpty() }
            } else {
                raw.flatMap { it.map { l -> l.trimParagraphWhitespace() } }
                    .filter { it.isNotEmpty() }
            }
        }

        private fun String.trimParagraphWhitespace(): String =
            trim { it.isWhitespace() || it == '\u3000' || it == '\uFEFF' }

        /**
         * The ampersand is replaced first so the entities added later are not escaped a second
         * time.
         */
        fun escapeHtml(s: String) =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
