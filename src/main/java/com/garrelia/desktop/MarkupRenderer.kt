/*
 * Draws the markup items of one page (ink strokes, vector shapes, text boxes and sticky notes,
 * images) into a Compose DrawScope, using both Compose drawing calls and the native Skia canvas.
 * drawMarkup can clip to the draw area, then drawPageContents walks the page's items in z order.
 * It draws an item inside a 16% opacity layer when the recency check flags it, and hands each item
 * to its kind's drawing method. Badges are drawn last. Two volatile fields, set through
 * setDocument and setDarkMode, change later draws, and three size-limited caches hold decoded
 * bitmaps, grain shaders and tape pattern tiles. Strokes and shapes are in page units multiplied
 * by scale, while boxes and images store fractions that are multiplied by 1000 horizontally and by
 * the page's pdfCoordinateScale vertically.
 */
package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import java.util.Random

import kotlin.math.max
import kotlin.math.min

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas as SkCanvas
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint as SkPaint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path as SkPath
import org.jetbrains.skia.PathEffect as SkPathEffect
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.Rect as SkRect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface

import com.garrelia.core.markup.AudioMoment
import com.garrelia.core.markup.BadgeLocator
import com.garrelia.core.markup.BoxMark
import com.garrelia.core.markup.ColorMath
import com.garrelia.core.markup.ImageMark
import com.garrelia.core.markup.InkGeometry
import com.garrelia.core.markup.InkOutliner
import com.garrelia.core.markup.InkStroke
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.LineStyle
import com.garrelia.core.markup.Mark
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.markup.PageShape
import com.garrelia.core.markup.PaperPattern
import com.garrelia.core.markup.ShapePathBuilder
import com.garrelia.core.markup.PatternGenerator
import com.garrelia.core.markup.PatternGenerator.PatternShape
import com.garrelia.core.markup.PenType
import com.garrelia.core.markup.Positioning
import com.garrelia.core.markup.AudioMoments as RecencyChecker
import com.garrelia.core.markup.ShapeMark
import com.garrelia.core.markup.StrokeMark
import com.garrelia.core.markup.TextBox
import com.garrelia.core.model.RgbColor
import com.garrelia.core.model.PaperStyle

/**
 * Being an object, its caches are shared by every caller and thread: grainShader and
 * tapePatternImage lock on the object itself, and the bitmap cache is locked on its own instance.
 */
