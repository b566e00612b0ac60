/*
 * Builds outlines for box shapes as lists of path commands, finds the rectangle a box's text may
 * occupy, cuts box text into styled pieces, lays out vertical text in columns, and sizes boxes to
 * fit their measured text. A box's fractional rectangle is scaled to reference pixels, shrunk by
 * the shape's insets, and then placed vertically by alignment. For vertical text, grapheme
 * clusters become cells packed into columns, and the column count gives the height that the
 * default estimateHeight returns. The two fitting functions depend on a BoxTextMeasurer for line
 * and block metrics. The two lookup tables are read-only, and no other state is shared between
 * calls.
 */
package com.garrelia.core.markup

import java.text.BreakIterator
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Shape geometry, text area, vertical layout metrics and inline runs.
 */
object ShapeLayout {
    /** Drawable outline commands. */
    sealed interface PathCommand {
        /**
         * Starts a new sub-path at (x, y); later Line and Quad commands continue from it.
         */
        data class Move(val x: Double, val y: Double) : PathCommand

        data class Line(val x: Double, val y: Double) : PathCommand

        /**
         * Quadratic curve from the current point to (x, y), bent toward the control point (cx,
         * cy), as the cloud outline uses it.
         */
        data class Quad(val cx: Double, val cy: Double, val x: Double, val y: Double) : PathCommand

        /**
         * Rounded rectangle; the capsule shape passes half the shorter side so its short ends
         * become semicircles.
         */
        data class RoundRect(val rect: Rect, val radius: Double) : PathCommand

        data class Oval(val rect: Rect) : PathCommand

        /**
         * Closes the current sub-path back to its Move point; sub-paths without it stay open
         * strokes.
         */
        data object Close : PathCommand
    }

    /** Axis-aligned rectangle. */
    data class Rect(val left: Double, val top: Double, val width: Double, val height: Double) {
        /**
         * Derived edges and centre are recomputed on every access, so copies with new left or
         * width stay consistent.
         */
        val right get() = left + width

        val bottom get() = top + height

        val centerX get() = left + width / 2

        val centerY get() = top + height / 2

        /**
         * Shrinks by dx and dy on every side, so width loses 2·dx; e.g. Rect(0, 0, 100,
         * 50).inset(8.0, 5.0) gives Rect(8, 5, 84, 40). Results are not clamped, so an inset over
         * half the size yields a negative extent.
         */
        fun inset(dx: Double, dy: Double) = Rect(left + dx, top + dy, width - dx * 2, height - dy * 2)

        fun translate(dx: Double, dy: Double) = Rect(left + dx, top + dy, width, height)
    }

    /** Text metrics used for box sizing. */
    interface BoxTextMeasurer {
        fun measureLine(box: TextBox, size: Double): Double

        /**
         * fitFontSize and fitHeight pass the wrap width in pixels as maxRuns and the
         * pixels-per-unit scale as size.
         */
        fun measureBlock(box: TextBox, size: Double, maxRuns: Double): Double

        /** Height estimate for vertical text using a uniform glyph width. */
        fun estimateHeight(box: TextBox, maxWidth: Double, puPx: Double): Double {
            // Font size in pixels: the box's font units times the pixels-per-unit factor.
            val size = box.fontSize * puPx
            // The lambda ignores the glyph, so every non-wide glyph ends up at 0.55 em once
            // layoutColumns applies its minimum.
            val width = { text: String -> duPx(size, text) }
            // For example, three columns at a 20 px font give pitch 29, total 87, and a height of
            // ceil(87) + 2 = 89.
            return columnsHeight(layoutColumns(box, maxWidth, size, width))
        }

        /**
         * Returns the same width whatever the text; only the size matters.
         */
        private fun duPx(size: Double, text: String): Double =
            // rough uniform glyph width
            size * 0.55
    }

    /** Closed path through (x, y) points. */
    private fun toPath(points: List<Pair<Double, Double>>): List<PathCommand> =
        listOf(PathCommand.Move(points[0].first, points[0].second)) +
            points.drop(1).map { (x, y) -> PathCommand.Line(x, y) } +
            PathCommand.Close

