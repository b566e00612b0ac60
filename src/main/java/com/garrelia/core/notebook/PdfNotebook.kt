/*
 * Builds, reads back and edits small ruled notebook PDFs without any external PDF library.
 * renderPdf writes a fixed object layout: a catalog, a page tree, and an info dictionary whose
 * Creator string carries the page style, followed by a page object and a content stream for each
 * page. saveNotebook writes those bytes to a temporary file, re-reads them with countPages and
 * detectStyle, and only then moves the file over the target. The reading side scans raw bytes with
 * regular expressions: readPageSizes walks the page tree, and detectStyle decodes the Creator
 * string. insertPage and removePage combine both sides, reading sizes and style from the existing
 * file and rewriting it whole.
 */
package com.garrelia.core.notebook

import com.garrelia.core.notebook.NotebookException.EmptyNotebookException
import com.garrelia.core.notebook.NotebookException.NotPdfException
import com.garrelia.core.notebook.NotebookException.PageMissingException
import com.garrelia.core.notebook.NotebookException.WriteFailedException as WriteVerificationException
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

object PdfNotebook {

    /**
     * originSize is treated as an aspect ratio and folded below 1 by taking its reciprocal, so 2.0
     * and 0.5 both give 0.5 and a height of 1190.56. A ratio below 0.4, including zero or negative
     * input, gives a height of 1488.2, and 1.0 gives a square 595.28 page.
     */
    fun pageSizeForScale(originSize: Double): Pair<Double, Double> {
        // A4 width in points; the height follows the canvas aspect ratio (clamped to 0.4..1.0).
        val base = 595.28
        val canvasRatio = if (originSize > 1.0) 1.0 / originSize else originSize
        val clampedRatio = canvasRatio.coerceIn(0.4, 1.0)
        return base to (base / clampedRatio).round2()
    }

    /**
     * Rounds to two decimals through Math.round on the value times 100, so 1190.5612 becomes
     * 1190.56.
     */
    private fun Double.round2(): Double = Math.round(this * 100) / 100.0

    /**
     * Creates or overwrites outputPath with one page sized by pageSizeForScale, using the same
     * write-and-verify path as every other save.
     */
    fun writeSinglePage(
        style: PageStyle,
        originSize: Double,
        outputPath: File,
    ) {
        saveNotebook(outputPath, style, listOf(pageSizeForScale(originSize)))
    }

    /**
     * Ruling lines of a page in top-down coordinates (points).
     * Lined: first line at 24 mm, 8 mm spacing, at least 10 mm bottom margin.
     * Squared: 5 mm grid.
     */
    fun buildRules(style: PageStyle, width: Double, height: Double): List<Rule> =
        when (style) {
            // With no rules, renderPdf emits no stroke commands for the page.
            PageStyle.plain -> emptyList()
            // On an A4 height of 841.89 the last allowed y is 813.54, which gives 33 lines from
            // 68.03 to about 793.70. The 1e-09 tolerance keeps a line that lands exactly on the
            // margin despite accumulated floating-point error.
            PageStyle.lined -> generateSequence(68.03149606299213) { it + 22.67716535433071 }
                .takeWhile { it <= height - 28.34645669291339 + 1e-09 }
                .map { y -> Rule(0.0, y, width, y) }
                .toList()
            // Vertical rules come first, then horizontal ones, each strictly inside the page, so
            // no line falls on a page edge.
            PageStyle.squared -> {
                val step = 14.173228346456694
                generateSequence(step) { it + step }
                    .takeWhile { it < width }
                    .map { x -> Rule(x, 0.0, x, height) }
                    .toList() +
                    generateSequence(step) { it + step }
                        .takeWhile { it < height }
                        .map { y -> Rule(0.0, y, width, y) }
                        .toList()
            }
        }

