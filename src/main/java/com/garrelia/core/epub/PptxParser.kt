/*
 * Converts a PPTX archive into a paged help book made of HTML sections. The presentation part
 * supplies slide relationship ids and the slide width, and those ids resolve to slide paths; if
 * none resolve, numbered slide parts are probed instead. Each slide is streamed through
 * SlideContentParser, which builds HTML fragments into textLines: headings, formatted paragraphs,
 * tables and images. Every slide charges one shared SizeBudget. Pictures without their own width
 * ask LayoutResolver, which caches layout and master lookups across slides. Each slide's lines are
 * split into pages that become HelpDocument sections.
 */
package com.garrelia.core.epub

import com.garrelia.core.localization.Localizer
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Parses a PPTX presentation into HTML sections: slide order, slide titles, text,
 * tables and pictures. Each slide yields one or more sections.
 */
internal object PptxParser {
    /**
     * Builds the probed part names slide1.xml, slide2.xml and so on; they are used only when no
     * sldId resolves.
     */
    private fun slidePath(index: Int) = "ppt/slides/slide$index.xml"

    fun parse(
        archive: ZipPackage,
        fallbackTitle: String,
        ): Book {
        // Precondition: if the presentation part is absent, a ReaderException is thrown and no
        // other part is read.
        val presentationPath = archive.findOfficeDocument("ppt/presentation.xml")
        if (!archive.hasPart(presentationPath)) {
            throw BookOpener.ReaderException("The file is not a PowerPoint presentation.")
        }
        // Keyed by relationship id; the r:id values collected from sldId elements are looked up
        // here.
        val presentationRelationships = archive.readRelationships(presentationPath)
        val presentationReader = PresentationReader()
        archive.parseInto(presentationPath, presentationReader)

        // Slide order follows sldId order, and ids with no relationship or an external target are
        // dropped. If none remain, numbered parts are probed from slide1.xml up to the first
        // missing part, at most 5000. For example, if slide1 to slide3 exist but slide4 does not,
        // three slides are read.
        val orderedSlides =
            presentationReader.slideIds
                .mapNotNull { id ->
                    val rel = presentationRelationships[id]
                    if (rel == null || rel.external) null else rel.target
                }.ifEmpty {
                    generateSequence(1, Int::inc)
                        .take(5_000)
                        .map(::slidePath)
                        .takeWhile(archive::hasPart)
                        .toList()
                }

        // One budget is shared by all slides, so the limit applies to the whole book rather than
        // to each slide.
        val budget = SizeBudget()
        // Shared across slides so its caches are reused when several slides use the same layout.
        val layouts = LayoutResolver(archive)
        val sections = ArrayList<HelpDocument>()
        for ((index, path) in orderedSlides.withIndex()) {
            // Stop once the output budget or the archive's limit is used up
            if (budget.isExhausted || archive.isLimitExceeded) break
            // The slide's own relationships resolve image embed ids and locate its layout.
            val rels = archive.readRelationships(path)
            // Picture widths become percentages of the presentation's slide width, or of the
            // constant when sldSz is missing or not positive.
            val handler =
                SlideContentParser(
                    relationships = rels,
                    budget = budget,
                    defaultSlideWidth = presentationReader.slideWidth ?: 9_144_000L,
                    layoutLookup = layouts.positionResolver(rels),
                )
            archive.parseInto(path, handler)
            // The slide title is the first non-empty title placeholder text; otherwise it is a
            // localized label using the 1-based slide number.
            val title = handler.title ?: Localizer.localize("Slide %1\$@", index + 1)
            // An empty slide still yields one empty section. Paths are 1-based by slide and
            // 0-based by page: the second page of slide 3 is slide0003-01.html. Only page 0
            // carries the title.
            SinglePageHelp.splitIntoPages(handler.textLines).ifEmpty { listOf("") }
                .forEachIndexed { part, content ->
                    sections +=
                        HelpDocument(
                            path = XmlUtils.format("slide%04d-%02d.html", index + 1, part),
                            title = title.takeIf { part == 0 },
                            content = content,
                        )
                }
        }
        // A blank archive title is treated as missing.
        val title =
            TitleExtractor
                .extractTitle(archive)
                ?.takeIf(String::isNotBlank)
                ?: fallbackTitle
        // The lambda lets the book open archive parts by path, such as image targets emitted as
        // src values.
        return SinglePageHelp(
            title,
            sections,
            HtmlUtils.TABLE_STYLE,
            { path -> archive.openPart(path) },
        )
    }