    /**
     * Outline of [shape] in [rect] as one or more sub-paths; empty for [BoxShape.none].
     */
    fun buildShape(shape: BoxShape, rect: Rect): List<List<PathCommand>> {
        val w = rect.width
        val h = rect.height
        // Maps a 0–1 fraction of the rectangle to an absolute coordinate, so xAt(0.5) is the
        // horizontal centre.
        fun xAt(f: Double) = rect.left + f * w

        fun yAt(f: Double) = rect.top + f * h
        // Each branch returns a list of sub-paths; the speech tail, the sticky fold and the
        // brackets have no Close, so they stay open strokes.
        return when (shape) {
            BoxShape.none -> emptyList()
            BoxShape.rectangle -> listOf(
                toPath(
                    listOf(
                        rect.left to rect.top,
                        rect.right to rect.top,
                        rect.right to rect.bottom,
                        rect.left to rect.bottom,
                    ),
                ),
            )

            // The corner radius is 20% of the shorter side; a 200×100 rect gets radius 20.
            BoxShape.rounded -> listOf(listOf(PathCommand.RoundRect(rect, min(w, h) * 0.2)))

            BoxShape.capsule -> listOf(listOf(PathCommand.RoundRect(rect, min(w, h) / 2)))

            BoxShape.oval -> listOf(listOf(PathCommand.Oval(rect)))

            BoxShape.speech -> {
                // The bubble body uses the top 78% of the height, which leaves the bottom 22% for
                // the tail.
                val body = Rect(rect.left, rect.top, w, h * 0.78)
                // Both tail ends sit half a unit above the body's bottom edge, and the tip reaches
                // the rect's bottom at 6% of the width.
                listOf(
                    listOf(PathCommand.RoundRect(body, min(body.width, body.height) * 0.25)),
                    listOf(
                        PathCommand.Move(body.left + w * 0.16, body.bottom - 0.5),
                        PathCommand.Line(xAt(0.06), yAt(1.0)),
                        PathCommand.Line(body.left + w * 0.34, body.bottom - 0.5),
                    ),
                )
            }

            BoxShape.thought -> {
                val body = Rect(rect.left, rect.top, w, h * 0.76)
                // Bubble diameter is 12% of the shorter side; a 200×100 rect gives d = 12.
                val d = min(w, h) * 0.12
                // The second bubble is 0.6·d across and its top is 0.6·d above rect.bottom, so it
                // touches the bottom edge exactly; the first bubble starts 0.15·d below the body.
                listOf(
                    listOf(PathCommand.Oval(body)),
                    listOf(PathCommand.Oval(Rect(rect.left + w * 0.16, body.bottom + d * 0.15, d, d))),
                    listOf(
                        PathCommand.Oval(
                            Rect(rect.left + w * 0.08, rect.bottom - d * 0.6, d * 0.6, d * 0.6),
                        ),
                    ),
                )
            }

            BoxShape.cloud -> {
                val lobes = 11
                // Points run around an ellipse at 86% of half the width and 80% of half the
                // height, centred in the rect.
                val rx = w / 2 * 0.86
                val ry = h / 2 * 0.8
                fun ellipsePoint(angle: Double, scale: Double): Pair<Double, Double> =
                    xAt(0.5) + kotlin.math.cos(angle) * rx * scale to
                        yAt(0.5) + sin(angle) * ry * scale

                // Indices 0..lobes give 12 points; i = 0 and i = 11 both land at angle 0 (mod 2π),
                // so the 11 curves end back at the start point.
                val cloud = (0..lobes).flatMap { i ->
                    val angle = i.toDouble() / lobes * 2 * PI
                    val end = ellipsePoint(angle, 1.0)
                    if (i == 0) {
                        listOf(PathCommand.Move(end.first, end.second))
                    } else {
                        // Each control point sits halfway between the previous and current angles,
                        // pushed out to 1.38 times the radius, which bulges every segment into a
                        // lobe.
                        val ctrl = ellipsePoint(angle - PI / lobes, 1.38)
                        listOf(PathCommand.Quad(ctrl.first, ctrl.second, end.first, end.second))
                    }
                }
                listOf(cloud + PathCommand.Close)
            }

            BoxShape.sticky -> {
                // The fold size is 22% of the shorter side; the outline cuts the bottom-right
                // corner diagonally by that amount.
                val fold = min(w, h) * 0.22
                // The second sub-path is an open L that draws the turned-over flap inside the cut
                // corner.
                listOf(
                    toPath(
                        listOf(
                            xAt(0.0) to yAt(0.0),
                            xAt(1.0) to yAt(0.0),
                            rect.right to (rect.bottom - fold),
                            (rect.right - fold) to rect.bottom,
                            xAt(0.0) to yAt(1.0),
                        ),
                    ),
                    listOf(
                        PathCommand.Move(rect.right, rect.bottom - fold),
                        PathCommand.Line(rect.right - fold, rect.bottom - fold),
                        PathCommand.Line(rect.right - fold, rect.bottom),
                    ),
                )
            }

            BoxShape.banner -> {
                // Notch depth is the smaller of 8% of the width and 45% of the height; both short
                // ends point inward at centerY to form a ribbon.
                val nick = min(w * 0.08, h * 0.45)
                listOf(
                    toPath(
                        listOf(
                            xAt(0.0) to yAt(0.0),
                            xAt(1.0) to yAt(0.0),
                            (rect.right - nick) to rect.centerY,
                            xAt(1.0) to yAt(1.0),
                            xAt(0.0) to yAt(1.0),
                            (rect.left + nick) to rect.centerY,
                        ),
                    ),
                )
            }

            BoxShape.hexagon -> {
                // The slant is capped at half the height, so the side points at centerY never go
                // past the top and bottom corners' horizontal reach for flat boxes.
                val skew = min(w * 0.2, h * 0.5)
                listOf(
                    toPath(
                        listOf(
                            (rect.left + skew) to rect.top,
                            (rect.right - skew) to rect.top,
                            rect.right to rect.centerY,
                            (rect.right - skew) to rect.bottom,
                            (rect.left + skew) to rect.bottom,
                            rect.left to rect.centerY,
                        ),
                    ),
                )
            }

            // The vertices are the midpoints of the four edges.
            BoxShape.diamond -> listOf(
                toPath(
                    listOf(
                        xAt(0.5) to yAt(0.0),
                        xAt(1.0) to yAt(0.5),
                        xAt(0.5) to yAt(1.0),
                        xAt(0.0) to yAt(0.5),
                    ),
                ),
            )

            BoxShape.burst -> {
                val spikes = 18
                // This makes 36 points that alternate between the full half-size (even k) and 80%
                // of it (odd k).
                val points = (0 until spikes * 2).map { k ->
                    val angle = k.toDouble() / (spikes * 2) * 2 * PI - PI / 2
                    val s = if (k % 2 == 0) 1.0 else 0.8
                    rect.centerX + cos(angle) * w / 2 * s to
                        rect.centerY + sin(angle) * h / 2 * s
                }
                listOf(toPath(points))
            }

            BoxShape.arrow -> {
                // Head length is the smaller of 25% of the width and 80% of the height; the shaft
                // spans 18%–82% of the height and the head spans the full height.
                val head = min(w * 0.25, h * 0.8)
                listOf(
                    toPath(
                        listOf(
                            xAt(0.0) to yAt(0.18),
                            (rect.right - head) to (rect.top + h * 0.18),
                            (rect.right - head) to rect.top,
                            xAt(1.0) to yAt(0.5),
                            (rect.right - head) to rect.bottom,
                            (rect.right - head) to (rect.top + h * 0.82),
                            xAt(0.0) to yAt(0.82),
                        ),
                    ),
                )
            }

            BoxShape.brackets -> {
                // Each bracket is an open stroke: a vertical edge with horizontal arms of length
                // arm at top and bottom.
                val arm = min(w * 0.08, h * 0.25)
                listOf(
                    listOf(
                        PathCommand.Move(rect.left + arm, rect.top),
                        PathCommand.Line(rect.left, rect.top),
                        PathCommand.Line(rect.left, rect.bottom),
                        PathCommand.Line(rect.left + arm, rect.bottom),
                    ),
                    listOf(
                        PathCommand.Move(rect.right - arm, rect.top),
                        PathCommand.Line(rect.right, rect.top),
                        PathCommand.Line(rect.right, rect.bottom),
                        PathCommand.Line(rect.right - arm, rect.bottom),
                    ),
                )
            }
        }
    }