    /**
     * Throws WriteVerificationException when the re-read page count or style differs from the
     * request, leaving the target file untouched. The finally block runs on every path; after a
     * successful move the temporary file is already gone, so the delete finds nothing.
     */
    fun saveNotebook(file: File, style: PageStyle, pages: List<Pair<Double, Double>>) {
        file.parentFile?.mkdirs()
        // Write to a hidden temporary file first, verify it, then replace the target.
        val tempFile = File(file.parentFile, ".${UUID.randomUUID()}.pdf")
        try {
            tempFile.writeBytes(renderPdf(style, pages))
            // The written bytes are parsed with the same reader used for existing files, so a
            // layout that reader cannot handle is rejected before it replaces anything.
            if (countPages(tempFile) != pages.size || detectStyle(tempFile) != style) {
                throw WriteVerificationException()
            }
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Object numbers are fixed: 1 is the catalog, 2 the page tree, 3 the info dictionary, and page
     * i is 4 + 2i with its content stream at 5 + 2i. Every object must therefore go through
     * writeObject in exactly this order, because offsets feeds the cross-reference table.
     */
    fun renderPdf(style: PageStyle, pages: List<Pair<Double, Double>>): ByteArray {
        val output = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()

        // Header with binary comment
        output.writeAscii("%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n")

        // For three pages this gives Kids [ 4 0 R 6 0 R 8 0 R ].
        val pageObjectRefs = pages.indices.map { 4 + it * 2 }

        // Catalog
        output.writeObject(offsets, "<< /Type /Catalog /Pages 2 0 R >>")

        // Pages dictionary
        val kids = pageObjectRefs.joinToString(" ") { "$it 0 R" }
        output.writeObject(
            offsets,
            "<< /Type /Pages /Kids [ $kids ] /Count ${pages.size} >>",
        )

        // Document info with style marker
        val styleLabel = "Calibre Reader Notebook (".replace("(", "\\(") + style.name + "\\)"
        output.writeObject(
            offsets,
            "<< /Creator ($styleLabel) /Producer (Calibre Reader) >>",
        )

        pages.forEach { (width, height) ->
            val contentStream = buildString {
                // Paints the whole page white first, so the rules are stroked on top of it.
                appendLine("1 g 0 0 ${width.format()} ${height.format()} re f")
                val rules = buildRules(style, width, height)
                if (rules.isNotEmpty()) {
                    // Sets a light gray stroke and a 0.5 point width once; all rules share one
                    // path and are stroked together by the S below.
                    appendLine("0.78 G 0.5 w")
                    // Rules use top-down coordinates while PDF's origin is bottom-left, so each y
                    // is flipped to height minus y. A rule at 68.03 on an 841.89 page is drawn at
                    // 773.86.
                    rules.forEach { rule ->
                        appendLine(
                            "${rule.x1.format()} ${(height - rule.y1).format()} m " +
                                "${rule.x2.format()} ${(height - rule.y2).format()} l",
                        )
                    }
                    appendLine("S")
                }
            }

            // The content stream is written right after the page object.
            val contentObjectId = offsets.size + 2
            output.writeObject(
                offsets,
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${width.format()} ${height.format()}] " +
                    "/Resources << >> /Contents $contentObjectId 0 R >>",
            )

            // Length counts characters, which equals bytes because the content is ASCII. It
            // includes the final newline from appendLine, so endstream follows directly.
            output.writeObject(
                offsets,
                "<< /Length ${contentStream.length} >>\nstream\n$contentStream" + "endstream",
            )
        }

        // Taken before the xref is written, because startxref must point at this byte position.
        val xrefOffset = output.size()
        output.writeAscii("xref\n0 ${offsets.size + 1}\n")
        // Entry 0 is the required free head of the list. Every entry, this one included, is
        // exactly 20 bytes wide.
        output.writeAscii("0000000000 65535 f \n")
        offsets.forEach { offset ->
            output.writeAscii(String.format(Locale.ROOT, "%010d 00000 n \n", offset))
        }

        // Size counts the free entry plus every written object, and Root and Info rely on the
        // fixed numbers 1 and 3.
        output.writeAscii(
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R /Info 3 0 R >>\n" +
                "startxref\n$xrefOffset\n%%EOF\n",
        )

        return output.toByteArray()
    }

    /**
     * Returns sizes in document order. It returns an empty list when the file cannot be read or no
     * page has a resolvable MediaBox.
     */
    fun readPageSizes(file: File): List<Pair<Double, Double>> {
        // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte positions
        // and binary data always decodes.
        val pdf = runCatching { String(file.readBytes(), Charsets.ISO_8859_1) }.getOrNull()
            ?: return emptyList()
        val objects = mutableMapOf<Int, String>()
        // The non-greedy match ends each object at its first endobj. When a number appears twice,
        // the later definition replaces the earlier one.
        Regex("""(\d+)\s+0\s+obj(.*?)endobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(pdf)
            .forEach { match ->
                val objectNumber = match.groupValues[1].toInt()
                objects[objectNumber] = match.groupValues[2]
            }

        // The lookahead stops /Pages tree nodes from counting as pages.
        val pageRegex = Regex("""/Type\s*/Page(?![a-zA-Z])""")
        val pages = mutableListOf<Pair<Double, Double>>()

        // Uses the last /Root reference, which is the final trailer's when a file has several.
        Regex("""/Root\s+(\d+)\s+0\s+R""")
            .findAll(pdf)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.toInt()
            ?.let { rootId ->
                objects[rootId]?.let { findRefValue(it, "Pages") }?.let { pageRootId ->
                    collectPages(objects, pageRegex, pages, pageRootId, null, 0)
                }
            }

        if (pages.isNotEmpty()) {
            return pages
        }

        // Fallback: flat scan of all page objects.
        return objects.values.filter(pageRegex::containsMatchIn).mapNotNull { objectBody ->
            readMediaBox(objectBody)
        }
    }

    /**
     * Follows readPageSizes, so a page with no MediaBox, whether its own or inherited, is not
     * counted.
     */
    fun countPages(file: File): Int = readPageSizes(file).size

    /**
     * Detecting the style by the Creator field in the PDF body.
     *
     * Walks the PDF string token (`(...)` literal or `<...>` hex) so that a
     * caption like `foo ( bar )` does not cause the match to stop early.
     */
    fun detectStyle(file: File): PageStyle? {
        // Returns null when the file is unreadable, has no /Creator, holds a non-string value, or
        // lacks the expected prefix with a style name in parentheses.
        val pdf = runCatching { String(file.readBytes(), Charsets.ISO_8859_1) }.getOrNull()
            ?: return null
        // Only the first /Creator in the file is examined.
        val creatorValue = Regex("""/Creator\s*""").find(pdf)
            ?.let { pdf.readPdfString(it.range.last + 1) }
            ?: return null
        return if (creatorValue.startsWith("Calibre Reader Notebook (") && creatorValue.endsWith(")")) {
            val styleName = creatorValue
                .removePrefix("Calibre Reader Notebook (")
                .dropLast(1)
            // The style name must match an entry exactly, case included; an unknown name yields
            // null.
            PageStyle.entries.find { it.name == styleName }
        } else {
            null
        }
    }

    @Suppress("detekt:ReturnCount")
    private fun String.readPdfString(start: Int): String? {
        var i = start
        while (i < this.length && this[i].isWhitespace()) i++
        if (i >= this.length) return null
        return when (this[i]) {
            '(' -> {
                val buffer = ByteArrayOutputStream()
                // Depth counts unescaped parentheses, so balanced ones stay part of the text and
                // only the ) returning depth to zero ends the literal. An unterminated literal
                // returns everything read up to the end of input.
                var depth = 1
                i++
                while (i < this.length) {
                    val ch = this[i]
                    if (ch == '\\' && i + 1 < this.length) {
                        val next = this[i + 1]
                        // Named escapes become control characters. Any other escaped char,
                        // including parentheses and backslash, is written as itself without the
                        // backslash.
                        when {
                            next in '0'..'7' -> {
                                var octal = 0
                                var j = i + 1
                                // Reads at most three octal digits, so \101 gives 65. The result
                                // is masked to one byte, so \777 becomes 255.
                                while (j < this.length && j < i + 4 && this[j] in '0'..'7') {
                                    octal = octal * 8 + (this[j] - '0')
                                    j++
                                }
                                buffer.write(octal and 0xFF)
                                i = j
                            }
                            next == 'n' -> { buffer.write('\n'.code); i += 2 }
                            next == 'r' -> { buffer.write('\r'.code); i += 2 }
                            next == 't' -> { buffer.write('\t'.code); i += 2 }
                            next == 'b' -> { buffer.write('\b'.code); i += 2 }
                            next == 'f' -> { buffer.write('\u000C'.code); i += 2 }
                            else -> { buffer.write(next.code); i += 2 }
                        }
                    } else if (ch == '(') {
                        depth++
                        buffer.write(ch.code)
                        i++
                    } else if (ch == ')') {
                        depth--
                        if (depth == 0) {
                            i++
                            break
                        }
                        buffer.write(ch.code)
                        i++
                    } else {
                        buffer.write(ch.code)
                        i++
                    }
                }
                val bytes = buffer.toByteArray()
                // A leading FE FF byte-order mark selects UTF-16BE for the rest of the bytes;
                // otherwise each byte becomes one ISO-8859-1 char.
                if (bytes.size >= 2 &&
                    bytes[0] == 0xFE.toByte() &&
                    bytes[1] == 0xFF.toByte()
                ) {
                    String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
                } else {
                    String(bytes, Charsets.ISO_8859_1)
                }
            }
            '<' -> {
                // The string ends at the first >, with whitespace inside ignored. An odd final
                // digit is padded with 0, so <4> decodes to the single byte 0x40.
                val endIndex = this.indexOf('>', i)
                if (endIndex < 0) return null
                val hex = this.substring(i + 1, endIndex).filter { !it.isWhitespace() }
                val buffer = ByteArrayOutputStream()
                var j = 0
                while (j < hex.length) {
                    val pair = hex.substring(j, minOf(j + 2, hex.length)).padEnd(2, '0')
                    buffer.write(pair.toInt(16))
                    j += 2
                }
                val bytes = buffer.toByteArray()
                if (bytes.size >= 2 &&
                    bytes[0] == 0xFE.toByte() &&
                    bytes[1] == 0xFF.toByte()
                ) {
                    String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
                } else {
                    String(bytes, Charsets.ISO_8859_1)
                }
            }
            else -> null
        }
    }

    /**
     * The new page copies the first page's size. index may equal the page count, which appends the
     * page at the end. The file must carry a known style and at least one page, and a caller may
     * pass pages to skip a fresh read.
     */
    fun insertPage(index: Int, file: File, pages: List<Pair<Double, Double>> = readPageSizes(file)) {
        val style = detectStyle(file) ?: throw NotPdfException()
        if (index !in 0..pages.size || pages.isEmpty()) throw PageMissingException()
        pages.toMutableList().apply { add(index, pages.first()) }.also { newPages ->
            saveNotebook(file, style, newPages)
        }
    }

    /**
     * The index is checked before the size, and removing the last page is refused, so a one-page
     * notebook throws EmptyNotebookException for index 0.
     */
    fun removePage(index: Int, file: File, pages: List<Pair<Double, Double>> = readPageSizes(file)) {
        val style = detectStyle(file) ?: throw NotPdfException()
        if (index !in pages.indices) throw PageMissingException()
        if (pages.size <= 1) throw EmptyNotebookException()
        pages.toMutableList().apply { removeAt(index) }.also { newPages ->
            saveNotebook(file, style, newPages)
        }
    }

    // ---------- Рендеринг PDF ----------

    // Форматирование чисел без научной нотации.
    private fun Double.format(): String =
        String.format(Locale.ROOT, "%.2f", this).trimEnd('0').trimEnd('.')

    /**
     * ISO-8859-1 turns each char below 256 into exactly one byte, keeping size() a true byte
     * offset.
     */
    private fun ByteArrayOutputStream.writeAscii(value: String) {
        write(value.toByteArray(Charsets.ISO_8859_1))
    }

    // Records the object's offset; the object number is its position in the offsets list.
    private fun ByteArrayOutputStream.writeObject(offsets: MutableList<Int>, body: String) {
        // The offset is taken before writing so it points at the "N 0 obj" line. The number is
        // read after the add, so the first object is 1.
        offsets.add(size())
        writeAscii("${offsets.size} 0 obj\n$body\nendobj\n")
    }

    // ---------- Разбор PDF без внешних библиотек ----------

    private fun findRefValue(source: String, key: String): Int? {
        // Matches only generation-0 references and returns the first occurrence.
        val regex = Regex("""/$key\s+(\d+)\s+0\s+R""")
        return regex.find(source)?.groupValues?.get(1)?.toInt()
    }

    private fun readMediaBox(body: String): Pair<Double, Double>? {
        val reg = Regex(
            """/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""",
        )
        val m = reg.find(body) ?: return null
        val (x0, y0, x1, y1) = m.destructured
        // Sizes are the box differences, so [0 0 595.28 841.89] gives (595.28, 841.89), and a box
        // not starting at 0 still yields its size.
        return (x1.toDouble() - x0.toDouble()) to (y1.toDouble() - y0.toDouble())
    }

    /**
     * Depth-first walk of the page tree that appends page sizes to acc in Kids order.
     */
    private fun collectPages(
        objects: Map<Int, String>,
        pageRegex: Regex,
        acc: MutableList<Pair<Double, Double>>,
        nodeId: Int,
        inheritedMediaBox: Pair<Double, Double>?,
        depth: Int,
    ) {
        val body = objects[nodeId] ?: return
        // A node's own MediaBox wins. Otherwise the nearest ancestor's box is passed down,
        // following PDF page-tree inheritance.
        val mediaBox = readMediaBox(body) ?: inheritedMediaBox
        if (pageRegex.containsMatchIn(body)) {
            // A page with no box anywhere in its ancestry is skipped.
            mediaBox?.let { acc += it }
            return
        }
        val kidsMatch = Regex("""/Kids\s*\[([^\]]*)]""").find(body) ?: return
        // The cap bounds recursion on very deep or cyclic trees, so kids below 33 levels are
        // dropped.
        if (depth > 32) return
        Regex("""(\d+)\s+0\s+R""")
            .findAll(kidsMatch.groupValues[1])
            .forEach { ref ->
                collectPages(objects, pageRegex, acc, ref.groupValues[1].toInt(), mediaBox, depth + 1)
            }
    }

    // ---------- Вспомогательные типы ----------

    data class Rule(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
}
