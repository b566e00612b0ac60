/*
 * Lays out and paints a PDF page's note cards, highlights and glyphs, and shows the context menu
 * for a text selection. layoutNotes turns the page's ReadingNotes into PdfNoteDrawn entries
 * through PdfNoteItem.layoutNote, with geometry in page points. It measures card text at density 1
 * through measureNoteHeight. drawNotes then scales that geometry by the view scale and paints
 * marks, pin and link icons and cards. drawNoteBox builds each card outline and drawNoteShape
 * fills paper, ruling, decoration and text. Layout and drawing both build card text with
 * buildNoteText, so the measured height matches what is drawn once scaled. PdfChoiceMenu is a
 * popup anchored to a 1dp box that hands every choice back to the caller's callbacks.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.appearanceOrDefault
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.PaperStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.author
import com.garrelia.core.model.link
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.notes.MarkShapes
import com.garrelia.core.notes.NoteLinker
import com.garrelia.core.notes.PdfNoteItem
import kotlin.math.max
import kotlin.math.min
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/*
 * Note overlay for the PDF reader: lays out and draws a page's note cards and highlights,
 * and shows the selection menu.
 */

fun findNoteColorIndex(note: ReadingNote): Int? = NoteLinker.parsePageNumber(note) ?: note.page

/** Virtual-highlight tint for a legacy note `color` (yellow/green/blue/pink/purple). */
fun highlightColorValue(color: NoteColor): Long? = when (color) {
    // Each value goes to Color(Long) as a packed ARGB value. Any color not listed maps to null,
    // and layoutNotes then stores no legacy fill for the note.
    NoteColor.yellow -> 0x80FFCC00
    NoteColor.green -> 0x7334C759
    NoteColor.blue -> 0x66007AFF
    NoteColor.pink -> 0x66FF2D55
    NoteColor.purple -> 0x66AF52DE
    else -> null
}

/** Attributed text for a card: styled body plus a right-aligned, italic em-dash attribution line. */
fun buildNoteText(
    library: LibraryController,
    style: NoteStyle,
    text: String,
    attribution: String?,
    size: TextUnit,
    color: Color,
): AnnotatedString {
    // The library styles the body text, and this function only appends the attribution line.
    val body = library.buildStyledText(style, text, size, color)
    // A null or empty attribution returns the body unchanged, with no trailing newline.
    if (attribution.isNullOrEmpty()) return body
    return buildAnnotatedString {
        append(body)
        // The newline closes the body paragraph, so the end-aligned ParagraphStyle below applies
        // only to the attribution line.
        append("\n")
        withStyle(ParagraphStyle(textAlign = TextAlign.End)) {
            // The attribution is drawn at 72% of the body size and 60% of the body color's alpha.
            // For example, a 14.sp body gives an attribution of about 10.1.sp.
            withStyle(SpanStyle(color = color.copy(alpha = 0.6f), fontSize = size * 0.72f, fontStyle = FontStyle.Italic)) {
                append("— $attribution")
            }
        }
    }
}

/**
 * Text color for a note style: the style's own color when set, the highlight color for
 * unframed styles, otherwise a dark fallback.
 */
private fun colorForAppearance(style: NoteStyle): Color =
    style.parseColor() ?: if (style.isUnframed()) style.highlightColor() else overlayInk

/**
 * Lays out the note cards for one page: only notes whose range lies on [page] and resolves
 * to visible text rects get a card. Card height is measured with Compose via [measureNoteHeight].
 */