    /** Box rectangle scaled into the given reference metrics. */
    fun scaledRect(box: TextBox, refWidth: Double, refHeight: Double): Rect =
        Rect(box.x * refWidth, box.y * refHeight, box.width * refWidth, box.height * refHeight)

    /** Rectangle text flows into once the shape's insets are applied. */
    fun textArea(shape: BoxShape, rect: Rect): Rect {
        // Insets are fractions of the rect's size; e.g. width 200 with left 0.1 and right 0.1
        // gives left + 20 and width 160.
        val inset = shape.insets
        return Rect(
            left = rect.left + rect.width * inset.left,
            top = rect.top + rect.height * inset.top,
            width = rect.width * (1 - inset.left - inset.right),
            height = rect.height * (1 - inset.top - inset.bottom),
        )
    }

    /** [textArea] for a box at reference metrics. */
    fun pageRect(box: TextBox, refWidth: Double, refHeight: Double): Rect {
        // The rect is the box's fractional position and size scaled into reference pixels.
        var rect = scaledRect(box, refWidth, refHeight)
        if (box.kind == Positioning.sticky) {
            // Sticky notes shrink by 8% per side horizontally and 10% vertically, then shift down
            // by 4% of the pre-inset height. The right-hand rect is still the old value, so
            // 100×100 at the origin becomes Rect(8, 14, 84, 80).
            rect = rect.inset(rect.width * 0.08, rect.height * 0.1)
                .translate(0.0, rect.height * 0.04)
        }
        // Stickies use BoxShape.none's insets instead of their own shape's insets.
        return textArea(if (box.kind == Positioning.sticky) BoxShape.none else box.shape, rect)
    }

