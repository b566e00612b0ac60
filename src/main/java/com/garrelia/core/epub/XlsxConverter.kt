/*
 * Converts an Excel workbook package into a paged help book. convert reads the workbook part for
 * sheet names and part paths, then the shared strings and styles parts, and parses each sheet with
 * its own SheetReader, which builds HTML tables. Every handler is fed by ZipPackage.parseInto
 * through element-open, text and element-close callbacks. One SizeBudget is shared by all sheets,
 * so output from earlier sheets limits later ones. Each sheet's pages are split further, and only
 * the first page of a sheet carries its name as a title.
 */
package com.garrelia.core.epub

import com.garrelia.core.localization.Localizer

/** Opens an .xlsx by rendering every sheet as an HTML table. */
internal object XlsxConverter {
    fun convert(zip: ZipPackage, fallbackTitle: String): Book {
        val workbookPath = zip.findOfficeDocument("xl/workbook.xml")
        if (!zip.hasPart(workbookPath)) throw BookOpener.ReaderException("The file is not an Excel workbook.")
        val relationships = zip.readRelationships(workbookPath)
        val workbook = WorkbookReader(relationships)
        zip.parseInto(workbookPath, workbook)

        val budget = SizeBudget()
        val shared = SharedStringsReader()
        // Part paths come from the workbook relationships when one matches, otherwise from the
        // conventional location.
        zip.parseInto(findEntryPath(relationships, "sharedStrings", "xl/sharedStrings.xml"), shared)
        val styles = StylesReader()
        zip.parseInto(findEntryPath(relationships, "styles", "xl/styles.xml"), styles)

        val pages = mutableListOf<HelpDocument>()
        for ((index, sheet) in workbook.sheets.withIndex()) {
            // Checked only between sheets: once the shared budget or the package limit is hit, no
            // further sheet is started, and pages already produced are kept.
            if (budget.isExhausted || zip.isLimitExceeded) break
            val (name, path) = sheet
            val reader = SheetReader(shared.strings, styles, workbook.date1904, budget)
            // The heading is added before parsing so it lands ahead of the sheet's first table.
            reader.pages.add("<h2>${XmlUtils.escapeXml(name)}</h2>")
            zip.parseInto(path, reader)
            reader.finish()
            // Names use a 1-based sheet number and a 0-based part number; for example, the third
            // sheet's second part is sheet0003-0001.html.
            SinglePageHelp.splitIntoPages(reader.pages).forEachIndexed { part, html ->
                pages.add(
                    HelpDocument(
                        XmlUtils.format("sheet%04d-%04d.html", index + 1, part),
                        if (part == 0) name else null,
                        html
                    )
                )
            }
        }
        // A missing or blank title falls back to the name supplied by the caller.
        val title = TitleExtractor.extractTitle(zip)?.takeIf { it.isNotBlank() } ?: fallbackTitle
        return SinglePageHelp(title, pages, HtmlUtils.TABLE_STYLE)
    }

    /**
     * Takes the first internal relationship whose type ends with "/" plus the name, for example
     * "/styles", in the map's iteration order.
     */
    private fun findEntryPath(
        relationships: Map<String, ZipPackage.Relationship>,
        name: String,
        fallback: String
    ): String =
        relationships.values.firstOrNull { it.type.endsWith("/$name") && !it.external }?.target
            ?: fallback

    private class WorkbookReader(
        private val relationships: Map<String, ZipPackage.Relationship>
    ) : XmlElementHandler() {
        /** Sheet name + resolved sheet part path, in workbook order. */
        val sheets = mutableListOf<Pair<String, String>>()
        var date1904 = false
            private set

        override fun onElement(name: String, attrs: Map<String, String>) {
            when (name) {
                "sheet" -> {
                    // A sheet whose r:id has no internal relationship is dropped, and a missing
                    // name becomes empty.
                    val path = attrs["r:id"]?.let { relationships[it] }?.takeIf { !it.external }?.target
                    if (path != null) sheets.add((attrs["name"] ?: "") to path)
                }
                "workbookPr" ->
                    date1904 = attrs["date1904"]?.let { it == "1" || it == "true" } ?: false
            }
        }
    }

