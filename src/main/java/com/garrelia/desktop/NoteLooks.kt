/*
 * Turns a note's style settings into Compose colours, fonts and drawing, and renders a note as
 * marked passage text, a pin glyph or a framed card. Text marks go from MarkedText, which keeps
 * the latest TextLayoutResult, through drawTextMarks and findHighlightRects, which turn a
 * character range into one rectangle per wrapped line. The MarkShapes geometry for those
 * rectangles is then painted by drawMarks. NoteCard takes its ink, size and outline from the
 * style, builds its text with buildStyledText and globalFontFamily, and wraps it in a frame for
 * its shape over a paper texture. NoteStylePreview puts these together into a sample passage with
 * its note.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.RgbColor
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.PaperStyle
import com.garrelia.core.model.Scope
import com.garrelia.core.notes.MarkShapes
import com.garrelia.core.notes.MarkShapes.MarkShape
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import androidx.compose.material3.Text

/** Default ink for notes drawn on a paper face. */
val fallbackColor = Color(0xFF1C1C1E)

/**
 * Uses full alpha, so any transparency of the note is applied elsewhere, as in toArgb.
 */
fun NoteStyle.inkColor(): Color = inkColor.composeAlpha()

fun NoteStyle.highlightColor(): Color = borderColor.composeAlpha()

/**
 * Clear paper gives no fill, so the page shows through the card.
 */
fun NoteStyle.backgroundColor(): Color =
    if (paper == PaperStyle.clear) Color.Transparent else backgroundColor.composeAlpha()

/**
 * Null both when no words colour is set and when the hex string does not parse; NoteCard then
 * falls back to other inks.
 */
fun NoteStyle.parseColor(): Color? =
    wordsColor?.let { c -> RgbColor.parseHex(c)?.composeAlpha() }

/**
 * Clear paper alone counts as unframed even for a framed shape; NoteCard then blends its ink with
 * the page instead of using fallbackColor.
 */
fun NoteStyle.isUnframed(): Boolean =
    paper == PaperStyle.clear ||
        shape == NoteDisplayStyle.plain ||
        shape == NoteDisplayStyle.inline

/**
 * Maps the 0..1 alpha onto 0..255 with rounding; 0.5 gives 127.5, which rounds to 128, and values
 * outside the range are clamped first.
 */
fun RgbColor.composeAlpha(a: Float = 1f): Color =
    Color(red, green, blue, (a.coerceIn(0f, 1f) * 255).roundToInt())

/**
 * Puts the opacity in the top byte and keeps only the low 24 RGB bits of the ink. Opacity 0.5
 * gives 128, so the result is 0x80 followed by the ink's RGB.
 */
fun NoteStyle.toArgb(): Long =
    (opacityOrDefault.coerceIn(0.0, 1.0) * 255).roundToLong() shl 24 or
        (inkColor.argb and 0xFFFFFFL)

/**
 * Linear mix per channel, alpha included: f is the share of the receiver, so f = 1 returns the
 * receiver and f = 0 returns other.
 */
fun Color.blend(f: Float, other: Color) = Color(
    red = red * f + other.red * (1 - f),
    green = green * f + other.green * (1 - f),
    blue = blue * f + other.blue * (1 - f),
    alpha = alpha * f + other.alpha * (1 - f)
)

/**
 * 78% note ink and 22% page ink, which pulls the ink toward the page's own text colour.
 */
fun NoteStyle.inkOnPage(pageInk: Color): Color = inkColor().blend(0.78f, pageInk)

/** The font family [style] asks for, or null when it leaves the choice to the caller. */
fun LibraryController.globalFontFamily(style: NoteStyle): FontFamily? {
    // Reads the loader's version; the value itself is unused.
    FontLoader.version
    // Book returns null, so the caller's fallback family is used. Family and Own each try a lookup
    // first, then fall back to a generic serif or sans family or to the writing family.
    return when (val s = style.font) {
        Scope.Writing -> FontLoader.getFontFamily(style.writing)
        Scope.Book -> null
        is Scope.Family -> resolveFamily(this, s.family) ?: (if (s.family.usesFallback) FontFamily.Serif else FontFamily.SansSerif)
        is Scope.Own -> bookmarkStore.getFontFamily(s.name) ?: FontLoader.getFontFamily(style.writing)
    }
}