    /** Inline width style as a percentage of the slide width, clamped to 1..100. */
    fun widthStyle(
        width: Double,
        slideWidth: Long,
    ): String? {
        // Yields null for NaN, infinite or non-positive widths and for a non-positive slide width,
        // so callers emit no style.
        if (!width.isFinite() || width <= 0.0 || slideWidth <= 0L) return null
        // For example, 3000 over 8000 gives 37.5. Very small shapes clamp to 1, and shapes wider
        // than the slide clamp to 100.
        val percent = (width * 100 / slideWidth).coerceIn(1.0, 100.0)
        // Rounded HALF_UP to two places with trailing zeros stripped: 50.00 prints as "50" and
        // 37.5 as "37.5". toPlainString avoids exponent notation.
        return " style=\"width: " +
            BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() +
            "%\""
    }

    /**
     * Resolve a shape's width from the slide layout (and its master as fallback).
     * Used for pictures that carry no explicit xfrm width of their own.
     */
    private class LayoutResolver(
        private val archive: ZipPackage,
    ) {
        /**
         * Per layout or master path, holds each placeholder with its explicit width, or null when
         * it has none.
         */
        private val placeholderCache = HashMap<String, List<Pair<Placeholder, Long?>>>()
        /**
         * Maps each layout path to the target of its slideMaster relationship.
         */
        private val masterCache = HashMap<String, String?>()

        /**
         * Each part is parsed on first request and then served from the cache.
         */
        private fun placeholdersOf(layoutPath: String): List<Pair<Placeholder, Long?>> =
            placeholderCache.getOrPut(layoutPath) {
                val reader = ShapesParser()
                archive.parseInto(layoutPath, reader)
                reader.shapes
            }

        /**
         * Matches on the last segment of the relationship type. The first non-external match in
         * the map's iteration order wins.
         */
        private fun findRelTarget(
            rels: Map<String, ZipPackage.Relationship>,
            relType: String,
        ): String? =
            rels.values
                .firstOrNull { it.type.substringAfterLast('/') == relType && !it.external }
                ?.target

        /**
         * Returns a lookup bound to this slide's layout. A slide with no layout relationship gets
         * a lookup that always returns null.
         */
        fun positionResolver(slideRelationships: Map<String, ZipPackage.Relationship>): (Placeholder) -> Long? {
            val layoutPath = findRelTarget(slideRelationships, "slideLayout") ?: return { null }
            return { placeholder -> resolvePosition(layoutPath, placeholder) }
        }

        private fun resolvePosition(
            layoutPath: String,
            wanted: Placeholder,
        ): Long? {
            // Layout placeholders are matched by idx; if none matches, there is no width. An
            // explicit layout width wins.
            val entry = placeholdersOf(layoutPath).firstOrNull { (ph, _) -> ph.index == wanted.index } ?: return null
            entry.second?.let { return it }
            // Otherwise the master is consulted.
            val masterPath =
                masterCache.getOrPut(layoutPath) {
                    val layoutRels = archive.readRelationships(layoutPath)
                    findRelTarget(layoutRels, "slideMaster")
                } ?: return null
            // The master is matched by normalized type rather than by index. For example, a layout
            // ctrTitle placeholder without a width takes the width of the master shape typed
            // title.
            return placeholdersOf(masterPath).firstOrNull { (ph, _) -> ph.type == entry.first.normalizedType() }?.second
        }
    }

    /** Ratio of a group's extent width to its child extent width, applied to pictures nested in it. */
    private class GroupInfo {
        /**
         * Set from the group's xfrm ext cx.
         */
        var extentWidth = 0L
        /**
         * Set from the group's xfrm chExt cx. For example, ext 2000 over chExt 4000 gives a scale
         * of 0.5; if either is zero, the scale is 1.0.
         */
        var childWidth = 0L
        val scale
            get() = if (extentWidth > 0 && childWidth > 0) extentWidth.toDouble() / childWidth else 1.0
    }

