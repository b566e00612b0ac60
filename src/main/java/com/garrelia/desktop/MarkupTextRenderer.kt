/*
 * Turns a TextBox into Compose text and drawing: it builds a styled AnnotatedString from the box's
 * lines and pieces, measures it, and paints it with list markers, vertical columns and the box
 * outline. buildLayout is the core step. It copies each line into a builder, storing an empty line
 * as a zero-width space, and records where each line starts. It then layers span, word-spacing and
 * paragraph styles onto that text through the same per-line offset tables. measureLayout,
 * drawParagraph, drawListMarkers, hitTestCheckbox and TextSizer each rebuild and measure their own
 * layout rather than sharing one, so they line up only through the scale, width and flushLeft
 * values they pass. drawBox turns ShapeLayout's shape commands into a Path via toPath before
 * filling and stroking it.
 */
package com.garrelia.desktop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garrelia.core.markup.TextAlignment
import com.garrelia.core.markup.Baseline
import com.garrelia.core.markup.BoxShape
import com.garrelia.core.markup.ColorMath
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.LineStyle as LineStyle2
import com.garrelia.core.markup.ListStyle
import com.garrelia.core.markup.Segment
import com.garrelia.core.markup.ShapeLayout
import com.garrelia.core.markup.TextBox
import com.garrelia.core.markup.VerticalAlignment
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders box text with Compose: builds the styled [AnnotatedString] for a [TextBox],
 * paints list markers, vertical columns and the box outline, and hit-tests checkboxes.
 */
object MarkupTextRenderer {
    /**
     * A null parse result falls back to a fixed default value.
     */
    private fun parseColor(hex: String): Color {
        val argb = ColorMath.parseHexColor(hex) ?: 0xFF1C1C1E
        // ORing in 0xFF000000 overwrites any parsed alpha, so the result is always opaque; callers
        // that want transparency apply it afterwards with copy(alpha = ...).
        return Color((argb or 0xFF000000).toInt())
    }

    // ------------------------------------------------------------------
    // Text construction: builds one AnnotatedString per TextBox, and a
    // line-start offset table for the marker layout pass.
    // ------------------------------------------------------------------

    // Converts a pixel size into sp, never below 0.1sp.
    private fun dpToSp(dp: Double, density: Density): TextUnit =
        (dp / density.density / density.fontScale).toFloat().coerceAtLeast(0.1f).sp

    /**
     * Build the annotated string for [box]: per-line text + inline segment styles + per-line
     * paragraph alignment, indentation, and line height.
     */
    fun buildAnnotatedString(
        box: TextBox,
        scale: Double,
        density: Density,
        fontFamilyOf: (NoteStyle) -> FontFamily,
        flushLeft: Boolean = false,
        embedParagraphs: Boolean = true,
    ): AnnotatedString = buildLayout(box, scale, density, fontFamilyOf, flushLeft, embedParagraphs).text