fun LibraryController.buildStyledText(
    style: NoteStyle,
    text: String,
    size: TextUnit,
    color: Color,
    chrome: FontFamily? = null
): AnnotatedString {
    // Clamped to 100..900, the range FontWeight accepts; with no boldness set the weight stays
    // null and the default applies.
    val weight = style.boldnessWeight?.let { FontWeight(it.coerceIn(100, 900)) }
    // The style's own family wins; [chrome] is only the fallback.
    val wordGap = style.wordSpacing ?: 0.0
    // Only a positive letter gap sets em spacing; zero or negative leaves it unspecified. Both
    // gaps still go to applyWordSpacing below.
    val gap = style.letterSpacing ?: 0.0
    val span = SpanStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = globalFontFamily(style) ?: chrome,
        letterSpacing = if (gap > 0.0) gap.em else TextUnit.Unspecified
    )
    // A single span covers the whole text, so every character shares colour, size, weight and
    // family.
    return AnnotatedString(text, listOf(AnnotatedString.Range(span, 0, text.length))).applyWordSpacing(wordGap, gap)
}

/**
 * Page rectangles covering the text of [range] in a [TextLayoutResult], one per wrapped
 * line. Each box spans the font size around its own line's baseline, clamped to the line.
 */
fun findHighlightRects(result: TextLayoutResult, range: IntRange): List<TextMarkLine> {
    val text = result.layoutInput.text.text
    // An empty range or empty text gives no rectangles, so callers draw nothing.
    if (range.isEmpty() || text.isEmpty()) return emptyList()
    val length = text.length
    // Both ends are clamped into the text, and last is never below first. For range 3..99 on a
    // 10-character text this gives first 3, last 9.
    val first = range.first.coerceIn(0, length - 1)
    val last = range.last.coerceIn(first, length - 1)
    val fontSize = result.layoutInput.style.fontSize
    val density = result.layoutInput.density
    // Converts sp to pixels: 15sp at density 2 and font scale 1 is 30px. A size that is not in sp,
    // such as em, uses 16px.
    val fontPx = if (fontSize.isSp) fontSize.value * density.density * density.fontScale else 16f
    val rects = ArrayList<TextMarkLine>()
    // Visits every wrapped line the range touches, from the line of first through the line of
    // last.
    for (line in result.getLineForOffset(first)..result.getLineForOffset(last)) {
        val start = maxOf(first, result.getLineStart(line))
        // getLineEnd is exclusive, so the -1 makes end the last visible character of this line
        // that is still within the range.
        val end = minOf(last, result.getLineEnd(line, visibleEnd = true) - 1)
        if (end < start) continue
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var inkChars = 0
        for (i in start..end) {
            val box = result.getBoundingBox(i)
            // Zero-width boxes, such as line breaks, would widen nothing, so they are skipped and
            // not counted.
            if (box.right - box.left <= 0f) continue
            left = minOf(left, box.left)
            right = maxOf(right, box.right)
            // Whitespace still widens the box but is not counted, so the character count holds
            // only visible characters.
            if (!text[i].isWhitespace()) inkChars += 1
        }
        // A line whose characters all had zero width gives no rectangle.
        if (right <= left) continue
        val baseline = result.getLineBaseline(line)
        // At 30px the box runs from 27.6px above the baseline to 7.8px below it, clipped to the
        // line's top and bottom.
        rects += TextMarkLine(
            PageRect(
                left.toDouble(),
                maxOf(result.getLineTop(line), baseline - fontPx * 0.92f).toDouble(),
                right.toDouble(),
                minOf(result.getLineBottom(line), baseline + fontPx * 0.26f).toDouble(),
            ),
            inkChars,
        )
    }
    // One entry per line that has visible width, so the list can be shorter than the number of
    // lines spanned.
    return rects
}