fun layoutNotes(
    library: LibraryController,
    notes: List<ReadingNote>,
    page: Int,
    box: BoxedText,
    pageWidth: Double,
    pageHeight: Double,
    measurer: TextMeasurer,
): List<PdfNoteDrawn> {
    // A blank page has no text geometry to anchor notes to, so no note is laid out.
    if (box.isBlank) return emptyList()
    // Card placement is bounded by the whole page in page points. drawNotes scales it to the view
    // later.
    val pageRect = PageRect(0.0, 0.0, pageWidth, pageHeight)
    val result = ArrayList<PdfNoteDrawn>()
    for (note in notes) {
        // Notes with an invalid range, or whose page number differs from this page, are skipped.
        if (!note.hasValidRange() || findNoteColorIndex(note) != page) continue
        val range = box.rangeOfNote(note) ?: continue
        // boxesAndCounts takes an exclusive end, so an inclusive range of 10..19 is requested as
        // 10 to 20.
        val (rects, chars) = box.boxesAndCounts(range.first, range.last + 1)
        // Zero-width or zero-height rects are dropped by index, so the character counts below stay
        // paired with the rects that remain.
        val kept = rects.indices.filter { rects[it].width > 0 && rects[it].height > 0 }
        // A note whose text has no visible rect on this page gets no card at all.
        if (kept.isEmpty()) continue

        val style = note.appearanceOrDefault()
        // A note with no stored style gets a default one, and layoutNote is then told to treat it
        // as legacy.
        val defaulted = note.style == null   // style was auto-defaulted → apply the legacy highlight tint
        // The author name is shown only when the author preference is on. The same value feeds
        // layout and measurement, so measured height includes the attribution line.
        val attribution = if (library.notePreferences().showsAuthors) note.author?.name else null
        val atRects = kept.map { rects[it] }
        // A rect with no matching count entry gets 0 characters instead of throwing.
        val perRectChars = kept.map { chars.getOrElse(it) { 0 } }
        // A card is requested only when the note's link is present and usable. The trailing lambda
        // lets layoutNote ask for the text height at a given width in page points.
        val item = PdfNoteItem.layoutNote(
            id = note.id,
            style = style,
            legacy = defaulted,
            lines = atRects,
            characters = perRectChars,
            text = note.text,
            bounds = pageRect,
            withCard = note.link?.isUsable() == true,
            author = attribution,
        ) { text, width -> measureNoteHeight(measurer, library, style, note, attribution, text, width) }

        // The legacy tint exists only for notes without a stored style, and it is null for colors
        // outside the five mapped ones.
        val legacy = if (note.style == null) highlightColorValue(note.color) else null
        result.add(PdfNoteDrawn(note, item, legacy))
    }
    return result
}

/** Draw every annotation card (paper / ink / rule / text) and its virtual highlight. */
fun drawNotes(scope: DrawScope, library: LibraryController, drawn: List<PdfNoteDrawn>, scale: Float, measurer: TextMeasurer) {
    // Entries are painted in list order, so a later note's marks and card cover an earlier one's.
    for (d in drawn) {
        val item = d.item
        // Virtual highlight for the note's text runs.
        for ((i, r) in item.lines.withIndex()) {
            val chars = item.characters.getOrElse(i) { 0 }
            // Each text-run rect is scaled into view pixels before MarkShapes builds the marks.
            // The scale is also passed so mark geometry can be sized to it.
            scope.drawMarks(MarkShapes.createMarks(item.style, scaleRect(scale, r), chars, scale.toDouble(), d.legacyFill))
        }
        // Pin and link glyphs.
        item.pin?.let { pinRect ->
            val scaled = scaleRect(scale, pinRect)
            // The icon is centered on the scaled pin rect and sized by its width.
            scope.drawPinIcon(item.style.highlightColor(), scaled.width.toFloat(),
                Offset(scaled.centerX.toFloat(), scaled.centerY.toFloat()))
        }
        // The link icon uses the same placement rule as the pin, in a slightly translucent
        // highlight color.
        item.link?.let { linkRect ->
            val scaled = scaleRect(scale, linkRect)
            scope.drawLinkIcon(item.style.highlightColor().copy(alpha = 0.92f), scaled.width.toFloat(),
                Offset(scaled.centerX.toFloat(), scaled.centerY.toFloat()))
        }
        // Annotation card at its computed placement.
        item.card?.let { c -> drawNoteBox(scope, library, item, scaleRect(scale, c), scale, measurer) }
    }
}

/** Pale selection highlight over a character-offset range. */
fun drawSelectionHighlight(scope: DrawScope, box: BoxedText, range: IntRange, scale: Float) {
    // Rects are page points multiplied by scale. Unlike layoutNotes, zero-size rects are not
    // filtered here, but they paint nothing.
    for (r in box.boxesAndCounts(range.first, range.last + 1).first) {
        scope.drawRect(
            Color(0x553A82F7),
            topLeft = Offset(r.minX.toFloat() * scale, r.minY.toFloat() * scale),
            size = Size(r.width.toFloat() * scale, r.height.toFloat() * scale),
        )
    }
}