    /** Top y at which a block of [textHeight] starts, per vertical alignment. */
    fun verticalOffset(box: TextBox, rect: Rect, textHeight: Double): Double {
        // Clamping to the rect height means overflowing text starts at rect.top for every
        // alignment; e.g. height 100 with text 150 gives block 100, so both middle and bottom
        // return top.
        val block = min(textHeight, rect.height)
        return when (box.verticalAlignment) {
            VerticalAlignment.top -> rect.top
            VerticalAlignment.middle -> rect.top + (rect.height - block) / 2
            VerticalAlignment.bottom -> rect.bottom - block
        }
    }

    /** Run pieces resolved against the box's base style. */
    data class Piece(
        val start: Int,
        val end: Int,
        val style: WordsStyle,
        // raw run style
        val override: WordsStyle,
        val paragraph: BoxParagraph,
        val paragraphIndex: Int,
    )

    /** Inline runs, split at run and paragraph boundaries. */
    fun pieces(box: TextBox): List<Piece> {
        val length = box.text.length
        /**
         * Empty text yields no pieces even when runs exist.
         */
        if (length == 0) return emptyList()

        /**
         * The sorted set removes duplicate cuts and always holds both text ends.
         */
        val boundaries = sortedSetOf(0, length)
        for (run in box.runs) {
            // Run ends past the text are pulled back to its length.
            boundaries.add(run.start.coerceAtMost(length))
            boundaries.add(run.end.coerceAtMost(length))
        }
        val ranges = box.lineRanges()
        /**
         * Only paragraph starts are added as cuts, so no piece spans two paragraphs.
         */
        ranges.forEach { boundaries.add(it.first) }

        val bounds = boundaries.toList()
        val base = box.currentStyle()
        /**
         * Pieces come in ascending start order, so the paragraph index only has to move forward.
         */
        var paragraphIndex = 0
        return bounds.zipWithNext()
            .filter { (start, end) -> end > start }
            .map { (start, end) ->
                while (
                    paragraphIndex + 1 < ranges.size &&
                    ranges[paragraphIndex + 1].first <= start
                ) {
                    // Advances while the next paragraph starts at or before this piece's start.
                    paragraphIndex++
                }
                // first containing run
                val custom = box.runs.firstOrNull { start >= it.start && start < it.end }?.style
                    ?: WordsStyle()
                // The style merges the run style with the box's base style through overlay, while
                // override keeps the unmerged run style.
                Piece(
                    start,
                    end,
                    style = custom.overlay(base),
                    // raw run style
                    override = custom,
                    box.getParagraph(paragraphIndex),
                    paragraphIndex,
                )
            }
    }

    /** Indent for a paragraph: its level, plus one for a list item, in steps of 1.5. */
    fun paragraphIndent(paragraph: BoxParagraph): Double =
        (paragraph.level + (if (paragraph.list != null) 1 else 0)) * 1.5

    // ---------------------------------------------------------------
    //  Vertical layout

    /** A vertical column cell: the text and its along-axis advance. */
    data class Cell(val text: String, val height: Double)

    /**
     * A laid-out vertical column set: columns, each a top-to-bottom list
     * of cells, with the per-column pitch.
     */
    data class ColumnLayout(
        val columns: List<List<Cell>>,
        val pitch: Double,
        val em: Double,
        val spacing: Double,
    ) {
        /**
         * Height counts one pitch per column, including empty ones; cell advances are not part of
         * it. For example, 3 columns at pitch 14.5 give 43.5.
         */
        val totalHeight: Double get() = columns.size * pitch
    }