/** Draw note marks from the [MarkShapes] geometry. */
fun DrawScope.drawMarks(marks: List<MarkShape>) {
    // Shapes are painted in list order, so later marks cover earlier ones. Each argb Long is cut
    // to Int and read as ARGB.
    marks.forEach { mark ->
        when (mark) {
            is MarkShape.Fill -> drawRoundRect(
                color = Color(mark.argb.toInt()),
                topLeft = Offset(mark.rect.left.toFloat(), mark.rect.top.toFloat()),
                size = Size(mark.rect.width.toFloat(), mark.rect.height.toFloat()),
                cornerRadius = CornerRadius(mark.radius.toFloat())
            )
            is MarkShape.Outline -> drawRoundRect(
                color = Color(mark.argb.toInt()),
                topLeft = Offset(mark.rect.left.toFloat(), mark.rect.top.toFloat()),
                size = Size(mark.rect.width.toFloat(), mark.rect.height.toFloat()),
                cornerRadius = CornerRadius(mark.radius.toFloat()),
                style = Stroke(mark.width.toFloat())
            )
            is MarkShape.Line -> {
                // With no points the path stays empty; with one point it is only a moveTo and
                // draws nothing visible.
                val path = Path().apply {
                    mark.points.firstOrNull()?.let { moveTo(it.first.toFloat(), it.second.toFloat()) }
                    mark.points.drop(1).forEach { lineTo(it.first.toFloat(), it.second.toFloat()) }
                }
                // A dash pattern needs at least an on and an off length, so shorter lists draw a
                // solid line.
                val dash = if (mark.dashes.size >= 2) {
                    PathEffect.dashPathEffect(mark.dashes.map { it.toFloat() }.toFloatArray(), 0f)
                } else {
                    null
                }
                drawPath(
                    path = path,
                    color = Color(mark.argb.toInt()),
                    style = Stroke(mark.width.toFloat(), cap = StrokeCap.Round, pathEffect = dash)
                )
            }
            is MarkShape.Wave -> {
                // Each curve pair is a control point and an end point, each starting where the
                // previous one ended.
                val path = Path().apply {
                    moveTo(mark.start.first.toFloat(), mark.start.second.toFloat())
                    mark.curves.forEach { (a, b) ->
                        quadraticTo(
                            a.first.toFloat(), a.second.toFloat(),
                            b.first.toFloat(), b.second.toFloat()
                        )
                    }
                }
                drawPath(path, Color(mark.argb.toInt()), style = Stroke(mark.width.toFloat(), cap = StrokeCap.Round))
            }
            is MarkShape.Dot -> drawCircle(
                Color(mark.argb.toInt()),
                mark.radius.toFloat(),
                Offset(mark.centreX.toFloat(), mark.centreY.toFloat())
            )
        }
    }
}

fun DrawScope.drawTextMarks(
    result: TextLayoutResult,
    range: IntRange,
    style: NoteStyle
) {
    // Coloured words are shown through the text colour in MarkedText, and no-mark draws nothing,
    // so neither adds shapes.
    if (style.mark == MarkStyle.colouredWords || style.mark == MarkStyle.noMark) return
    // Each line's rectangle and visible-character count, the canvas density and the style's ARGB
    // go to MarkShapes, and the shapes it returns are painted.
    findHighlightRects(result, range).forEach { line ->
        drawMarks(MarkShapes.createMarks(style, line.rect, line.characters, density.toDouble(), style.toArgb()))
    }
}

@Composable
fun MarkedText(
    text: String,
    style: NoteStyle,
    fontSize: TextUnit = 15.sp,
    italic: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    color: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier
) {
    // Stays null until the first layout, so the first frame shows text without marks. Writing the
    // state in onTextLayout triggers a redraw with marks.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Coloured-words marking recolours the text itself with the highlight colour instead of
    // drawing behind it.
    val textColor = if (style.mark == MarkStyle.colouredWords) style.highlightColor() else color
    Text(
        text,
        modifier.padding(horizontal = 2.dp, vertical = 3.dp).drawBehind {
            // The range covers the whole string, so every wrapped line can get marks.
            layout?.let { drawTextMarks(it, 0 until text.length, style) }
        },
        color = textColor,
        fontSize = fontSize,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        onTextLayout = { layout = it }
    )
}