/** Stronger highlight for a search match over a character-offset range. */
fun drawSearchHighlight(scope: DrawScope, box: BoxedText, range: IntRange, scale: Float) {
    // This draws the same rects as the selection highlight, in a stronger color.
    for (r in box.boxesAndCounts(range.first, range.last + 1).first) {
        scope.drawRect(
            Color(0x99FFCC00),
            topLeft = Offset(r.minX.toFloat() * scale, r.minY.toFloat() * scale),
            size = Size(r.width.toFloat() * scale, r.height.toFloat() * scale),
        )
    }
}

// ── Card drawing ───────

private val overlayInk = Color(0xFF1F1F1F)

/**
 * r is the card rect already scaled into view pixels, so every size inside is a page-point
 * constant multiplied by scale.
 */
private fun drawNoteBox(scope: DrawScope, library: LibraryController, item: PdfNoteItem, r: PageRect, scale: Float, measurer: TextMeasurer) {
    val style = item.style
    val ink = style.highlightColor()
    // Unframed styles get no paper fill, shadow or ruling, only decoration and text.
    val behindPage = style.isUnframed()
    val bx = r.minX.toFloat(); val by = r.minY.toFloat()
    val bw = r.width.toFloat(); val bh = r.height.toFloat()

    val shape = Path()
    when (style.shape) {
        NoteDisplayStyle.`bubble` -> {
            // The bubble uses a 9-point corner radius. At scale 2 this is 18 px.
            val radius = 9 * scale
            shape.addRoundRect(RoundRect(bx, by, bx + bw, by + bh, CornerRadius(radius, radius)))
            // The tail on the note's top edge, pointing up.
            shape.moveTo(bx + 12 * scale, by + 1)
            shape.lineTo(bx + 17 * scale, by - 6 * scale)
            shape.lineTo(bx + 22 * scale, by + 1)
            shape.close()
        }
        NoteDisplayStyle.`callout` -> {
            val radius = 3 * scale
            shape.addRoundRect(RoundRect(bx, by, bx + bw, by + bh, CornerRadius(radius, radius)))
        }
        NoteDisplayStyle.`label` -> {
            // A corner radius of half the height rounds the short sides fully into a pill.
            val radius = bh / 2
            shape.addRoundRect(RoundRect(bx, by, bx + bw, by + bh, CornerRadius(radius, radius)))
        }
        else -> shape.addRect(Rect(bx, by, bx + bw, by + bh))
    }

    // Slight rotation for the sticky note.
    if (style.shape == NoteDisplayStyle.`sticky`) {
        val pivot = Offset(bx + bw / 2, by + bh / 2)
        // The rotation of -2 degrees about the card center applies to everything drawn in the
        // block, including shadow and text. Inside the lambda, this is the transformed DrawScope.
        scope.withTransform({ rotate(-2f, pivot) }) { drawNoteShape(behindPage, style, this, bx, scale, by, bw, bh, shape, ink, library, item, measurer, r) }
    } else {
        drawNoteShape(behindPage, style, scope, bx, scale, by, bw, bh, shape, ink, library, item, measurer, r)
    }
}