    /**
     * CJK Unicode range check for em-width glyph advance.
     */
    fun isWideChar(ch: Char): Boolean {
        // Only single UTF-16 units are checked, so supplementary code points reach this test only
        // through isIdeographic in the caller.
        val c = ch.code
        return Character.isIdeographic(c) ||
            (c in 0x1100..0x115F) || (c in 0x2E80..0x303F) ||
            (c in 0x3040..0x33FF) ||
            (c in 0xA960..0xA97F) || (c in 0xAC00..0xD7AF) ||
            (c in 0xF900..0xFAFF) || (c in 0xFE10..0xFE1F) ||
            (c in 0xFE30..0xFE4F) || (c in 0xFF00..0xFF60) ||
            (c in 0xFFE0..0xFFE6)
    }

    /**
     * CJK vertical-forms map: vertical presentation forms for full-width
     * punctuation, brackets and quotes.
     */
    private val verticalForms: Map<Char, Char> = mapOf(
        '\u3001' to '\uFE11', '\u3002' to '\uFE12',
        '\uFF0C' to '\uFE10', '\uFF1A' to '\uFE13', '\uFF1B' to '\uFE14', '\uFF01' to '\uFE15',
        '\uFF1F' to '\uFE16', '\u2026' to '\uFE19', '\u2014' to '\uFE31',
        '（' to '\uFE35', '）' to '\uFE36',
        '(' to '\uFE35', ')' to '\uFE36',
        '｛' to '\uFE37', '｝' to '\uFE38',
        '〔' to '\uFE39', '〕' to '\uFE3A',
        '【' to '\uFE3B', '】' to '\uFE3C',
        '《' to '\uFE3D', '》' to '\uFE3E',
        '〈' to '\uFE3F', '〉' to '\uFE40',
        '「' to '\uFE41', '」' to '\uFE42', '『' to '\uFE43', '』' to '\uFE44',
        '“' to '\uFE41', '”' to '\uFE42',
        '‘' to '\uFE43', '’' to '\uFE44',
    )

    /**
     * Any of these, when it is a lone cluster, ends the current column.
     */
    private val lineBreakChars: Set<Char> = setOf('\n', '\r', '\u000B', '\u000C', '\u0085', '\u2028', '\u2029')

    /**
     * Splits the box's text into vertical-layout cells. Each break-iterator character
     * is a separate glyph cell so emoji / combining sequences are never split.
     * Hard newlines start a new column.
     */
    fun layoutColumns(
        box: TextBox,
        maxExtent: Double,
        size: Double,
        charWidth: (glyph: String) -> Double,
    ): ColumnLayout {
        // Letter spacing is given in ems and added to every cell's advance.
        val spacing = box.letterSpacing * size
        // The layout starts with one empty column so columns.last() always exists.
        val columns = mutableListOf(mutableListOf<Cell>())
        var usedExtent = 0.0
        // Character instances step over grapheme clusters, so surrogate pairs and combining
        // sequences arrive as one raw string.
        val iterator = BreakIterator.getCharacterInstance().apply { setText(box.text) }
        var start = iterator.first()
        var glyph = iterator.next()
        while (glyph != BreakIterator.DONE) {
            val raw = box.text.substring(start, glyph)
            // The window moves forward before the cluster is handled, so the continue below cannot
            // loop forever.
            start = glyph
            glyph = iterator.next()
            val ch = raw[0]
            // CRLF comes back as a single cluster, so it opens one new column rather than two;
            // blank lines leave empty columns that still add to totalHeight.
            if (raw == "\r\n" || (raw.length == 1 && ch in lineBreakChars)) {
                columns += mutableListOf<Cell>()
                usedExtent = 0.0
                continue
            }
            // Keep multi-codepoint clusters intact; only remap lone punctuation.
            val glyph = if (raw.length == 1) (verticalForms[ch] ?: ch).toString() else raw
            // codePointAt joins surrogate pairs, so supplementary ideographs are also given a full
            // em.
            val codePoint = raw.codePointAt(0)
            // Worked values at size 20 with no extra spacing: a space advances 8, an ideographic
            // space 20, a wide glyph 20, and any other glyph at least 11.
            val advance = when {
                // half-width space → 0.4 em + word extra so spaces expand in the layout
                raw == " " -> size * 0.4 + box.wordSpacing * size
                raw == "\u3000" -> size + box.wordSpacing * size // ideographic space
                // latin / punctuation rotate at their measured horizontal width,
                // CJK and full-width take one em
                Character.isIdeographic(codePoint) || (codePoint <= 0xFFFF && isWideChar(codePoint.toChar())) -> size
                else -> max(charWidth(glyph), size * 0.55)
            } + spacing
            // A new column starts only if the current one already has cells, so a single glyph
            // taller than maxExtent is still placed and never makes an endless run of empty
            // columns.
            if (usedExtent + advance > maxExtent && columns.last().isNotEmpty()) {
                columns += mutableListOf<Cell>()
                usedExtent = 0.0
            }
            columns.last() += Cell(glyph, advance)
            usedExtent += advance
        }
        // Column pitch is 1.45 em; a 20 px font gives 29.
        return ColumnLayout(columns, size * 1.45, size, spacing)
    }