@Composable
fun NotePin(style: NoteStyle, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        // Uses the smaller side, so the pin stays round in a canvas that is not square.
        drawPinIcon(style.highlightColor(), this.size.minDimension)
    }
}

/** Map-pin glyph drawn at [center]; by default the middle of a [size] square. */
fun DrawScope.drawPinIcon(
    color: Color,
    size: Float,
    center: Offset = Offset(size / 2, size / 2)
) {
    // The disc's diameter is size; everything below is drawn in white or in the disc colour on top
    // of it.
    drawCircle(color, size / 2, center)
    // The white body is half the disc wide and 36% tall, raised by 4% of size. For size 16 that is
    // 8 by 5.76, 0.64 up.
    val body = size * 0.50f
    val bodyH = size * 0.36f
    drawRoundRect(
        Color.White,
        topLeft = Offset(center.x - body / 2, center.y - bodyH / 2 - size * 0.04f),
        size = Size(body, bodyH),
        cornerRadius = CornerRadius(bodyH * 0.30f)
    )
    // A small triangle at the lower left of the body that points down and left, making the
    // speech-bubble tail.
    val tail = Path().apply {
        val y = center.y + bodyH / 2 - size * 0.05f
        moveTo(center.x - body * 0.22f, y)
        lineTo(center.x - body * 0.34f, center.y + bodyH / 2 + size * 0.10f)
        lineTo(center.x - body * 0.02f, y)
        close()
    }
    drawPath(tail, Color.White)
    // Two text-like lines inside the body, the second shorter, placed 32% of the body height apart
    // and at least 1px thick.
    repeat(2) { row ->
        drawRect(
            color,
            Offset(center.x - body * 0.32f, center.y - bodyH * 0.20f + row * bodyH * 0.32f - size * 0.04f),
            Size(body * (if (row == 0) 0.64f else 0.40f), maxOf(1f, size * 0.05f))
        )
    }
}

/** Two outlined links in white over a [color] disc at [center]. */
fun DrawScope.drawLinkIcon(color: Color, size: Float, center: Offset) {
    drawCircle(color, size / 2, center)
    // The stroke is 10% of size with a 1px floor, so small icons still show outlines.
    val stroke = Stroke(maxOf(1f, size * 0.1f), cap = StrokeCap.Round)
    val unit = size * 0.16f
    // side -1 shifts a link left and down, and side 1 shifts it right and up, by 0.55 unit each
    // way, so the two links overlap on a diagonal.
    for (side in listOf(-1f, 1f)) {
        drawRoundRect(
            Color.White,
            topLeft = Offset(
                center.x - unit * 1.4f + side * unit * 0.55f - unit * 0.2f,
                center.y - unit * 0.75f + -side * unit * 0.55f
            ),
            size = Size(unit * 2.2f, unit * 1.5f),
            cornerRadius = CornerRadius(unit * 0.75f),
            style = stroke
        )
    }
}