/** Paint a note's paper + clipped ruling, style decoration, then its text. */
private fun drawNoteShape(behindPage: Boolean, style: NoteStyle, scope: DrawScope, bx: Float, scale: Float, by: Float, bw: Float, bh: Float, shape: Path, ink: Color, library: LibraryController, item: PdfNoteItem, measurer: TextMeasurer, r: PageRect) {
    if (!behindPage) {
        // A light shadow (sticky only), then paper and ruling clipped to the shape.
        if (style.shape == NoteDisplayStyle.`sticky`) {
            // The shadow is a plain rect offset by 1 and 2 points and drawn before the paper, so
            // only the offset sliver stays visible.
            scope.drawRect(Color.Black.copy(alpha = 0.2f), topLeft = Offset(bx + 1 * scale, by + 2 * scale), size = Size(bw, bh))
        }
        scope.drawPath(shape, style.backgroundColor())
        // Clipping to the shape keeps ruling inside rounded corners and the bubble tail.
        scope.clipPath(shape, ClipOp.Intersect) { drawPaperRuling(this, style.paper, r, scale) }
    }

    // Style decoration, then the note text inside the style's padding.
    when (style.shape) {
        // Decorations are drawn after the paper and before the text, so the text lies on top of
        // them.
        NoteDisplayStyle.`bubble` -> scope.drawPath(shape, color = ink.copy(alpha = 0.35f), style = Stroke(0.8f * scale))
        // The callout bar is 3 points wide and runs down the left edge.
        NoteDisplayStyle.`callout` -> scope.drawRect(ink, topLeft = Offset(bx, by), size = Size(3 * scale, bh))
        NoteDisplayStyle.`label` -> scope.drawPath(shape, color = ink.copy(alpha = 0.45f), style = Stroke(0.6f * scale))
        NoteDisplayStyle.`quote` -> scope.drawRect(ink.copy(alpha = 0.6f), topLeft = Offset(bx, by), size = Size(2 * scale, bh))
        else -> {}
    }
    // The padding pair is in page points: the first value is horizontal and the second vertical.
    // Both are multiplied by scale where used.
    val pad = PdfNoteItem.paddingFor(style)
    // Measuring at density equal to scale turns sp point sizes into view pixels, matching the
    // scaled card. Width is the card width minus both side paddings, kept at least 1. For example,
    // bw 200, padding 8 and scale 2 give 168.
    val layout = measurer.measure(
        text = buildNoteText(library, style, item.text.trim(), item.author, PdfNoteItem.pointSize(style).sp, colorForAppearance(style)),
        constraints = Constraints(maxWidth = max(1, (bw - 2 * pad.first * scale).toInt())),
        density = Density(scale),
    )
    // The text starts at the padded top-left corner. Its height was budgeted when layoutNotes
    // measured it.
    scope.drawText(layout, topLeft = Offset(bx + (pad.first * scale).toFloat(), by + (pad.second * scale).toFloat()))
}

/** Paper texture inside a note: kraft grain, parchment shading, lined / legal rules and
 *  margin, grid, dots. */
private fun drawPaperRuling(scope: DrawScope, paper: PaperStyle, r: PageRect, scale: Float) {
    val rule = Color.Black.copy(alpha = 0.12f)
    val x0 = r.minX.toFloat(); val y0 = r.minY.toFloat()
    val x1 = r.maxX.toFloat(); val y1 = r.maxY.toFloat()
    // w and h are the scaled card size used by every pattern below.
    val w = x1 - x0; val h = y1 - y0
    when (paper) {
        // Plain and clear paper get no texture.
        PaperStyle.`plain`, PaperStyle.`clear` -> {}
        PaperStyle.`kraft` -> {
            val grain = Color(0xFF996633).copy(alpha = 0.08f)
            // Diagonal grain lines run every 3 points. Each bottom end shifts left by 0.45 of the
            // height, so starting x runs past the right edge to fill the right side, and the
            // caller's clip trims the overflow.
            var x = x0; while (x < x1 + h) { scope.drawLine(grain, Offset(x, y0), Offset(x - h * 0.45f, y1), strokeWidth = 0.6f * scale); x += 3 * scale }
        }
        PaperStyle.`parchment` -> {
            val shade = Color(0xFF996633).copy(alpha = 0.14f)
            // The radius is kept at least 1 so the gradient never divides by zero. The center
            // stays clear out to 0.3 of the shorter side. For example, w 200 and h 100 give rad
            // 140 and a first stop near 0.21.
            val rad = max(max(w, h) * 0.7f, 1f)
            scope.drawRect(Brush.radialGradient(0.3f * min(w, h) / rad to Color.Transparent, 1f to shade, center = Offset(x0 + w / 2, y0 + h / 2), radius = rad), topLeft = Offset(x0, y0), size = Size(w, h))
        }
        PaperStyle.`lined`, PaperStyle.`legal` -> {
            // Rules fall every 13 points, starting one spacing below the top, so no rule sits on
            // the top edge.
            var y = y0 + 13 * scale; while (y < y1) { scope.drawRect(rule, topLeft = Offset(x0, y), size = Size(w, 0.6f * scale)); y += 13 * scale }
            if (paper == PaperStyle.`legal`) scope.drawRect(Color.Red.copy(alpha = 0.45f), topLeft = Offset(x0 + 15 * scale, y0), size = Size(0.7f * scale, h))
        }
        PaperStyle.`grid` -> {
            // Grid lines run every 8 points in both directions, starting at the top-left edge.
            var x = x0; while (x < x1) { scope.drawRect(rule, topLeft = Offset(x, y0), size = Size(0.5f * scale, h)); x += 8 * scale }
            var y = y0; while (y < y1) { scope.drawRect(rule, topLeft = Offset(x0, y), size = Size(w, 0.5f * scale)); y += 8 * scale }
        }
        PaperStyle.`dotted` -> {
            val dot = Color.Black.copy(alpha = 0.25f)
            var y = y0 + 4 * scale
            // Dots start 4 points in from each edge and repeat every 8 points, so they sit between
            // grid positions.
            while (y < y1) { var x = x0 + 4 * scale; while (x < x1) { scope.drawCircle(dot, radius = 0.6f * scale, center = Offset(x, y)); x += 8 * scale }; y += 8 * scale }
        }
    }
}