    /**
     * Stores one string per si element in document order, so a list index matches the number held
     * by type "s" cells. Text is taken only from t elements, which joins rich-text runs, and
     * phonetic elements are ignored.
     */
    private class SharedStringsReader : XmlElementHandler() {
        private val skipTags = setOf("rPh", "phoneticPr")
        override val ignoredNames: Set<String> get() = skipTags
        val strings = mutableListOf<String>()
        private val text = StringBuilder()

        override fun onElement(name: String, attrs: Map<String, String>) {
            if (name == "si") text.setLength(0)
        }

        override fun onText(text: String) {
            if (elementStack.lastOrNull() == "t") this.text.append(text)
        }

        override fun onElementClosed(name: String) {
            if (name == "si") strings.add(text.toString())
        }
    }

    class StylesReader : XmlElementHandler() {
        private val customFormats = HashMap<Int, String>()
        private val cellXfFormatIds = mutableListOf<Int>()

        override fun onElement(name: String, attrs: Map<String, String>) {
            when {
                name == "numFmt" -> {
                    val id = attrs["numFmtId"]?.toIntOrNull()
                    val code = attrs["formatCode"]
                    if (id != null && code != null) customFormats[id] = code
                }
                // Only xf elements inside cellXfs are recorded, and their position is the style
                // index that cells give in "s". An xf without numFmtId records 0 to keep positions
                // aligned.
                name == "xf" && ancestorName() == "cellXfs" ->
                    cellXfFormatIds.add(attrs["numFmtId"]?.toIntOrNull() ?: 0)
            }
        }

        /**
         * A missing or out-of-range style falls back to format id 0. Lookup goes to a custom
         * numFmt first, then the built-in table, then "General".
         */
        fun formatCode(styleId: Int?): String {
            val formatId = styleId?.let { cellXfFormatIds.getOrNull(it) } ?: 0
            return customFormats[formatId]
                ?: NumberFormatter.builtinFormats[formatId]
                ?: "General"
        }
    }