    private class Placeholder(
        val index: String,
        val type: String,
    ) {
        /**
         * title and ctrTitle collapse to title, the four listed types keep their own value, and
         * every other type maps to body.
         */
        fun normalizedType(): String =
            when (type) {
                "title", "ctrTitle" -> "title"
                "dt", "ftr", "sldNum", "hdr" -> type
                else -> "body"
            }

        companion object {
            /**
             * Missing attributes default to index "0" and type "body".
             */
            fun from(attributes: Map<String, String>) =
                Placeholder(
                    index = attributes["idx"] ?: "0",
                    type = attributes["type"] ?: "body",
                )
        }
    }

    /**
     * Collects placeholder shapes that sit directly under spTree, each paired with its own xfrm
     * width.
     */
    private class ShapesParser : XmlElementHandler() {
        val shapes = ArrayList<Pair<Placeholder, Long?>>()
        private var placeholder: Placeholder? = null
        private var width: Long? = null

        override fun onElement(
            name: String,
            attributes: Map<String, String>,
        ) {
            when (name) {
                "sp", "pic" -> {
                    // State resets only for top-level shapes, so elements of nested shapes cannot
                    // start a new entry.
                    if (ancestorName() == "spTree") {
                        placeholder = null
                        width = null
                    }
                }
                "ph" -> {
                    // Counts only a ph four levels below spTree, which is the sp/nvSpPr/nvPr/ph
                    // path of a top-level shape.
                    if (ancestorName(4) == "spTree") placeholder = Placeholder.from(attributes)
                }
                "ext" -> {
                    if (ancestorName() == "xfrm" &&
                        ancestorName(2) == "spPr" &&
                        ancestorName(4) == "spTree"
                    ) {
                        // Only the shape's own spPr/xfrm/ext counts. A missing, unparsable or
                        // non-positive cx leaves the width null.
                        width = attributes["cx"]?.toLongOrNull()?.takeIf { it > 0 }
                    }
                }
                else -> Unit
            }
        }

        override fun onElementClosed(name: String) {
            if ((name == "sp" || name == "pic") && ancestorName() == "spTree") {
                // Shapes without a placeholder are not recorded, and a recorded width may be null.
                placeholder?.let { ph -> shapes += ph to width }
                placeholder = null
            }
        }
    }

    private class PresentationReader : XmlElementHandler() {
        val slideIds = ArrayList<String>()
        var slideWidth: Long? = null
            private set

        override fun onElement(
            name: String,
            attributes: Map<String, String>,
        ) {
            when (name) {
                "sldId" -> if (slideIds.size < 5_000) attributes["r:id"]?.let(slideIds::add)
                "sldSz" -> slideWidth = attributes["cx"]?.toLongOrNull()?.takeIf { it > 0 }
            }
        }
    }