    /** Total logical height of a column layout: one column pitch per column. */
    fun columnsHeight(layout: ColumnLayout) = ceil(layout.totalHeight) + 2

    /**
     * Box width and height, as fractions of the container, that fit the
     * box's text. Returns the current (width, height) for vertical text or
     * an empty container.
     */
    fun fitFontSize(
        box: TextBox,
        containerWidth: Double,
        containerHeight: Double,
        textMeasurer: BoxTextMeasurer,
    ): Pair<Double, Double> {
        // Vertical text and non-positive container sizes return the current size unchanged.
        if (box.vertical || containerWidth <= 0.0 || containerHeight <= 0.0) return box.width to box.height
        // Font units are thousandths of the container width; an 800-wide container gives m = 0.8,
        // so fontSize 20 becomes 16 px.
        val m = containerWidth / 1000.0
        val inset = box.shape.insets
        // Usable fractions are floored at 0.1 so the later divisions stay bounded when insets add
        // up to 1 or more.
        val usedWidth = (1 - inset.left - inset.right).coerceAtLeast(0.1)
        val usedHeight = (1 - inset.top - inset.bottom).coerceAtLeast(0.1)
        // Empty text is measured as "M", so an empty box still gets one line of size.
        val measureBox = if (box.text.isEmpty()) box.copy(text = "M") else box
        val font = box.fontSize * m
        // at least two em wide
        val minWidth = font * 2
        // Example: a 200 px line becomes ceil(208) + 16 = 224, which beats minWidth 32; with
        // usedWidth 0.8 and width 800 this gives 0.35, capped at 0.98 − x but never below 0.05.
        val region = if (box.autoWidth) {
            val widest = ceil(textMeasurer.measureLine(measureBox, m) * 1.04) + font
            (max(widest, minWidth) / usedWidth / containerWidth)
                .coerceAtMost((0.98 - box.x).coerceAtLeast(0.05))
        } else {
            box.width
        }
        // Wraps at the pixel width of the text area inside the box.
        val textHeight = textMeasurer.measureBlock(measureBox, m, region * containerWidth * usedWidth)
        // Adds 2 px of slack and divides by usedHeight to go from text height to box height. For
        // example, 47.3 becomes 50, and 50 / 0.8 / 600 ≈ 0.104 of the container.
        val targetHeight = (ceil(textHeight) + 2) / usedHeight / containerHeight
        return region to targetHeight.coerceAtLeast(0.01)
    }

    /** Height for a sticky note given its wrapped text, or the current height. */
    fun fitHeight(
        box: TextBox,
        containerWidth: Double,
        containerHeight: Double,
        textMeasurer: BoxTextMeasurer,
    ): Double {
        // Only horizontal, non-collapsed sticky notes are resized; all others keep their height.
        if (box.kind != Positioning.sticky || box.vertical || box.collapsed ||
            containerWidth <= 0.0 || containerHeight <= 0.0
        ) return box.height
        val m = containerWidth / 1000.0
        val inset = BoxShape.none.insets
        // 0.84 and 0.80 match pageRect's sticky shrink: 1 − 2·0.08 and 1 − 2·0.1.
        val usedWidth = 0.84 * (1 - inset.left - inset.right)
        val usedHeight = 0.80 * (1 - inset.top - inset.bottom)
        val textHeight = textMeasurer.measureBlock(box, m, box.width * containerWidth * usedWidth)
        val target = (ceil(textHeight) + 2) / usedHeight / containerHeight
        // The note only ever grows to fit its text; it never shrinks below its current height.
        return max(box.height, target)
    }
}