    /** Like [buildAnnotatedString], but also returns the offset mapping between the box text and the built string. */
    fun buildLayout(
        box: TextBox,
        scale: Double,
        density: Density,
        fontFamilyOf: (NoteStyle) -> FontFamily,
        flushLeft: Boolean = false,
        embedParagraphs: Boolean = true,
    ): SpanOffsetMapping {
        // The ranges are inclusive, so an empty line has last = first - 1.
        val lineRanges = box.lineRanges()
        val lineStarts = IntArray(lineRanges.size)
        // Each line's length in box text: 4..8 gives 5, and an empty range such as 9..8 gives 0.
        val lineLengths = IntArray(lineRanges.size) { i -> lineRanges[i].last + 1 - lineRanges[i].first }
        // The box-text offset where each line begins. Together with lineStarts and lineLengths it
        // forms the table that mapOffset reads.
        val lineOriginFirst = IntArray(lineRanges.size) { i -> lineRanges[i].first }
        // The box font size in pixels, which sizes empty lines and is the unit for paragraph
        // indents.
        val lineHeightPx = (box.fontSize * scale)
        val builder = AnnotatedString.Builder()

        for (i in lineRanges.indices) {
            val r = lineRanges[i]
            // This is recorded before appending, so it is the built-string offset of the line's
            // first character.
            lineStarts[i] = builder.length
            val raw = box.text.substring(r.first, r.last + 1)
            // Without embedded paragraphs, lines are split by an explicit "\n" between them (never
            // before the first), and lineStarts is moved past it. With embedded paragraphs no
            // separator is appended, and the line breaks come from the per-line ParagraphStyle
            // ranges added at the end.
            val sep = if (embedParagraphs || i <= 0) raw else {
                builder.append("\n"); lineStarts[i] = builder.length; raw
            }
            // Each line takes at least one character in the built string, so an empty line still
            // has a position to style and lay out. lineLengths keeps 0 for such lines, and
            // lineStartOffset counts the same max(length, 1).
            builder.append(sep.ifEmpty { "\u200B" }) // zero-width-space keep for empty lines
        }
        // Piece offsets are in box-text coordinates and must be mapped through the line tables
        // before styling.
        for (p in ShapeLayout.pieces(box)) {
            val s0 = mapOffset(lineOriginFirst, lineStarts, lineLengths, p.start)
            val s1 = mapOffset(lineOriginFirst, lineStarts, lineLengths, p.end)
            // When a non-empty piece collapses to zero width after mapping, it is widened by one
            // character. A piece that starts on '\n' is left empty instead, so the check below
            // skips it.
            val e = when {
                p.end <= p.start -> s1
                s1 == s0 -> {
                    val ch = box.text.getOrNull(p.start)
                    if (ch == '\n') s1 else s1 + 1
                }
                else -> s1
            }
            // Empty or inverted ranges are skipped, because addStyle needs end greater than start
            // to have any effect.
            if (e <= s0) continue
            val ss = p.override
            // The whole-box toggles (bold, italic, underline, strikethrough, highlight) show under the runs'.
            val ws = p.style
            // Segment fields override the box style.
            val resolved = box.style.copy(
                sizePercent = ss.sizePercent ?: box.style.sizePercent,
                writing = ss.writing ?: box.style.writing,
                font = ss.font ?: box.style.font,
            )
            // Font size relative to the gray base style.
            val effSize = 22.0 * resolved.sizeScale / NoteStyle(NoteColor.gray).sizeScale * scale
            // A superscript or subscript run is set at 62% of the computed size; for example, 44px
            // becomes 27.28px.
            val baseline = ss.baseline ?: Baseline.normal
            val effPt0 = if (baseline != Baseline.normal) effSize * 0.62 else effSize
            // For a bold run this gives 1 when boldness is 0 or more, and 1 + boldness when it is
            // negative; for example, -0.3 gives 0.7. A non-bold run uses the box boldness
            // unchanged.
            val effBoldness = if (ws.bold == true) min(1 + min(box.boldness, 0.0), 1.0) else box.boldness
            // A bold run at full boldness gets FontWeight.Bold. Any other non-zero boldness maps
            // linearly to 400 + 300 × boldness, clamped to 100..900: 0.7 gives 610 and -0.3 gives
            // 310. Zero leaves the weight unset, so the family's default applies.
            val weight: FontWeight? = when {
                ws.bold == true && abs(effBoldness - 1) < 0.01 -> FontWeight.Bold
                abs(effBoldness) >= 0.01 ->
                    FontWeight((400 + effBoldness * 300).roundToInt().coerceIn(100, 900))
                else -> null
            }
            // Checked segments are dimmed and struck through.
            var color = parseColor(ss.color ?: box.fontColor)
            // Dimming uses copy, so it replaces the opaque alpha that parseColor forced.
            if (p.paragraph.checked) color = color.copy(alpha = 0.5f)
            // Only an explicit true turns italic on; null and false both leave it off.
            val italic = ws.italic == true
            // A checked paragraph gets LineThrough even when strikethrough is off. combine is used
            // only when at least one decoration applies.
            val decorations = listOfNotNull(
                if (ws.underline == true) TextDecoration.Underline else null,
                if (ws.strikethrough == true || p.paragraph.checked) TextDecoration.LineThrough else null,
            )
            // The start is recomputed with mapOffset, which gives the same value as s0, and the
            // end is the adjusted e.
            builder.addStyle(
                SpanStyle(
                    color = color,
                    fontSize = dpToSp(effPt0, density),
                    fontWeight = weight,
                    fontStyle = if (italic) FontStyle.Italic else null,
                    fontFamily = fontFamilyOf(resolved),
                    letterSpacing = if (box.letterSpacing > 0) box.letterSpacing.em else TextUnit.Unspecified,
                    baselineShift = when (baseline) {
                        // BaselineShift is a fraction of the font size: superscript rises a full
                        // em and subscript drops 0.36 em.
                        Baseline.normal -> null; Baseline.superscript -> BaselineShift(1.0f); Baseline.subscript -> BaselineShift(-0.36f)
                    },
                    background = ws.highlight?.takeIf { it.isNotEmpty() }?.let { parseColor(it).copy(alpha = 0.45f) } ?: Color.Unspecified,
                    textDecoration = decorations.takeIf { it.isNotEmpty() }?.let { TextDecoration.combine(it) },
                ),
                mapOffset(lineOriginFirst, lineStarts, lineLengths, p.start),
                e,
            )
        }
        // isEmpty is true for the inverted range of a blank line, whose only built character is
        // the zero-width space.
        for (i in lineRanges.indices) {
            // The style covers that single placeholder character, so the blank line is sized by
            // the box font rather than by any piece styles.
            if (!lineRanges[i].isEmpty()) continue
            // Empty lines keep the box's line height and font.
            builder.addStyle(
                SpanStyle(fontSize = dpToSp(lineHeightPx, density), fontFamily = fontFamilyOf(box.style)),
                lineStarts[i],
                lineStarts[i] + 1,
            )
        }
        // Word spacing is realized as extra letterSpacing on every space.
        if (box.wordSpacing > 0) {
            // This scans the box text, not the built string, so every space is mapped through the
            // line tables.
            for (i in box.text.indices) {
                val c = box.text[i]
                // Both the ASCII space and the ideographic space count as word breaks.
                if (c == ' ' || c == '\u3000') {
                    val at = mapOffset(lineOriginFirst, lineStarts, lineLengths, i)
                    // These one-character spans are added after the piece styles, so they override
                    // the piece letterSpacing on spaces. The two values add up: letterSpacing 0.05
                    // with wordSpacing 0.2 gives 0.25em on each space.
                    builder.addStyle(SpanStyle(letterSpacing = (box.wordSpacing + box.letterSpacing).em), at, at + 1)
                }
            }
        }
        // Per-line paragraph style: the paragraph's own alignment overrides the box alignment.
        if (embedParagraphs) {
            // This only runs with embedded paragraphs. In the other mode the "\n" separators
            // already split the lines, and no alignment or indent is applied.
            for (i in lineRanges.indices) {
                val para = box.paragraph(i)
                // flushLeft forces Start for every line, ignoring both the paragraph and box
                // alignment.
                val align = when (if (flushLeft) TextAlignment.leading else para.alignment ?: box.alignment) {
                    TextAlignment.leading -> TextAlign.Start
                    TextAlignment.center -> TextAlign.Center
                    TextAlignment.trailing -> TextAlign.End
                    TextAlignment.justified -> TextAlign.Justify
                }
                // The indent is counted in line heights, and the same value is used for the first
                // and following lines, so the whole paragraph shifts. For example, an indent of 2
                // with a 20px line height gives 40px.
                val indentSize = dpToSp(ShapeLayout.paragraphIndent(para) * lineHeightPx, density)
                val indent = TextIndent(firstLine = indentSize, restLine = indentSize)
                // Each range ends where the next line begins and the last one ends at the
                // builder's length. The ranges therefore abut without overlapping, and every line
                // becomes its own paragraph.
                val end = if (i + 1 < lineStarts.size) lineStarts[i + 1] else builder.length
                // The phonetic value is scaled by 1.17 to give the line height in em; for example,
                // 1.5 gives 1.755em. Boxes without that value keep the default line height.
                val lineMult = box.phonetic?.let { (it * 1.17).em } ?: TextUnit.Unspecified
                // Centering with no trim spreads the extra line height evenly above and below the
                // glyphs on every line, including the first and last.
                val unpadded = if (box.phonetic != null) LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None) else null
                builder.addStyle(
                    ParagraphStyle(
                        textAlign = align,
                        textIndent = indent,
                        lineHeight = lineMult,
                        lineHeightStyle = unpadded,
                    ),
                    lineStarts[i],
                    end,
                )
            }
        }
        // The mapping keeps the same three tables that were used while building, so later offset
        // conversions agree with the styled ranges.
        return SpanOffsetMapping(
            text = builder.toAnnotatedString(),
            starts = lineStarts,
            lengths = lineLengths,
            firsts = lineOriginFirst,
        )
    }

    /**
     * Maps offsets between the box text and the built annotated string, line by line.
     */
    class SpanOffsetMapping(
        val text: AnnotatedString,
        private val starts: IntArray,
        private val lengths: IntArray,
        private val firsts: IntArray,
    ) : OffsetMapping {

        /** Which line contains the given original offset. */
        private fun segmentIndexOf(offset: Int): Int {
            var k = 0
            while (k + 1 < firsts.size && firsts[k + 1] <= offset) k++
            return k
        }

        override fun originalToTransformed(offset: Int): Int {
            val s = segmentIndexOf(offset)
            // The offset inside the line is clamped to the line length, so a position past the
            // line's end lands on that end. Example: with firsts [0,6], starts [0,5] and lengths
            // [5,3], original 5 (the break) maps to 5, and original 7 maps to 5 + 1 = 6.
            return starts[s] + (offset - firsts[s]).coerceIn(0, lengths[s])
        }

        override fun transformedToOriginal(offset: Int): Int {
            // This is the reverse scan over built-string starts. Because an empty line's length is
            // 0, its zero-width space maps back to the line's first offset.
            var k = 0
            while (k + 1 < starts.size && starts[k + 1] <= offset) k++
            return firsts[k] + (offset - starts[k]).coerceIn(0, lengths[k])
        }

        /** The annotated-string offset where line [index] starts, or the text length if out of range. */
        fun startOf(index: Int): Int = if (index in starts.indices) starts[index] else text.length
    }

    /** Measures [box]'s annotated string at a fixed width of [widthPx] (at least 1). */
    fun measureLayout(
        measurer: TextMeasurer,
        box: TextBox,
        scale: Double,
        widthPx: Int,
        density: Density,
        fontFamilyOf: (NoteStyle) -> FontFamily,
        flushLeft: Boolean = false,
    ): TextLayoutResult = measurer.measure(
        text = buildAnnotatedString(box, scale, density, fontFamilyOf, flushLeft),
        style = TextStyle(fontSize = dpToSp(box.fontSize * scale, density)),
        constraints = Constraints.fixedWidth(widthPx.coerceAtLeast(1)),
    )

    // Adapter handing Compose measurements to the shared ShapeLayout passes.
    private class TextSizer(
        private val density: Density,
        private val fontFamilyOf: (NoteStyle) -> FontFamily,
        private val measurer: TextMeasurer,
    ) : ShapeLayout.BoxTextMeasurer {
        // Widest line, including its paragraph indent.
        override fun measureLine(box: TextBox, scale: Double): Double {
            // Lines are built with flushLeft and without paragraph styles, so they are split by
            // "\n" and no alignment shifts their widths.
            val layout = buildLayout(box, scale, density, fontFamilyOf, true, embedParagraphs = false)
            // Each line is measured on its own, without wrapping. The slice takes at least one
            // character so an empty line still measures its placeholder, and it is capped at the
            // text end. The paragraph indent, in font-size units, is added in pixels. For example,
            // a 120px line with indent 1 at font size 20 and scale 1 gives 140. A box with no
            // lines gives 0.
            return box.lineRanges().withIndex().maxOfOrNull { (i, r) ->
                val s = layout.startOf(i)
                measurer.measure(
                    layout.text.subSequence(s, (s + max(r.last + 1 - r.first, 1)).coerceAtMost(layout.text.length)),
                    TextStyle(fontSize = dpToSp(box.fontSize * scale, density)),
                    softWrap = false,
                ).size.width +
                    ShapeLayout.paragraphIndent(box.paragraph(i)) * box.fontSize * scale
            } ?: 0.0
        }

        // This is the full wrapped height at the given width, rounded up to whole pixels, with
        // paragraph styles embedded.
        override fun measureBlock(box: TextBox, scale: Double, width: Double): Double =
            measureLayout(measurer, box, scale, ceil(width).toInt(), density, fontFamilyOf).size.height.toDouble()

        // For vertical text, the columns are laid out for the given height, and each string is
        // measured in the box's base font to get its width.
        override fun estimateHeight(box: TextBox, height: Double, scale: Double): Double {
            val fontSize = box.fontSize * scale
            return ShapeLayout.columnsHeight(
                ShapeLayout.layoutColumns(box, height, fontSize) { s ->
                    measurer.measure(
                        s,
                        TextStyle(fontSize = dpToSp(fontSize, density), fontFamily = fontFamilyOf(box.style)),
                    ).size.width.toDouble()
                },
            )
        }
    }

    /**
     * Only the plain string is measured, so the width reflects the given style and no per-run
     * spans.
     */
    private fun measureStringWidth(measurer: TextMeasurer, style: TextStyle, s: String): Double =
        measurer.measure(s, style).size.width.toDouble()

    /** Adapter for the shared layout passes. */
    fun createSizer(
        measurer: TextMeasurer,
        density: Density,
        fontFamilyOf: (NoteStyle) -> FontFamily,
    ): ShapeLayout.BoxTextMeasurer = TextSizer(density, fontFamilyOf, measurer)

    /** Maps an offset in the box text to the built annotated string. */
    private fun mapOffset(firsts: IntArray, starts: IntArray, lengths: IntArray, idx: Int): Int {
        // This uses the same scan and clamp as SpanOffsetMapping.originalToTransformed, but on the
        // raw tables while the builder is still open.
        var k = 0
        while (k + 1 < firsts.size && firsts[k + 1] <= idx) k++
        return starts[k] + (idx - firsts[k]).coerceIn(0, lengths[k])
    }

    /**
     * The annotated-string offset where [lineIndex]'s line begins, counting at least one
     * character per line (empty lines hold a zero-width space).
     */
    fun lineStartOffset(box: TextBox, lineIndex: Int): Int {
        var start = 0
        for (r in box.lineRanges().take(lineIndex)) start += max(r.last + 1 - r.first, 1)
        return start
    }

    // ------------------------------------------------------------------
    // Gutter markers: one bullet/number/checkbox per line.
    // ------------------------------------------------------------------

    /** Paint the list markers to the left of each line. */
    fun drawListMarkers(
        scope: DrawScope,
        box: TextBox,
        layout: TextLayoutResult,
        topLeft: Offset,
        scale: Double,
        measurer: TextMeasurer,
        fontFamilyOf: (NoteStyle) -> FontFamily,
    ) {
        // Markers are indexed by line; a line with no entry gets no marker.
        val markers = box.listMarkers()
        val size = (box.fontSize * scale).toFloat()
        val colorFor = parseColor(box.fontColor)
        box.lineRanges().forEachIndexed { i, _ ->
            val marker = markers.getOrNull(i) ?: return@forEachIndexed
            // The offset is clamped to the last character so the layout queries stay in range. An
            // empty text clamps to 0.
            val off = min(lineStartOffset(box, i), max(layout.layoutInput.text.length - 1, 0))
            // This holds the index of the layout line that contains the offset.
            val lineTop = layout.getLineForOffset(off)
            // The x of the line's first character already includes alignment and indent, so the
            // marker follows the text's actual left edge.
            val textLeft = layout.getHorizontalPosition(off, usePrimaryDirection = true) + topLeft.x
            val baseline = layout.getLineBaseline(lineTop) + topLeft.y
            // The gap between a marker and the text is 40% of the font size; for example, 8px at
            // size 20.
            val gap = size * 0.4f
            when (marker) {
                is Segment.Text -> {
                    val text = measurer.measure(
                        text = marker.text,
                        style = TextStyle(color = colorFor, fontSize = dpToSp(size.toDouble(), scope), fontFamily = fontFamilyOf(box.style)),
                    )
                    // The text marker ends one gap left of the text, and its first baseline sits
                    // on the line's baseline.
                    scope.drawText(text, topLeft = Offset(textLeft - gap - text.size.width, baseline - text.firstBaseline))
                }
                is Segment.Check -> {
                    // At size 20 the box side is 15.6px and its center is 7px above the baseline,
                    // with its right edge one gap left of the text.
                    val side = size * 0.78f
                    val centerY = baseline - size * 0.31f - size * 0.04f
                    val box1 = Offset(textLeft - gap - side, centerY - side / 2)
                    // A checked box is a filled rounded square with a white tick. The tick's
                    // points are fractions of the side, so it scales with the font, and its stroke
                    // never gets thinner than 0.8px.
                    if (marker.checked) {
                        scope.drawRoundRect(color = colorFor, topLeft = box1, size = Size(side, side), cornerRadius = CornerRadius(side * 0.22f))
                        val tick = Path().apply {
                            moveTo(box1.x + side * 0.24f, box1.y + side * 0.52f)
                            lineTo(box1.x + side * 0.43f, box1.y + side * 0.72f)
                            lineTo(box1.x + side * 0.78f, box1.y + side * 0.30f)
                        }
                        scope.drawPath(tick, Color.White, style = Stroke(width = max(side * 0.14f, 0.8f), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    } else {
                        // An unchecked box is only an outline, with a stroke of at least 0.5px.
                        scope.drawRoundRect(color = colorFor, topLeft = box1, size = Size(side, side), cornerRadius = CornerRadius(side * 0.22f), style = Stroke(width = max(side * 0.1f, 0.5f)))
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Paragraph draw.
    // ------------------------------------------------------------------

    /**
     * Paint [box]'s text clipped to its text area, either as vertical columns or as a
     * horizontal paragraph with its list markers.
     */
    fun drawParagraph(
        scope: DrawScope,
        box: TextBox,
        scale: Float,
        density: Double,
        textMeasurer: TextMeasurer,
        fontFamilyOf: (NoteStyle) -> FontFamily,
    ) {
        // Empty text draws nothing, not even list markers.
        if (box.text.isEmpty()) return

        val area = ShapeLayout.pageRect(box, 1000.0 * scale, density * scale)
        // An area one pixel or less across is skipped.
        if (area.width <= 1.0 || area.height <= 1.0) return
        // Everything below is clipped to the text area, so overflowing text or markers are cut off
        // rather than spilling over the outline.
        scope.clipRect(
            area.left.toFloat(), area.top.toFloat(), area.right.toFloat(), area.bottom.toFloat(),
            clipOp = ClipOp.Intersect,
        ) {
            // Vertical boxes use the column painter and draw no list markers.
            if (box.vertical) {
                drawBoxParagraphVertical(this, box, area, scale, textMeasurer, fontFamilyOf)
            } else {
                // The layout is measured at the area width rounded up, the same width the text is
                // then drawn into.
                val layout = measureLayout(
                    measurer = textMeasurer,
                    box = box,
                    scale = scale.toDouble(),
                    widthPx = ceil(area.width).toInt(),
                    density = this,
                    fontFamilyOf = fontFamilyOf,
                )

                // Vertical alignment places the measured text block inside the area.
                val drawTop = ShapeLayout.verticalOffset(box, area, layout.size.height.toDouble())
                // The text and its markers use the same top-left corner, so the layout's positions
                // are valid for the markers as well.
                drawText(layout, topLeft = Offset(area.left.toFloat(), drawTop.toFloat()))
                drawListMarkers(this, box, layout, Offset(area.left.toFloat(), drawTop.toFloat()), scale.toDouble(), textMeasurer, fontFamilyOf)
            }
        }
    }

    /**
     * Vertical text: columns laid out right to left, glyphs stacked top to bottom, with
     * optional highlight, underline and strike-through rules along each column.
     */
    private fun drawBoxParagraphVertical(
        scope: DrawScope,
        box: TextBox,
        area: ShapeLayout.Rect,
        scale: Float,
        textMeasurer: TextMeasurer,
        fontFamilyOf: (NoteStyle) -> FontFamily,
    ) {
        // Vertical text uses only the whole-box style. Per-run sizes, colors and weights from the
        // pieces are not applied here.
        val textPt = box.fontSize * scale
        val color = parseColor(box.fontColor)
        val textStyle = TextStyle(
            color = color,
            fontSize = dpToSp(textPt, scope),
            fontWeight = if (box.bold) FontWeight.Bold else null,
            fontStyle = if (box.italic) FontStyle.Italic else null,
            fontFamily = fontFamilyOf(box.style),
        )
        // Column layout gets glyph widths from the same text style used to draw them.
        val layout = ShapeLayout.layoutColumns(box, area.height, textPt) { s ->
            measureStringWidth(textMeasurer, textStyle, s)
        }
        // layout.totalHeight is treated as the horizontal extent of all columns, capped at the
        // area width.
        val blockWidth = min(layout.totalHeight, area.width)
        // Vertical alignment chooses where the block sits across the width. With left 0, right 300
        // and blockWidth 100: top starts at 300, middle at 200, and bottom at 100.
        val firstColumn = when (box.verticalAlignment) {
            VerticalAlignment.top -> area.right
            VerticalAlignment.middle -> area.centerX + blockWidth / 2
            VerticalAlignment.bottom -> area.left + blockWidth
        }
        // Rules are 6% of the font size wide, but never under 0.5px.
        val ruleWidth = max(textPt * 0.06, 0.5).toFloat()
        for ((index, column) in layout.columns.withIndex()) {
            // Each column moves one pitch further left. With firstColumn 300 and pitch 30, column
            // 0 is centered at 285 and column 1 at 255.
            val centerX = firstColumn - layout.pitch * (index + 0.5)
            // Later columns only lie further left, so the loop stops once a column falls a whole
            // pitch outside the area.
            if (centerX <= area.left - layout.pitch) break
            // The column's length along the page is the sum of its glyph heights.
            val columnLength = column.sumOf { it.height }
            // Alignment shifts a column down its length, and the shift never goes negative.
            // Justified is treated the same as leading.
            val shift = when (box.alignment) {
                TextAlignment.leading, TextAlignment.justified -> 0.0
                TextAlignment.center -> max(area.height - columnLength, 0.0) / 2
                TextAlignment.trailing -> max(area.height - columnLength, 0.0)
            }
            val columnTop = area.top + shift
            // The highlight is a band 1.1 font sizes wide, centered on the column. Empty columns
            // get none.
            box.highlight?.takeIf { columnLength > 0.0 }?.let { hex ->
                scope.drawRect(
                    parseColor(hex).copy(alpha = 0.45f),
                    topLeft = Offset((centerX - textPt * 0.55).toFloat(), columnTop.toFloat()),
                    size = Size((textPt * 1.1).toFloat(), columnLength.toFloat()),
                )
            }
            // Glyphs stack downward from the aligned top, and each one advances y by its own
            // height.
            var y = columnTop
            for (glyph in column) {
                val measured = textMeasurer.measure(glyph.text, textStyle)
                // Each glyph is centered on the column's axis and centered within its height minus
                // the layout spacing.
                val glyphX = (centerX - measured.size.width / 2).toFloat()
                val glyphY = (y + (glyph.height - layout.spacing - measured.size.height) / 2).toFloat()
                scope.drawText(measured, topLeft = Offset(glyphX, glyphY))
                y += glyph.height
            }
            // The underline runs down the right side of the column, 0.62 font sizes from its
            // center.
            if (box.underline && columnLength > 0.0) {
                scope.drawRect(color, Offset((centerX + textPt * 0.62).toFloat(), columnTop.toFloat()), Size(ruleWidth, columnLength.toFloat()))
            }
            // The strikethrough is a rule centered on the column's axis.
            if (box.strikethrough && columnLength > 0.0) {
                scope.drawRect(color, Offset((centerX - ruleWidth / 2).toFloat(), columnTop.toFloat()), Size(ruleWidth, columnLength.toFloat()))
            }
        }
    }

    /**
     * Paint the box shape: optional fill, then the outline in the box's line style. The
     * `e` style strokes at 3× width inside a layer and clears the inner stroke, leaving a
     * double line.
     */
    fun drawBox(
        scope: DrawScope,
        box: TextBox,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        scale: Float,
    ) {
        // The stroke width is scaled together with the frame.
        val sw = box.borderWidth.toFloat() * scale
        // The shape is inset so its stroke stays inside the frame: half the width for a normal
        // stroke, and 1.5 widths for the e style because that stroke is three widths wide. For
        // example, sw 2 gives an inset of 1 or 3.
        val strokeStep = if (box.lineStyle == LineStyle2.e) sw * 1.5f else sw / 2f
        val shapeRect = ShapeLayout.Rect(
            (x + strokeStep).toDouble(), (y + strokeStep).toDouble(),
            (width - 2 * strokeStep).toDouble(), (height - 2 * strokeStep).toDouble(),
        )
        // The same path is used for the fill and the outline.
        val path = toPath(ShapeLayout.buildShape(box.shape, shapeRect))

        // Fill (drawn first, under the outline).
        box.fillColor?.let { ColorMath.parseHexColor(it) }?.let { fillArgb ->
            val fill = Color(ColorMath.withOpacity(fillArgb, box.fillOpacity).toInt())
            // When shape.hasBorder is true, the fill follows the path; otherwise it fills the
            // whole inset rectangle.
            if (box.shape.hasBorder) scope.drawPath(path, fill)
            else scope.drawRect(fill, Offset(shapeRect.left.toFloat(), shapeRect.top.toFloat()), Size(shapeRect.width.toFloat(), shapeRect.height.toFloat()))
        }
        // Outline.
        if (box.shape != BoxShape.none && sw > 0f) {
            val paint = parseColor(box.borderColor)
            when (box.lineStyle) {
                LineStyle2.solid -> scope.drawPath(path, paint, style = Stroke(width = sw, join = StrokeJoin.Round))
                // Dashes are three stroke widths long with gaps of two widths, so they scale with
                // the line.
                LineStyle2.dashed -> scope.drawPath(path, paint, style = Stroke(width = sw, join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(sw * 3, sw * 2), 0f)))
                // Near-zero dashes with round caps leave round dots one stroke wide, spaced two
                // widths apart.
                LineStyle2.dotted -> scope.drawPath(path, paint, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.01f, sw * 2), 0f)))
                // This draws a band three widths wide and then clears its middle width, leaving
                // two lines one width wide with a one-width gap. For example, sw 2 gives a 6px
                // band with its center 2px erased.
                LineStyle2.e -> {
                    val canvas = scope.drawContext.canvas
                    val outer = Rect(x - 2 * sw, y - 2 * sw, x + width + 2 * sw, y + height + 2 * sw)
                    // The layer keeps the Clear stroke from erasing the fill or anything drawn
                    // beneath. Its bounds reach two widths past the frame so the wide stroke is
                    // not cut off.
                    canvas.saveLayer(outer, Paint())
                    scope.drawPath(path, paint, style = Stroke(width = sw * 3, join = StrokeJoin.Round))
                    // Under BlendMode.Clear the color has no effect; only the covered area
                    // matters.
                    scope.drawPath(path, Color.Black, style = Stroke(width = sw, join = StrokeJoin.Round), blendMode = BlendMode.Clear)
                    canvas.restore()
                }
            }
        }
    }

    fun toPath(subpaths: List<List<ShapeLayout.PathCommand>>): Path {
        // All subpaths are appended to one Path in order. Oval and RoundRect add their own closed
        // contours.
        val p = Path()
        for (sub in subpaths) {
            for (op in sub) when (op) {
                is ShapeLayout.PathCommand.Move -> p.moveTo(op.x.toFloat(), op.y.toFloat())
                is ShapeLayout.PathCommand.Line -> p.lineTo(op.x.toFloat(), op.y.toFloat())
                is ShapeLayout.PathCommand.Quad -> p.quadraticTo(op.cx.toFloat(), op.cy.toFloat(), op.x.toFloat(), op.y.toFloat())
                is ShapeLayout.PathCommand.Oval -> p.addOval(Rect(op.rect.left.toFloat(), op.rect.top.toFloat(), op.rect.right.toFloat(), op.rect.bottom.toFloat()))
                is ShapeLayout.PathCommand.RoundRect -> p.addRoundRect(
                    RoundRect(op.rect.left.toFloat(), op.rect.top.toFloat(), op.rect.right.toFloat(), op.rect.bottom.toFloat(), op.radius.toFloat(), op.radius.toFloat()),
                )
                // Close ends the current contour, so the next Move starts a separate one.
                ShapeLayout.PathCommand.Close -> p.close()
            }
        }
        return p
    }

    /**
     * Hit-test: returns the index of the checklist line whose checkbox contains [point]
     * (in this box's local frame), or null.
     */
    fun hitTestCheckbox(
        measurer: TextMeasurer,
        density: Density,
        fontFamilyOf: (NoteStyle) -> FontFamily,
        box: TextBox,
        point: InkVector,
        scale: Double,
    ): Int? {
        // Vertical boxes and boxes with paper draw no checkboxes that can be hit.
        if (box.vertical) return null
        if (box.paper != null) return null
        // Only boxes with checklist paragraphs have checkboxes.
        if (box.paragraphs.none { it.list == ListStyle.checklist }) return null

        // Mirrors the render path so the hit-test lands on the same text layout the gutter draws.
        val area = ShapeLayout.pageRect(box, 1000.0, scale)
        // The layout is measured at scale 1, so the point and the geometry below share the box's
        // unscaled units; that is why the font size below is used unscaled.
        val layout = measureLayout(measurer, box, 1.0, ceil(area.width).toInt(), density, fontFamilyOf)

        // The same vertical offset as in drawing is used, so the rows line up with the painted
        // markers.
        val blockTop = ShapeLayout.verticalOffset(box, area, layout.size.height.toDouble())

        // The point is converted into the layout's own coordinates.
        val px = point.x - area.left
        val py = point.y - blockTop
        val m = box.fontSize
        val markers = box.listMarkers()

        // The bounds repeat drawListMarkers' geometry: x spans from textLeft − 1.18m to textLeft −
        // 0.4m, and y from baseline − 0.75m to baseline + 0.1m. For example, m 20, textLeft 40 and
        // baseline 30 give x in 4.4..38 and y in 9..38 once the slack is added.
        box.lineRanges().forEachIndexed { i, _ ->
            if (markers.getOrNull(i) is Segment.Check) {
                val off = min(lineStartOffset(box, i), max(layout.layoutInput.text.length - 1, 0))
                val lineTop = layout.getLineForOffset(off)
                val textLeft = layout.getHorizontalPosition(off, usePrimaryDirection = true)
                val baseline = layout.getLineBaseline(lineTop)
                // 6px of slack around the checkbox.
                if (px <= textLeft - m * 0.4 + 6 && textLeft - m * 0.4 - m * 0.78 - 6 <= px &&
                    py <= baseline + m * 0.1 + 6 && baseline - m * 0.75 - 6 <= py
                ) {
                    // The first checklist line whose box contains the point wins.
                    return i
                }
            }
        }
        // A point outside every checkbox, or a box with no checklist lines, gives null.
        return null
    }
}

// The box's values under the names this renderer reads them by.
private val TextBox.style: NoteStyle get() = words
private val TextBox.fontColor: String get() = textColor
private val TextBox.borderWidth: Double get() = lineWidth
private val TextBox.borderColor: String get() = lineColor
private val TextBox.lineStyle: LineStyle2 get() = line
private fun TextBox.paragraph(index: Int) = getParagraph(index)

/** A phonetic (ruby) box's line height in em, stored with the box; null for other boxes. */
private val TextBox.phonetic: Double? get() = (extra["phonetic"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull()