    /**
     * Streams one slide's XML and turns its shapes, tables and pictures into HTML lines in
     * document order.
     */
    private class SlideContentParser(
        private val relationships: Map<String, ZipPackage.Relationship>,
        private val budget: SizeBudget,
        private val defaultSlideWidth: Long,
        private val layoutLookup: (Placeholder) -> Long?,
    ) : XmlElementHandler() {
        val textLines = ArrayList<String>()
        var title: String? = null
            private set
        /**
         * Stack of open sp elements; text and paragraphs always go to the innermost one.
         */
        private val shapes = ArrayList<ShapeText>()
        /**
         * HTML of the paragraph currently being built from runs and breaks.
         */
        private val paragraph = StringBuilder()
        private var currentRun: StringBuilder? = null
        private var bold = false
        private var italic = false
        private var underline = false
        /**
         * The descr of the most recent cNvPr, used as alt text. It precedes the blip in the same
         * shape.
         */
        private var currentDescription = ""
        private var table: StringBuilder? = null
        private var cell: StringBuilder? = null
        private var picture: PictureInfo? = null
        /**
         * Stack of open grpSp elements, whose scales multiply into nested picture widths.
         */
        private val groups = ArrayList<GroupInfo>()

        private class ShapeText {
            var isTitle = false
            val paragraphs = ArrayList<String>()
            val text = StringBuilder()
        }

        private class PictureInfo {
            var target: String? = null
            var description = ""
            var width = 0.0
            var placeholder: Placeholder? = null
        }

        /**
         * Charges the budget by the string length before storing the line.
         */
        private fun emit(value: String) {
            budget.consume(value.length)
            textLines += value
        }

        private fun isSupportedImage(path: String): Boolean {
            val extension = path.substringAfterLast('.').lowercase()
            // EMF and WMF are excluded case-insensitively. A path without a dot passes, because
            // the whole path becomes the "extension".
            return extension !in setOf("emf", "wmf")
        }

        override fun onElement(
            name: String,
            attributes: Map<String, String>,
        ) {
            when (name) {
                "ph" ->
                    if (ancestorName(3) == "pic") {
                        picture?.placeholder = Placeholder.from(attributes)
                    } else if (attributes["type"] == "title" || attributes["type"] == "ctrTitle") {
                        shapes.lastOrNull()?.isTitle = true
                    }
                "blip" -> {
                    val id = attributes["r:embed"]
                    val target =
                        id
                            ?.let(relationships::get)
                            ?.takeIf { !it.external }
                            ?.target
                            ?.takeIf(::isSupportedImage)
                    // Inside a pic, the image is held until the pic closes so its width can be
                    // added. Outside one, it is emitted at once without a style.
                    if (target != null) {
                        val pending = picture
                        if (pending != null && "pic" in elementStack) {
                            pending.target = target
                            pending.description = currentDescription
                        } else {
                            emit("<p><img src=\"${HtmlUtils.escapeAttribute(target)}\" alt=\"${HtmlUtils.escapeAttribute(currentDescription)}\"/></p>")
                        }
                    }
                }
                "cNvPr" -> currentDescription = attributes["descr"].orEmpty()
                "pic" -> picture = PictureInfo()
                "grpSp" -> groups += GroupInfo()
                "ext", "chExt" ->
                    if (ancestorName() == "xfrm") {
                        // A missing or unparsable cx counts as 0.
                        val width = attributes["cx"]?.toLongOrNull() ?: 0L
                        val parent = ancestorName(2)
                        val grand = ancestorName(3)
                        when {
                            parent == "grpSpPr" && groups.isNotEmpty() -> {
                                // A group's own xfrm sets its extent or child width, depending on
                                // which element this is.
                                if (name == "ext") groups.last().extentWidth = width else groups.last().childWidth = width
                            }
                            // The picture width is scaled by every open group. For example, a cx
                            // of 1000 inside groups with scales 0.5 and 2.0 stays 1000.
                            name == "ext" && parent == "spPr" && grand == "pic" ->
                                picture?.let { pending ->
                                    pending.width = width.toDouble() * groups.fold(1.0) { scale, group -> scale * group.scale }
                                }
                        }
                    }
                "tbl" -> table = StringBuilder("<table>")
                "tr" -> table?.append("<tr>")
                "tc" -> {
                    // Merged continuation cells get no td, and the null cell makes their
                    // paragraphs be dropped.
                    val merged =
                        attributes["hMerge"]?.let(HtmlUtils::isEnabled) == true ||
                            attributes["vMerge"]?.let(HtmlUtils::isEnabled) == true
                    cell = if (merged) null else StringBuilder()
                    val span =
                        listOfNotNull(
                            attributes["gridSpan"]?.let { " colspan=\"${HtmlUtils.escapeAttribute(it)}\"" },
                            attributes["rowSpan"]?.let { " rowspan=\"${HtmlUtils.escapeAttribute(it)}\"" },
                        ).joinToString("")
                    if (!merged) {
                        table?.append("<td$span>")
                    }
                }
                "p" -> {
                    // The space keeps words from separate paragraphs apart in the plain text used
                    // for the title.
                    paragraph.clear()
                    shapes.lastOrNull()?.text?.append(' ')
                }
                "sp" -> shapes += ShapeText()
                "r", "fld" -> {
                    // Formatting resets for each run; rPr is honoured only while a run is open.
                    currentRun = StringBuilder()
                    bold = false
                    italic = false
                    underline = false
                }
                "rPr" ->
                    if (currentRun != null) {
                        bold = attributes["b"]?.let(HtmlUtils::isEnabled) == true
                        italic = attributes["i"]?.let(HtmlUtils::isEnabled) == true
                        // Any u value other than "none" counts as underlined.
                        underline = attributes["u"]?.let { it != "none" } == true
                    }
                "br" -> {
                    paragraph.append("<br/>")
                    shapes.lastOrNull()?.text?.append(' ')
                }
                else -> Unit
            }
        }

        override fun onText(value: String) {
            // Only text directly inside t is used. It is escaped for the HTML and kept raw for the
            // title text.
            if (elementStack.lastOrNull() == "t") {
                currentRun?.append(XmlUtils.escapeXml(value))
                shapes.lastOrNull()?.text?.append(value)
            }
        }

        override fun onElementClosed(name: String) {
            when (name) {
                "r", "fld" -> {
                    val raw = currentRun?.toString()
                    if (raw != null) {
                        var text = raw
                        // Wrapping order puts bold outermost: a bold italic underlined run becomes
                        // <strong><em><u>x</u></em></strong>.
                        if (underline) text = "<u>$text</u>"
                        if (italic) text = "<em>$text</em>"
                        if (bold) text = "<strong>$text</strong>"
                        paragraph.append(text)
                        currentRun = null
                    }
                }
                "p" -> {
                    val value = paragraph.toString()
                    paragraph.clear()
                    // Blank paragraphs are dropped. Inside a table they go to the current cell,
                    // separated by <br/>; otherwise they go to the innermost shape.
                    if (value.isBlank()) return
                    val currentCell = cell
                    if (table != null) {
                        if (currentCell != null) {
                            if (currentCell.isNotEmpty()) currentCell.append("<br/>")
                            currentCell.append(value)
                        }
                    } else {
                        shapes.lastOrNull()?.paragraphs?.add(value)
                    }
                }
                "sp" -> {
                    // A shape without paragraphs emits nothing. Only the first title shape sets
                    // the slide title from its whitespace-collapsed plain text, but every title
                    // shape emits an h2.
                    val completed = shapes.removeLastOrNull() ?: return
                    if (completed.paragraphs.isEmpty()) return
                    if (completed.isTitle) {
                        if (title == null) {
                            title = XmlUtils.collapseWhitespace(completed.text.toString()).takeIf(String::isNotEmpty)
                        }
                        emit("<h2>${completed.paragraphs.joinToString("<br/>")}</h2>")
                    } else {
                        completed.paragraphs.forEach { emit("<p>$it</p>") }
                    }
                }
                "tc" -> {
                    cell?.let { content ->
                        table?.append(content)?.append("</td>")
                    }
                    cell = null
                }
                "tr" -> table?.append("</tr>")
                "tbl" -> {
                    // The whole table is emitted as one line, so a page split cannot cut through
                    // it.
                    val content = table
                    if (content != null) {
                        emit(content.append("</table>").toString())
                        table = null
                    }
                }
                "pic" ->
                    picture?.also { pending ->
                        pending.target?.let { image ->
                            // fall back to the layout's placeholder size when the shape has no explicit xfrm width
                            val picWidth =
                                pending.width.takeIf { it > 0.0 }
                                    ?: pending.placeholder?.let(layoutLookup)?.toDouble()
                                    ?: 0.0
                            // Width comes from the shape's own xfrm, then from the layout or
                            // master placeholder; if neither is known, 0 yields no style.
                            val styleAttr = PptxParser.widthStyle(picWidth, defaultSlideWidth).orEmpty()
                            emit(
                                "<p><img src=\"${HtmlUtils.escapeAttribute(image)}\" " +
                                    "alt=\"${HtmlUtils.escapeAttribute(pending.description)}\"$styleAttr/></p>",
                            )
                        }
                    }.also { picture = null }
                "grpSp" -> if (groups.isNotEmpty()) groups.removeAt(groups.size - 1)
                else -> Unit
            }
        }
    }
}