/** Faint paper texture for a note body, with line widths and spacing multiplied by [scale]. */
fun DrawScope.drawPaperPattern(paper: PaperStyle, scale: Float) {
    // Faint shared ink for the ruled and grid lines; the kraft, legal and dotted patterns use
    // their own colours.
    val mark = Color.Black.copy(alpha = 0.12f)
    when (paper) {
        PaperStyle.plain, PaperStyle.clear -> Unit
        PaperStyle.kraft -> {
            var x = 0f
            // Lines slope left by 0.45 of the height, so starts run past the width and lines that
            // begin off the right edge still cross the lower right.
            while (x < size.width + size.height) {
                drawLine(
                    color = Color(0xFFA52A2A).copy(alpha = 0.08f),
                    start = Offset(x, 0f),
                    end = Offset(x - size.height * 0.45f, size.height),
                    strokeWidth = 0.6f * scale
                )
                x += 3f * scale
            }
        }
        PaperStyle.parchment -> {
            // Transparent at the centre and darkening toward the edge. The radius has a 1px floor,
            // so a zero-size canvas still gets a positive radius.
            drawRect(Brush.radialGradient(
                colors = listOf(Color.Transparent, Color(0xFFA52A2A).copy(alpha = 0.14f)),
                center = Offset(size.width / 2, size.height / 2),
                radius = maxOf(maxOf(size.width, size.height) * 0.7f, 1f)
            ))
        }
        PaperStyle.legal, PaperStyle.lined -> {
            // The first rule is one spacing below the top and never on the top edge; at scale 2
            // the rules are 38px apart.
            var y = 19f * scale
            while (y < size.height) {
                drawRect(mark, Offset(0f, y), Size(size.width, 0.7f * scale))
                y += 19f * scale
            }
            if (paper == PaperStyle.legal) {
                drawRect(Color.Red.copy(alpha = 0.45f), Offset(22f * scale, 0f), Size(0.8f * scale, size.height))
            }
        }
        PaperStyle.grid -> {
            var x = 0f
            while (x < size.width) {
                drawRect(mark, Offset(x, 0f), Size(0.6f * scale, size.height)); x += 12f * scale
            }
            var y = 0f
            while (y < size.height) {
                drawRect(mark, Offset(0f, y), Size(size.width, 0.6f * scale)); y += 12f * scale
            }
        }
        // Dots start half a step in, so they sit in the middle of 12-unit cells.
        PaperStyle.dotted -> {
            var y = 6f * scale
            while (y < size.height) {
                var x = 6f * scale
                while (x < size.width) {
                    drawCircle(Color.Black.copy(alpha = 0.25f), 0.9f * scale, Offset(x, y))
                    x += 12f * scale
                }
                y += 12f * scale
            }
        }
    }
}