    private class SheetReader(
        private val strings: List<String>,
        private val styles: StylesReader,
        private val date1904: Boolean,
        private val budget: SizeBudget
    ) : XmlElementHandler() {
        /**
         * Formula elements are ignored, so only the cached value in v is read.
         */
        private val skipTags = setOf("rPh", "f")
        override val ignoredNames: Set<String> get() = skipTags
        val pages = mutableListOf<String>()
        private val rows = mutableListOf<List<String>>()
        private var maxColumnCount = 0
        private var rowCount = 0
        private var rowsInCurrentTable = 0
        private var truncated = false
        private val currentRow = mutableListOf<String>()
        private var columnIndex = 0
        private var cellType: String? = null
        private var styleId: Int? = null
        private val text = StringBuilder()

        override fun onElement(name: String, attrs: Map<String, String>) {
            when (name) {
                "row" -> currentRow.clear()
                "c" -> {
                    // The position comes from the cell reference when one is given, otherwise the
                    // next free slot; for example, r="C5" gives index 2.
                    columnIndex = attrs["r"]?.let { columnIndex(it) } ?: currentRow.size
                    cellType = attrs["t"]
                    styleId = attrs["s"]?.toIntOrNull()
                    text.setLength(0)
                }
            }
        }

        override fun onText(text: String) {
            // Inline text counts only inside an is element. A v element carries the raw value,
            // such as a shared-string index or a number.
            when (elementStack.lastOrNull()) {
                "v" -> this.text.append(text)
                "t" -> if (elementStack.contains("is")) this.text.append(text)
            }
        }

        override fun onElementClosed(name: String) {
            when (name) {
                "c" -> if (columnIndex < 256) {
                    // Gaps before the cell are filled with empty strings. Cells at column 256 or
                    // beyond are dropped, and a repeated position overwrites the earlier value.
                    while (currentRow.size < columnIndex) currentRow.add("")
                    val value = convertValue(text.toString())
                    if (currentRow.size == columnIndex) currentRow.add(value)
                    else currentRow[columnIndex] = value
                }
                "row" -> {
                    // Trailing empty cells are trimmed and wholly empty rows are skipped, so they
                    // count toward neither the row limit nor the budget.
                    while (currentRow.lastOrNull()?.isEmpty() == true) currentRow.removeAt(currentRow.size - 1)
                    if (currentRow.isEmpty()) return
                    // The check comes before counting, so rows 1 to 10000 are kept, and the
                    // 10001st non-empty row marks the sheet truncated and aborts the parse.
                    if (rowCount == 10000) {
                        truncated = true
                        throw ElementLimitException()
                    }
                    // The charge approximates the HTML size: each cell costs its length plus 9 for
                    // its td tags, and each row adds 9 for tr. For example, cells "ab" and "c"
                    // cost 11 + 10 + 9 = 30.
                    rowCount++
                    budget.consume(currentRow.sumOf { it.length + 9 } + 9)
                    rows.add(currentRow.toList())
                    maxColumnCount = maxOf(maxColumnCount, currentRow.size)
                    // Every 500 rows the buffered rows become a separate table string, which keeps
                    // pages bounded.
                    rowsInCurrentTable++
                    if (rowsInCurrentTable == 500) flushTable()
                }
            }
        }

        private fun flushTable() {
            if (rowsInCurrentTable > 0) {
                // Rows are padded with maxColumnCount as it stands at flush time, so earlier
                // tables can be narrower than later ones.
                pages.add(rows.joinToString("", "<table>", "</table>") { renderRow(it) })
            }
            rows.clear()
            rowsInCurrentTable = 0
        }

        /**
         * Must run after parsing: it emits rows left after the last 500-row flush and, if the row
         * limit was hit, the notice.
         */
        fun finish() {
            flushTable()
            if (truncated) {
                pages.add(
                    "<p>${XmlUtils.escapeXml(Localizer.localize("Only the first %1\$@ rows are shown.", "10000"))}</p>"
                )
            }
        }

        /**
         * Reads the leading letters as base 26 with A=1; for example, "AB12" gives 28, which is
         * index 27. Growth stops past 20000, and a reference without letters gives 0.
         */
        private fun columnIndex(reference: String): Int {
            var value = 0
            for (c in reference) {
                if (c !in 'A'..'Z' && c !in 'a'..'z') break
                value = value * 26 + (c.uppercaseChar() - 'A' + 1)
                if (value > 20000) break
            }
            return (value - 1).coerceAtLeast(0)
        }

        /**
         * An unparsable or out-of-range shared-string index yields an empty cell. Untyped and
         * numeric values are formatted using the cell style's format code.
         */
        private fun convertValue(raw: String): String = when (cellType) {
            "s" -> strings.getOrNull(raw.trim().toIntOrNull() ?: -1) ?: ""
            "inlineStr", "str", "e" -> raw
            "b" -> if (raw.trim() == "1") "TRUE" else "FALSE"
            else -> if (raw.isEmpty()) "" else NumberFormatter.formatValue(
                raw,
                styles.formatCode(styleId),
                date1904
            )
        }

        /**
         * Missing cells at the end are filled with empty td elements up to the widest row seen so
         * far.
         */
        private fun renderRow(row: List<String>): String = row.joinToString(
            "",
            "<tr>",
            "" + "<td></td>".repeat(maxColumnCount - row.size) + "</tr>"
        ) { renderCell(it) }

        private fun renderCell(text: String): String =
            "<td>${XmlUtils.escapeXml(text)}</td>"
    }
}