/** Compose-measured height of the attributed note text at `width` page-pt. */
private fun measureNoteHeight(measurer: TextMeasurer, library: LibraryController, style: NoteStyle, note: ReadingNote, attribution: String?, layoutText: String, width: Double): Double {
    // Measurement uses the same text builder as drawing. Color cannot change size, so black is
    // used.
    val text = buildNoteText(library, style, note.text.trim(), attribution, PdfNoteItem.pointSize(style).sp, Color.Black)
    // At density 1, sp equals px, so the width and the result are in page points. The width is
    // truncated to an Int, with a minimum of 1.
    val result = measurer.measure(text = text, constraints = Constraints(maxWidth = max(1, width.toInt())), density = Density(1f))
    return result.size.height.toDouble()
}

/**
 * All four coordinates are multiplied by scale, converting page points to view pixels.
 */
private fun scaleRect(scale: Float, r: PageRect) = PageRect(r.minX * scale, r.minY * scale, r.maxX * scale, r.maxY * scale)

// ── Selection menu ──────

/**
 * Context menu for a PDF text selection: color dots and mark actions, translate, an
 * optional explain item, then copy and look up.
 */
@Composable
fun PdfChoiceMenu(
    modifier: Modifier,
    lastLook: NoteStyle,
    dismiss: () -> Unit,
    mark: (NoteColor?, Boolean) -> Unit,
    lookUp: () -> Unit,
    copy: () -> Unit,
    translate: () -> Unit = {},
    explain: (() -> Unit)? = null,
) {
    // The same dismiss callback also serves as the menu's own dismiss request.
    EscapeClosesMenu(dismiss)
    // The caller's modifier positions a 1dp box, and the dropdown opens from it.
    Box(modifier = modifier.then(Modifier.size(DpSize(1.dp, 1.dp)))) {   // 1dp anchor for the popup
        // The menu is always expanded. It is shown only while the caller keeps this composable in
        // composition.
        DropdownMenu(
            expanded = true,
            onDismissRequest = dismiss,
            properties = PopupProperties(focusable = false),
        ) {
            // Picking a color dot marks the selection with that color and false.
            ColourDots(lastLook) { mark(it, false) }
            // mark(null, false) and mark(null, true) differ only in the flag, which the caller
            // interprets.
            DropdownMenuItem(text = { clearMarkLabel() }, onClick = { mark(null, false) })
            DropdownMenuItem(text = { lastLookLabel() }, onClick = { mark(null, true) })
            DropdownMenuItem(text = { translateLabel() }, onClick = translate)
            // The explain item appears only when a callback is given.
            explain?.let { DropdownMenuItem(text = { explainLabel() }, onClick = it) }
            // The divider separates marking and translation actions from copy and look up.
            HorizontalDivider()
            DropdownMenuItem(text = { copyLabel() }, onClick = copy)
            DropdownMenuItem(text = { lookUpLabel() }, onClick = lookUp)
        }
    }
}

/**
 * Each label is localized through Localizer when composed.
 */
@Composable
private fun clearMarkLabel() = Text(Localizer.localize("Highlight"))

@Composable
private fun lastLookLabel() = Text(Localizer.localize("Add Note"))

@Composable
private fun translateLabel() = Text(Localizer.localize("Translate"))

@Composable
private fun explainLabel() = Text(Localizer.localize("Explain"))

@Composable
private fun copyLabel() = Text(Localizer.localize("Copy"))

@Composable
private fun lookUpLabel() = Text(Localizer.localize("Look Up"))