@Composable
fun NoteCard(
    style: NoteStyle,
    text: String,
    compact: Boolean = false,
    size: TextUnit? = null,
    /** Text colour of the page under the note; an unframed note without a colour of its own
     * blends its ink with it. */
    pageInk: Color? = null,
    author: String? = null,
    maxLines: Int = if (compact) 2 else 6,
    /** Family of the book the note belongs to, used when the style sets no font. */
    bookFamily: FontFamily? = null,
    modifier: Modifier = Modifier
) {
    // Shapes that are not framed render nothing here.
    if (!style.shape.isFramed) return
    val appState = LocalAppState.current
    val bg = style.backgroundColor()
    val outline = style.highlightColor()
    val typedWords = style.parseColor()
    // A parsed words colour wins. Otherwise an unframed note blends 72% of its ink with the page
    // ink, or uses its outline colour with no page ink. A framed note uses fallbackColor.
    val ink = typedWords ?: if (style.isUnframed()) {
        if (pageInk != null) style.inkColor().blend(.72f, pageInk) else outline
    } else fallbackColor
    // Scales the base size so that a scale of 0.85 gives exactly 15sp, or 11sp when compact. A
    // scale of 1.0 gives about 17.6sp.
    val fontSize = size ?: ((if (compact) 11f else 15f) * (style.sizeScale / 0.85).toFloat()).sp
    val shape = when (style.shape) {
        NoteDisplayStyle.bubble -> RoundedCornerShape(if (compact) 8.dp else 12.dp)
        NoteDisplayStyle.callout -> RoundedCornerShape(4.dp)
        NoteDisplayStyle.label -> CircleShape
        else -> RoundedCornerShape(2.dp)
    }
    val contentModifier = Modifier.padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 4.dp else 8.dp)
    // Shared by every frame below, so each shape only changes the frame around this column.
    val cardContent = @Composable {
        Column(
            contentModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // bookFamily is passed as the fallback family, so it applies only when the style's
            // font setting resolves to null.
            Text(
                appState.buildStyledText(style, text, fontSize, ink, bookFamily),
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
                style = TextStyle(lineHeight = 1.35.em)
            )
            if (author != null) {
                Text(
                    author,
                    Modifier.align(Alignment.End),
                    color = ink.copy(alpha = .6f),
                    fontSize = fontSize * .72f,
                    fontStyle = FontStyle.Italic
                )
            }
        }
    }
    // Density is the pattern scale, so rule spacing and thickness are in dp and look the same at
    // any screen density.
    val base = Modifier.background(bg, shape).drawBehind { drawPaperPattern(style.paper, density) }
    when (style.shape) {
        // Bordered body with a small tail above its top edge in the body colour.
        NoteDisplayStyle.bubble -> Box(modifier.padding(top = 6.dp)) {
            Box(base.border(0.8.dp, outline.copy(alpha = .35f), shape)) {
                cardContent()
            }
            Canvas(Modifier.align(Alignment.TopStart).offset(14.dp, (-6).dp).size(12.dp, 7.dp)) {
                val tail = Path().apply {
                    moveTo(0f, this@Canvas.size.height)
                    lineTo(this@Canvas.size.width / 2, 0f)
                    lineTo(this@Canvas.size.width, this@Canvas.size.height)
                    close()
                }
                // The tail is filled with the body colour, so it joins the body; it has no border.
                drawPath(tail, bg)
            }
        }
        // Side bar matching the card's height.
        NoteDisplayStyle.callout -> Row(
            modifier.height(IntrinsicSize.Min).clip(shape).then(base),
            verticalAlignment = Alignment.Top
        ) { Box(Modifier.width(3.dp).fillMaxHeight().background(outline)); cardContent() }
        NoteDisplayStyle.label -> Box(
            modifier.then(base).border(0.6.dp, outline.copy(alpha = .45f), shape)
        ) { cardContent() }
        // Tilted two degrees with a shadow, and given a minimum width so short text still looks
        // like a note.
        NoteDisplayStyle.sticky -> Box(
            modifier.widthIn(min = if (compact) 60.dp else 120.dp).rotate(-2f).shadow(2.dp, shape).then(base)
        ) { cardContent() }
        // Margin quote with a leading bar.
        NoteDisplayStyle.quote -> Row(
            modifier.height(IntrinsicSize.Min).background(bg).drawBehind { drawPaperPattern(style.paper, density) }
        ) {
            Box(Modifier.width(2.dp).fillMaxHeight().background(outline.copy(alpha = .6f)))
            cardContent()
        }
        else -> Box(modifier) { cardContent() }
    }
}

@Composable
fun NoteStylePreview(
    style: NoteStyle,
    quote: String = Localizer.localize("A passage you marked"),
    text: String = Localizer.localize("Your thoughts on it"),
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The semantics merge the whole preview into one description, so screen readers read the quote
    // and note once.
    Column(
        modifier.clearAndSetSemantics {
            // Empty strings are dropped, so an empty note gives only the quote with no trailing
            // comma.
            contentDescription = listOf(quote, text).filter(String::isNotEmpty).joinToString(", ")
        },
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            MarkedText(
                quote,
                style = style,
                fontSize = if (compact) 11.sp else 15.sp,
                maxLines = 2
            )
            // A pin stands in for the card when the shape is a tip or a framed note has no text.
            if (style.shape == NoteDisplayStyle.tip || (style.shape.isFramed && text.isEmpty())) {
                NotePin(style, if (compact) 12.dp else 16.dp)
            }
            // An inline note goes in the same row as the quote; other framed shapes go below it.
            if (style.shape == NoteDisplayStyle.inline && text.isNotEmpty()) {
                NoteCard(style, text, compact = compact)
            }
        }
        // Excluding inline keeps an inline note from being drawn twice, once in the row and once
        // below it.
        if (style.shape.isFramed && style.shape != NoteDisplayStyle.inline && text.isNotEmpty()) {
            NoteCard(style, text, compact = compact)
        }
    }
}