object MarkupRenderer {
    /**
     * With accessOrder true, each get moves an entry to the end, and removeEldestEntry runs after
     * each insert, so once a 13th bitmap is added the least recently used one is dropped.
     */
    private class ImageBitmapCache : LinkedHashMap<String, ImageBitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 12
    }
    /**
     * Holds at most 64 grain shaders, keyed by the full ARGB int of the stroke colour.
     */
    private class ShaderCache : LinkedHashMap<Int, Shader>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Shader>?) = size > 64
    }
    /**
     * Holds at most 64 tape tiles, keyed by the pattern name followed by the colour int written in
     * decimal.
     */
    private class ImageCacheMap : LinkedHashMap<String, Image>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Image>?) = size > 64
    }
    /**
     * Access-ordered maps change their order even on reads, so every access, not just writes, goes
     * through a lock.
     */
    private val imageBitmapCache = ImageBitmapCache()
    private val shaderCache = ShaderCache()
    private val imageCache = ImageCacheMap()

    /**
     * Read once per page into a local in drawPageContents, so a value set while a page is being
     * drawn applies from the next page on; null turns fading off.
     */
    @Volatile
    private var document: AudioMoment? = null

    /**
     * Only used by drawAnnotation: while true, every tape stroke is drawn in the transparent
     * style.
     */
    @Volatile
    private var darkMode: Boolean = false

    fun setDocument(value: AudioMoment?) {
        document = value
    }

    fun setDarkMode(enabled: Boolean) {
        darkMode = enabled
    }

    /** Draws all items of a page, clipped to the draw area unless [clip] is false. */
    fun drawMarkup(scope: DrawScope, page: MarkupPage, scale: Float, measurer: TextMeasurer, options: ReaderStyle = ReaderStyle(), clip: Boolean = true) {
        // Both the clipped and the unclipped paths run the same block, so page drawing stays in
        // one place.
        val block: (DrawScope) -> Unit = { drawPageContents(page, scale, measurer, options, it) }
        if (clip) {
            val size = scope.size
            val dc = scope.drawContext
            // The draw context size is saved along with the canvas state, and both are restored in
            // finally, so an exception while drawing cannot leave the clip on a shared canvas.
            val saved = dc.size
            dc.canvas.save()
            try {
                // Intersecting with the current clip keeps any tighter clip the caller has already
                // set.
                dc.transform.clipRect(0f, 0f, size.width, size.height, ClipOp.Intersect)
                block(scope)
            } finally { dc.canvas.restore(); dc.size = saved }
        } else block(scope)
    }

    /** [drawMarkup] into this draw scope. */
    @JvmName("drawMarkupInto")
    fun DrawScope.drawMarkup(page: MarkupPage, scale: Float, measurer: TextMeasurer, options: ReaderStyle = ReaderStyle(), clip: Boolean = true) =
        drawMarkup(this, page, scale, measurer, options, clip)

    /**
     * Only the low 32 bits of the Long are kept, with alpha in the top byte, so a colour such as
     * 0xFF000000L gives opaque black.
     */
    private fun toColor(argb: Long): Color = Color(argb.toInt())

    /**
     * Parses the stroke from its JSON and outlines it into polygons. It returns before touching
     * the canvas if there is nothing to fill, then chooses paint and blending by pen tool.
     */
    fun drawAnnotation(scope: DrawScope, mark: StrokeMark, scale: Float) {
        val stroke = InkStroke.fromJson(mark.json)
        val outline = InkOutliner.outline(stroke)
        if (outline.polygons.isEmpty()) return
        // Falls back to opaque black when the colour text cannot be parsed.
        val argb = (ColorMath.parseHexColor(stroke.color) ?: 0xFF000000L).toInt()
        val canvas = scope.drawContext.canvas.nativeCanvas
        canvas.save()
        // Scaling the native canvas lets every path below stay in page units; widths that must
        // look constant on screen, as in drawTape, are then divided by scale.
        canvas.scale(scale, scale)
        val paint = SkPaint().apply {
            isAntiAlias = true
            color = argb
        }
        when (stroke.tool) {
            PenType.highlighter, PenType.marker -> {
                // Multiply blending darkens what lies underneath instead of covering it.
                paint.blendMode = BlendMode.MULTIPLY
                canvas.drawPath(buildOutlinePath(outline.polygons), paint)
            }
            // A null revealed flag counts as false, so then only darkMode makes the tape
            // transparent.
            PenType.tape -> drawTape(canvas, stroke, outline, argb, darkMode || stroke.revealed == true, scale)
            PenType.pencil, PenType.crayon -> {
                // The shader gives the colour and grain, and the paint alpha set per group then
                // fades it.
                paint.shader = grainShader(argb)
                // Polygons sharing an alpha are drawn together, lightest first.
                for ((alpha, group) in outline.polygons.groupBy { it.alpha }.toSortedMap()) {
                    // Each group is one path, so overlapping polygons of the same alpha do not
                    // darken twice under winding fill, while different groups do stack; for
                    // example alpha 0.4 becomes 102.
                    paint.alpha = Math.round(alpha * 255).toInt()
                    canvas.drawPath(buildOutlinePath(group), paint)
                }
            }
            else -> canvas.drawPath(buildOutlinePath(outline.polygons), paint)
        }
        canvas.restore()
    }

    /**
     * Merges all polygons into one winding-filled path; polygons with fewer than three points
     * enclose no area and are skipped.
     */
    private fun buildOutlinePath(polygons: List<InkGeometry.Polygon>): SkPath {
        val path = PathBuilder()
        path.setFillType(PathFillMode.WINDING)
        for (polygon in polygons) {
            if (polygon.points.size > 2) {
                path.moveTo(polygon.points[0].x.toFloat(), polygon.points[0].y.toFloat())
                for (point in polygon.points.drop(1)) path.lineTo(point.x.toFloat(), point.y.toFloat())
                path.closePath()
            }
        }
        // detach hands back the built path from the builder.
        return path.detach()
    }

    /**
     * An empty list gives an empty path; closed joins the last point back to the first.
     */
    private fun buildPolylinePath(points: List<InkVector>, closed: Boolean): SkPath {
        val path = PathBuilder()
        if (points.isNotEmpty()) {
            path.moveTo(points[0].x.toFloat(), points[0].y.toFloat())
            for (point in points.drop(1)) path.lineTo(point.x.toFloat(), point.y.toFloat())
            if (closed) path.closePath()
        }
        return path.detach()
    }

    /** Tiled grain texture for pencil and crayon strokes, cached per colour. */
    @Synchronized
    private fun grainShader(argb: Int): Shader = shaderCache.getOrPut(argb) {
        // The grain tile is rendered once per colour onto a 96-pixel raster surface.
        val tileSize = 96
        val surface = Surface.makeRasterN32Premul(tileSize, tileSize)
        val paint = SkPaint().apply { isAntiAlias = true }
        for (dot in InkGeometry.GrainDot.all()) {
            // Keeps the stroke's RGB and swaps in the dot's own alpha, so a dot alpha of 0.5 puts
            // 128 in the top byte.
            paint.color = (argb and 0xFFFFFF) or (Math.round(dot.alpha * 255).toInt() shl 24)
            surface.canvas.drawOval(SkRect.makeXYWH(dot.x.toFloat(), dot.y.toFloat(), dot.size.toFloat(), dot.size.toFloat()), paint)
        }
        // 24 / 96 = 0.25, so one 96-pixel tile spans 24 units in the scaled canvas, and the grain
        // repeats every 24 page units in both directions.
        val tileScale = (24.0 / tileSize).toFloat()
        surface.makeImageSnapshot().makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT, SamplingMode.LINEAR, Matrix33.makeScale(tileScale, tileScale))
    }

    /** Pattern tile for decorated tape, rendered at double density and cached per pattern and colour. */
    @Synchronized
    private fun tapePatternImage(pattern: PaperPattern, argb: Int): Image = imageCache.getOrPut(pattern.name + argb) {
        // The tile is 128 pixels wide but the canvas is scaled by 2, so pattern shapes are laid
        // out in a 64-unit space and keep detail when the tile is scaled up.
        val density = 2f
        val tileSize = (64.0 * density).toInt()
        val surface = Surface.makeRasterN32Premul(tileSize, tileSize)
        val canvas = surface.canvas
        canvas.scale(density, density)
        val paint = SkPaint().apply { isAntiAlias = true }
        // Masking widens the Int as unsigned, so a colour with its top bit set, such as -1,
        // becomes 0xFFFFFFFF instead of a negative Long.
        for (shape in PatternGenerator.buildPattern(pattern, argb.toLong() and 0xFFFFFFFFL)) {
            when (shape) {
                is PatternShape.Fill -> {
                    // One paint is reused for all shapes, so each branch sets its own mode and
                    // colour before drawing.
                    paint.mode = PaintMode.FILL
                    paint.color = shape.argb.toInt()
                    for (points in shape.polygons) canvas.drawPath(buildPolylinePath(points, true), paint)
                }
                is PatternShape.Oval -> {
                    paint.mode = PaintMode.FILL
                    paint.color = shape.argb.toInt()
                    canvas.drawOval(SkRect.makeXYWH(shape.x.toFloat(), shape.y.toFloat(), shape.width.toFloat(), shape.height.toFloat()), paint)
                }
                is PatternShape.Rect -> {
                    paint.mode = PaintMode.FILL
                    paint.color = shape.argb.toInt()
                    canvas.drawRect(SkRect.makeXYWH(shape.x.toFloat(), shape.y.toFloat(), shape.width.toFloat(), shape.height.toFloat()), paint)
                }
                is PatternShape.Lines -> {
                    paint.mode = PaintMode.STROKE
                    paint.color = shape.argb.toInt()
                    paint.strokeWidth = shape.width.toFloat()
                    for (points in shape.lines) canvas.drawPath(buildPolylinePath(points, false), paint)
                }
            }
        }
        // The snapshot is the cached value; the surface is not kept.
        surface.makeImageSnapshot()
    }

    /**
     * Called with the canvas already scaled to page units, so all sizes here are page units.
     */
    private fun drawTape(canvas: SkCanvas, stroke: InkStroke, outline: InkGeometry.Outline, argb: Int, transparent: Boolean, scale: Float) {
        val path = buildOutlinePath(outline.polygons)
        if (transparent) {
            // Faint fill with a dashed border that keeps a constant on-screen size.
            canvas.drawPath(path, SkPaint().apply {
                isAntiAlias = true
                // Keeps the tape's RGB with a low fixed alpha for the faint fill.
                color = (argb and 0xFFFFFF) or 0x24000000
            })
            // Clamping to 0.01 stops a division by zero; at scale 2 the border is 0.5 units (1
            // pixel) wide and the dashes are 2 and 1.5 units, which is 4 and 3 pixels on screen.
            val zoom = scale.coerceAtLeast(0.01f)
            canvas.drawPath(path, SkPaint().apply {
                isAntiAlias = true
                mode = PaintMode.STROKE
                // This alpha literal is out of Int range as written, so it is converted with
                // toInt.
                color = (argb and 0xFFFFFF) or 0x8C000000.toInt()
                strokeWidth = 1 / zoom
                pathEffect = SkPathEffect.makeDash(floatArrayOf(4 / zoom, 3 / zoom), 0f)
            })
            return
        }
        // Soft drop shadow below the tape.
        canvas.save()
        // The shadow is shifted 0.6 units down and blurred before the tape fill is drawn over it,
        // so only its lower edge shows.
        canvas.translate(0f, 0.6f)
        canvas.drawPath(path, SkPaint().apply {
            isAntiAlias = true
            color = 0x38000000
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 0.8f)
        })
        canvas.restore()
        canvas.drawPath(path, SkPaint().apply {
            isAntiAlias = true
            color = argb
        })
        val patternName = stroke.tapePattern
        if (patternName != null) {
            val pattern = PaperPattern.fromName(patternName)
            if (pattern != null) {
                // A solid pattern needs nothing beyond the plain fill already drawn, and an
                // unknown name also leaves just that fill.
                if (pattern == PaperPattern.solid) return
                val image = tapePatternImage(pattern, argb)
                // With no points there is no direction to align the pattern to; once the first
                // point exists, last() cannot fail.
                val start = stroke.points.firstOrNull() ?: return
                val end = stroke.points.last()
                // The pattern follows the direction of the tape from its first to its last point.
                val angle = Math.toDegrees(Math.atan2(end.y - start.y, end.x - start.x)).toFloat()
                // The pattern tile is as wide as the tape, at least 4 units; for width 12 and a
                // 128-pixel image each pixel maps to 12 / 128 = 0.09375 units.
                val tile = max(stroke.width, 4.0).toFloat()
                // The combined matrix scales the tile, turns it to the tape's angle and sets its
                // origin at the first point, so the pattern starts at the beginning of the tape.
                val matrix = Matrix33.makeTranslate(start.x.toFloat(), start.y.toFloat())
                    .makeConcat(Matrix33.makeRotate(angle))
                    .makeConcat(Matrix33.makeScale(tile / image.width, tile / image.height))
                canvas.drawPath(path, SkPaint().apply {
                    isAntiAlias = true
                    shader = image.makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT, SamplingMode.LINEAR, matrix)
                })
            }
        }
    }

    /**
     * Parses the shape from the mark's JSON and draws it with drawStroke.
     */
    private fun drawShape(scope: DrawScope, mark: ShapeMark, scale: Float, measurer: TextMeasurer) =
        drawStroke(scope, PageShape.fromJson(mark.json), scale, measurer)

    /**
     * Draws with Compose in screen pixels, so each point, width and dash length is multiplied by
     * scale here. The optional fill comes first, then the outline stroke, then arrowheads, then
     * the label.
     */
    fun drawStroke(scope: DrawScope, shape: PageShape, scale: Float, measurer: TextMeasurer) {
        val outline = ShapePathBuilder.buildPath(shape)
        // Fewer than two points cannot form a line, and toPath and the label's min and max calls
        // also need a non-empty outline.
        if (outline.size < 2) return
        val color = toColor(ColorMath.parseHexColor(shape.color) ?: 0xFF1C1C1EL)
        // Widths under 0.2 units are raised to 0.2 so the stroke stays visible.
        val lineWidth = max(shape.width, 0.2)
        if (shape.isClosed) {
            val fill = shape.fill
            if (fill != null) {
                val fillArgb = ColorMath.parseHexColor(fill)
                if (fillArgb != null) scope.drawPath(toPath(scale, outline, true), toColor(fillArgb), style = Fill)
            }
        }
        val gaps = ShapePathBuilder.dashPattern(shape.pattern, lineWidth)
        // Dash lengths come in page units and are scaled to pixels; a null pattern leaves the line
        // solid.
        val dash = gaps?.let { PathEffect.dashPathEffect(it.map { gap -> (gap * scale).toFloat() }.toFloatArray()) }
        val trimmed = ShapePathBuilder.shortenedLine(shape)
        if (trimmed.size >= 2)
            // Butt caps are used for dashes because round caps add half a line width at each dash
            // end and would close the gaps.
            scope.drawPath(toPath(scale, trimmed, shape.isClosed), color, style = Stroke(lineWidth.toFloat() * scale,
                cap = if (shape.pattern == LineStyle.dashed) StrokeCap.Butt else StrokeCap.Round, join = StrokeJoin.Round, pathEffect = dash))
        // Arrowheads are closed paths filled with the stroke colour.
        for (head in ShapePathBuilder.arrowheads(shape)) scope.drawPath(toPath(scale, head, true), color)

        // Only closed shapes with non-blank text get a label.
        shape.text?.takeIf { it.isNotBlank() && shape.isClosed }?.let { label ->
            val inset = (lineWidth * 2 + 4).toFloat() * scale
            val xs = outline.map { it.x.toFloat() * scale }
            val ys = outline.map { it.y.toFloat() * scale }
            // The 22-unit font is scaled to pixels; drawLabel skips boxes narrower than 2 pixels,
            // so small shapes lose their label.
            drawLabel(scope, measurer, label, xs.min() + inset, ys.min() + inset,
                xs.max() - xs.min() - 2 * inset,
                ys.max() - ys.min() - 2 * inset, 22f * scale, color, TextAlign.Center, centerVertically = true)
        }
    }

    /**
     * For example x 0.25 gives 250 units, which is 375 pixels at scale 1.5; y and height use
     * pageHeight in place of 1000.
     */
    private fun drawBoxMark(scope: DrawScope, mark: BoxMark, scale: Float, pageHeight: Float, measurer: TextMeasurer, options: ReaderStyle) {
        val box = TextBox.fromJson(mark.json)
        val left = (box.x * 1000).toFloat() * scale
        val top = (box.y * pageHeight).toFloat() * scale
        val width = (box.width * 1000).toFloat() * scale
        val height = (box.height * pageHeight).toFloat() * scale

        val dc = scope.drawContext
        val saved = dc.size
        dc.canvas.save()
        try {
            val t = dc.transform
            // Rotation is in radians about the box centre and covers the fill, text and author
            // line until the finally block restores the canvas.
            if (box.rotation != 0.0) t.rotateRad(box.rotation.toFloat(), Offset(left + width / 2, top + height / 2))
            // Sticky boxes draw their own fill and skip the paragraph while collapsed; other boxes
            // use MarkupTextRenderer for the frame. In both cases the paragraph is skipped when
            // options.languageTag equals the box id.
            if (box.kind == Positioning.sticky) {
                drawBoxFill(scope, mark, left, top, width, height, scale, measurer, options)
                if (!box.collapsed && options.languageTag != box.id) MarkupTextRenderer.drawParagraph(scope, box, scale, pageHeight.toDouble(), measurer) { options.fontFamilyResolver(it) ?: FontFamily.Default }
            } else {
                MarkupTextRenderer.drawBox(scope, box, left, top, width, height, scale)
                if (options.languageTag != box.id) MarkupTextRenderer.drawParagraph(scope, box, scale, pageHeight.toDouble(), measurer) { options.fontFamilyResolver(it) ?: FontFamily.Default }
            }
            val author = mark.authorName
            // Author line: inside the bottom-right corner of stickies, below other boxes.
            if (options.hyphenate && !author.isNullOrEmpty() && !box.collapsed) {
                // Font size follows the zoom but stays at 5 pixels or more.
                val fontPx = max(11f * scale, 5f)
                val color = if (mark.isSticky) Color.Black.copy(alpha = 0.45f)
                            else toColor(ColorMath.parseHexColor(box.textColor) ?: 0xFF3A3A3CL).copy(alpha = 0.55f)
                val layout = measurer.measure(
                    text = "— $author",
                    style = TextStyle(color = color, fontSize = (fontPx / scope.density).sp, fontStyle = FontStyle.Italic),
                    maxLines = 1,
                    constraints = Constraints(maxWidth = max(1f, width * if (mark.isSticky) 0.84f else 1.6f).toInt()))
                // For a 200 × 100 sticky and an 80 × 14 layout, the text starts at left + 106 and
                // top + 82.5; for other boxes it is right-aligned and sits 0.15 of the font size
                // below the bottom.
                val offset = if (mark.isSticky) Offset(left + width - width * 0.07f - layout.size.width, top + height - height * 0.035f - layout.size.height)
                             else Offset(left + width - layout.size.width, top + height + fontPx * 0.15f)
                scope.drawText(layout, topLeft = offset)
            }
        } finally { dc.canvas.restore(); dc.size = saved }
    }

    /**
     * Reads fill colour, opacity and the collapsed flag straight from the mark's JSON. It draws a
     * collapsed note as a small square with page lines, or else a shadow, body, header band and
     * clipped paper texture.
     */
    private fun drawBoxFill(scope: DrawScope, mark: BoxMark, left: Float, top: Float, width: Float, height: Float, scale: Float, measurer: TextMeasurer, options: ReaderStyle) {
        val fillText = (mark.json["fillColor"] as? JsonPrimitive)?.content
        // Forcing the alpha byte to 0xFF makes the body opaque, so transparency comes only from
        // opacity.
        val argb = ColorMath.parseHexColor(fillText)?.let { it or 0xFF000000L } ?: 0xFFFFE680L
        val opacity = (mark.json["opacity"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 1.0
        // A missing or non-numeric opacity counts as 1.0, and 0 is raised to 0.05.
        val alpha = opacity.coerceIn(0.05, 1.0).toFloat()
        val collapsed = (mark.json["collapsed"] as? JsonPrimitive)?.content == "true"
        if (collapsed) {
            // Collapsed sticky: a small square with a few page lines.
            val side = min(max(28f * scale, 14f), min(width, height))
            // The shadow square, 6% of the side lower, is drawn first so the note covers it.
            scope.drawRect(Color.Black.copy(alpha = 0.2f * alpha), Offset(left, top + side * 0.06f), Size(side, side))
            scope.drawRect(toColor(argb), Offset(left, top), Size(side, side), alpha = alpha)
            // Three lines at 1/4.2, 2/4.2 and 3/4.2 of the side, running from 20% to 80% across.
            for (line in 1 until 4) {
                val y = top + side * line / 4.2f
                scope.drawLine(Color.Black.copy(alpha = 0.35f * alpha), Offset(left + side * 0.2f, y), Offset(left + side * 0.8f, y), max(side * 0.05f, 0.6f))
            }
            return
        }
        val shadowOffset = 3 * scale
        // The shadow alpha is 0.168 times the note's alpha, and the offset is at least 1 pixel.
        scope.drawRect(Color.Black.copy(alpha = 0.28f * alpha * 0.6f), Offset(left, top + max(shadowOffset, 1f)), Size(width, height))
        scope.drawRect(toColor(argb), Offset(left, top), Size(width, height), alpha = alpha)
        // A band across the top 12% of the note uses the fill colour mixed with black at 0.08.
        scope.drawRect(RgbColor.fromArgb(argb).mix(RgbColor(0, 0, 0), 0.08).composeAlpha(alpha), Offset(left, top), Size(width, height * 0.12f))
        // The paper texture is clipped to the note body.
        val dc = scope.drawContext
        val saved = dc.size
        dc.canvas.save()
        try {
            dc.transform.clipRect(left, top, left + width, top + height, ClipOp.Intersect)
            drawPaperPattern(scope, mark.paper, left, top, width, height, scale, alpha)
        } finally { dc.canvas.restore(); dc.size = saved }
    }

    /**
     * Lines are 22 units apart, scaled and at least 4 pixels, so dense patterns stay readable at
     * low zoom.
     */
    private fun drawPaperPattern(scope: DrawScope, paper: PaperStyle, left: Float, top: Float, width: Float, height: Float, scale: Float, alpha: Float) {
        val pitch = max(22 * scale, 4f)
        val ink = Color.Black.copy(alpha = 0.13f * alpha)
        when (paper) {
            PaperStyle.lined, PaperStyle.legal -> {
                // With height 200 at scale 1, lines start 36 down and repeat every 22, which gives
                // 8 lines.
                var y = top + height * 0.18f; while (y < top + height) { scope.drawLine(ink, Offset(left, y), Offset(left + width, y), max(0.8f * scale, 0.4f)); y += pitch }
                // The red margin line of legal paper sits at 10% of the width.
                if (paper == PaperStyle.legal) scope.drawLine(Color.Red.copy(alpha = 0.45f * alpha), Offset(left + width * 0.1f, top), Offset(left + width * 0.1f, top + height), max(0.8f * scale, 0.4f))
            }
            PaperStyle.grid -> {
                // Grid lines are 0.8 pitch apart, starting at the left and top edges.
                var x = left; while (x < left + width) { scope.drawLine(ink, Offset(x, top), Offset(x, top + height), max(0.6f * scale, 0.3f)); x += pitch * 0.8f }
                var y = top; while (y < top + height) { scope.drawLine(ink, Offset(left, y), Offset(left + width, y), max(0.6f * scale, 0.3f)); y += pitch * 0.8f }
            }
            PaperStyle.dotted -> {
                // Dots start 0.4 pitch inside the edges and are 0.8 pitch apart on both axes.
                val dotSize = max(1.4f * scale, 0.8f); var x = left + pitch * 0.4f
                while (x < left + width) { var y = top + pitch * 0.4f; while (y < top + height) { scope.drawCircle(Color.Black.copy(alpha = 0.22f * alpha), dotSize / 2, Offset(x, y)); y += pitch * 0.8f }; x += pitch * 0.8f }
            }
            PaperStyle.kraft -> {
                // Scattered short fibers from a fixed seed, so the texture is stable between frames.
                val rnd = Random(7L); val fiber = Color(0.35f, 0.24f, 0.08f, 0.1f * alpha)
                // About six fibres per pitch square, capped at 4000; a 200 × 100 note at scale 1
                // gets 20000 / 484 × 6 ≈ 247.9, which is 247 fibres.
                val count = ((width * height / max(pitch * pitch, 1f)) * 6).toInt().coerceAtMost(4000)
                repeat(count) { val x = left + rnd.nextFloat() * width; val y = top + rnd.nextFloat() * height
                    scope.drawLine(fiber, Offset(x, y), Offset(x + pitch * 0.3f, y + pitch * 0.1f), max(0.6f * scale, 0.3f)) }
            }
            PaperStyle.parchment -> {
                // The gradient is clear out to 55% of its radius and darkens to a brown tint at
                // the rim; the radius is 72% of the longer side and at least 1.
                scope.drawRect(Brush.radialGradient(0.55f to Color.Transparent, 1.0f to Color(0.47f, 0.31f, 0.08f, 0.18f * alpha), center = Offset(left + width / 2, top + height / 2), radius = max(max(width, height) * 0.72f, 1f)), Offset(left, top), Size(width, height))
            }
            PaperStyle.plain, PaperStyle.clear -> Unit
        }
    }

    private fun drawLabel(scope: DrawScope, measurer: TextMeasurer, text: String, x: Float, y: Float, width: Float, height: Float, fontPx: Float, color: Color, textAlign: TextAlign, bold: Boolean = false, italic: Boolean = false, centerVertically: Boolean = false) {
        // Empty text, boxes narrower than 2 pixels or fonts under 1 pixel draw nothing.
        if (text.isEmpty() || width < 2f || fontPx < 1f) return
        val layout = measurer.measure(text = text, style = TextStyle(color = color, fontSize = (fontPx / scope.density).sp,
            fontWeight = if (bold) FontWeight.Bold else null, fontStyle = if (italic) FontStyle.Italic else null, textAlign = textAlign),
            constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1)))
        // max(0, ...) puts text taller than the box at y instead of above it.
        scope.drawText(layout, topLeft = Offset(x, if (centerVertically) y + max(0f, (height - layout.size.height) / 2) else y))
    }

    /**
     * Placed with the same fraction-to-units mapping as drawBoxMark, then cropped, rotated,
     * flipped and faded by opacity.
     */
    private fun drawImageItem(scope: DrawScope, mark: ImageMark, scale: Float, pageHeight: Float, options: ReaderStyle) {
        val left = (mark.x * 1000).toFloat() * scale
        val top = (mark.y * pageHeight).toFloat() * scale
        val width = (mark.width * 1000).toFloat() * scale
        val height = (mark.height * pageHeight).toFloat() * scale

        val file = (mark.json["file"] as? JsonPrimitive)?.content
        // Decoded bitmaps are cached by file name, or by id and data length.
        val bitmap = synchronized(imageBitmapCache) {
            // The fallback key joins the id and the length of the data element's text, for example
            // "a|1000".
            val key = file ?: "${mark.id}|${mark.json["data"]?.toString()?.length ?: 0}"
            imageBitmapCache[key] ?: run {
                // For a file, the loader from options is tried first, then the mark's own decoded
                // data.
                val bytes = file?.let { path -> options.markupOptions?.load(path) ?: mark.decodedData } ?: mark.decodedData
                bytes?.let { data ->
                    runCatching { Image.makeFromEncoded(data).toComposeImageBitmap() }
                        .getOrNull()?.also { imageBitmapCache[key] = it }
                }
            }
        }
        // Placeholder opacity follows the mark's opacity, as the image would.
        if (bitmap == null) {
            // Without image data, a translucent placeholder fills the image bounds.
            val dc = scope.drawContext
            val saved = dc.size
            dc.canvas.save()
            try {
                val t = dc.transform
                if (mark.rotation != 0.0) t.rotateRad(mark.rotation.toFloat(), Offset(left + width / 2, top + height / 2))
                scope.drawRect(Color(0x33787880), Offset(left, top), Size(width, height), alpha = mark.opacity.toFloat())
            } finally { dc.canvas.restore(); dc.size = saved }
            return
        }
        // Crop is given as fractions of the source bitmap size.
        val crop = mark.crop

        val dc = scope.drawContext
        val saved = dc.size
        dc.canvas.save()
        try {
            val t = dc.transform
            if (mark.rotation != 0.0) t.rotateRad(mark.rotation.toFloat(), Offset(left + width / 2, top + height / 2))
            // A negative scale about the centre mirrors the image in place.
            if (mark.isFlipX || mark.isFlipY) t.scale(if (mark.isFlipX) -1f else 1f, if (mark.isFlipY) -1f else 1f, Offset(left + width / 2, top + height / 2))
            val srcOffset = IntOffset((crop[0].toDouble() * bitmap.width).toInt(), (crop[1].toDouble() * bitmap.height).toInt())
            val srcSize = IntSize((crop[2].toDouble() * bitmap.width).toInt().coerceAtLeast(1), (crop[3].toDouble() * bitmap.height).toInt().coerceAtLeast(1))
            // toInt truncates the destination toward zero, and sizes are at least 1 pixel.
            scope.drawImage(bitmap, srcOffset, srcSize, IntOffset(left.toInt(), top.toInt()), IntSize(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1)), alpha = mark.opacity.toFloat())
        } finally { dc.canvas.restore(); dc.size = saved }
    }

    /** Draws every item of the page in order, then the optional badges. */
    private fun drawPageContents(page: MarkupPage, scale: Float, measurer: TextMeasurer, options: ReaderStyle, scope: DrawScope) {
        // The volatile field is read once, so every item on this page is checked against the same
        // value.
        val current = document
        // Later items in allZ are drawn over earlier ones.
        for (item in page.allZ) {
            val json: JsonObject = when (item) {
                is Mark.Stroke -> item.mark.json
                is Mark.Shape -> item.mark.json
                is Mark.Box -> item.mark.json
                is Mark.Image -> item.mark.json
            }
            // Items flagged by the recency check are drawn faded.
            val faded = current != null && RecencyChecker.isNewerThan(json, current)
            // The whole item is drawn into one layer and composited at 16%, so parts overlapping
            // within the item do not stack their alpha; the huge bounds keep the layer from
            // cropping the item.
            if (faded) scope.drawContext.canvas.saveLayer(Rect(-100000f, -100000f, 100000f, 100000f), Paint().apply { alpha = 0.16f })
            when (item) {
                is Mark.Stroke -> drawAnnotation(scope, item.mark, scale)
                is Mark.Shape -> drawShape(scope, item.mark, scale, measurer)
                is Mark.Box -> drawBoxMark(scope, item.mark, scale, page.pdfCoordinateScale.toFloat(), measurer, options)
                is Mark.Image -> drawImageItem(scope, item.mark, scale, page.pdfCoordinateScale.toFloat(), options)
            }
            // Restoring composites the faded layer onto the page.
            if (faded) scope.drawContext.canvas.restore()
        }
        // Badges are drawn after every item, so they sit on top, and only when options.embedFonts
        // is set.
        if (options.embedFonts)
            for (badge in BadgeLocator.badgesOf(page))
                scope.drawSunburst(Color(0xFF007AFF), 22f * scale, Offset(badge.centre.x.toFloat() * scale, badge.centre.y.toFloat() * scale))
    }

    /**
     * Callers must pass at least one point, since points[0] is read directly; coordinates are
     * scaled to pixels here.
     */
    private fun toPath(scale: Float, points: List<InkVector>, closed: Boolean): Path {
        val path = Path()
        path.moveTo(points[0].x.toFloat() * scale, points[0].y.toFloat() * scale)
        for (point in points.drop(1)) path.lineTo(point.x.toFloat() * scale, point.y.toFloat() * scale)
        if (closed) path.close()
        return path
    }
}

/**
 * A link badge: a disc with eight rays around it, [size] across, centred on [center].
 */
fun DrawScope.drawSunburst(color: Color, size: Float, center: Offset) {
    // For size 44 the outer radius is 22 and the disc radius is 11.
    val outer = size / 2
    // The disc takes the inner half; the rays run from just outside it to the outer edge.
    drawCircle(color, outer * 0.5f, center)
    // Rays are 8% of the size thick, at least 1 pixel; for size 44 that is 3.52 and each ray runs
    // from 14.3 to 22 out.
    val width = max(size * 0.08f, 1f)
    for (ray in 0 until 8) {
        // Rays are 45° apart starting along +x; with y pointing down on screen they go round
        // clockwise.
        val angle = ray * Math.PI / 4
        val dx = Math.cos(angle).toFloat()
        val dy = Math.sin(angle).toFloat()
        drawLine(
            color,
            Offset(center.x + dx * outer * 0.65f, center.y + dy * outer * 0.65f),
            Offset(center.x + dx * outer, center.y + dy * outer),
            width,
            StrokeCap.Round,
        )
    }
}
