package com.garrelia.core.notes

import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NoteStyle
import kotlin.math.ceil

/**
 * The drawn and hit-tested form of one note: its card, pin and link in page
 * points, next to the note's lines, characters, text and author.
 */
data class PdfNoteItem(
    val id: String,
    val style: NoteStyle,
    val legacy: Boolean,
    val lines: List<PageRect>,
    val characters: List<Int>,
    val text: String,
    val author: String? = null,
    val card: PageRect? = null,
    val pin: PageRect? = null,
    val link: PageRect? = null,
) {
    /** True when a tap at the page point lands on this note's link icon. */
    fun hitsLink(x: Double, y: Double): Boolean = link?.inset(-4.0)?.contains(x, y) == true

    /** True when a tap at the page point lands on the note body, card or pin. */
    fun hitsNote(x: Double, y: Double): Boolean {
        // Lines are hit-tested through inset(-2.0) while card and pin are tested exactly as
        // stored; any single hit is enough.
        if (lines.any { it.inset(-2.0).contains(x, y) }) return true
        if (card?.contains(x, y) == true) return true
        return pin?.contains(x, y) == true
    }

    /**
     * A size scale of 1.0 gives about 11.76 points, and 1.7 gives 20.
     */
    companion object {
        // Point size, scaled so that a size scale of 0.85 gives 10.
        fun pointSize(style: NoteStyle): Double = 10.0 * (style.sizeScale / 0.85)

        /** Card padding as (horizontal, vertical), per shape. */
        fun paddingFor(style: NoteStyle): Pair<Double, Double> = when (style.shape) {
            NoteDisplayStyle.plain, NoteDisplayStyle.inline -> 2.0 to 1.0
            NoteDisplayStyle.callout, NoteDisplayStyle.quote -> 8.0 to 5.0
            else -> 7.0 to 5.0
        }

        /** The card text, with the author on a second line. */
        fun withAttribution(s: String, attribution: String?): String = if (attribution.isNullOrEmpty()) s
        else "$s\n\u2014 $attribution"

        /**
         * Lays out one note's drawn form in page points: the link mark after
         * the highlight's end, and either a pin or a card - measured with
         * [measure] against the note text - below, beside or above the lines
         * depending on the shape.
         */
        fun layoutNote(
            id: String,
            style: NoteStyle,
            legacy: Boolean,
            lines: List<PageRect>,
            characters: List<Int>,
            text: String,
            bounds: PageRect,
            withCard: Boolean,
            author: String?,
            measure: (String, Double) -> Double,
        ): PdfNoteItem {
            // The item starts with no card, pin or link, and each step below adds at most one
            // through copy.
            var item = PdfNoteItem(id, style, legacy, lines, characters, text, author)
            val trimmed = text.cleanText()
            val first = lines.firstOrNull()
            val last = lines.lastOrNull()
            // The link mark sits after the last line, kept inside the bounds; tip
            // notes and other cardless notes push it further right.
            if (withCard && last != null) {
                // The mark size is the last line's height clamped to 11..16, so a 20-point line
                // gives 16 and an 8-point line gives 11.
                val size = minOf(last.height, 16.0).coerceAtLeast(11.0)
                // && binds tighter than ||, so this is tip, or a shaped note with empty text. Both
                // get a 14-point pin at maxX+2, so the extra 16 places the mark at maxX+18, just
                // past the pin.
                val color = if (style.shape == NoteDisplayStyle.tip || style.shape != NoteDisplayStyle.none && trimmed.isEmpty()) 16.0 else 0.0
                val x = minOf(last.maxX + 2 + color, bounds.maxX - size)
                // The bottom clamp is applied last, so it wins when the bounds are shorter than
                // the mark.
                val y = minOf(maxOf(last.centerY - size / 2, bounds.minY), bounds.maxY - size)
                item = item.copy(link = PageRect(x, y, x + size, y + size))
            }
            if (last == null || first == null) return item
            if (style.shape == NoteDisplayStyle.none) return item
            // Tip notes and notes whose cleaned text is empty get a 14-point pin at the top of the
            // last line instead of a card.
            if (style.shape == NoteDisplayStyle.tip || trimmed.isEmpty()) {
                val size = 14.0
                val x = minOf(last.maxX + 2, bounds.maxX - size)
                item = item.copy(pin = PageRect(x, last.minY, x + size, last.minY + size))
                return item
            }
            // A 300-point-wide bounds gives 180; anything 400 or wider gives 240.
            val width = minOf(240.0, bounds.width * 0.6)
            val (px, py) = paddingFor(style)
            val body = measure(withAttribution(trimmed, author), width - px * 2)
            // For example, a measured body of 30.2 with vertical padding 5 gives 31 + 10 = 41.
            val height = ceil(body) + py * 2
            // The right clamp comes last, so it wins when the bounds are narrower than width + 8.
            var x = minOf(maxOf(first.minX, bounds.minX + 4), bounds.maxX - width - 4)
            if (style.shape == NoteDisplayStyle.inline && last.maxX + 6 + width <= bounds.maxX - 4) x = last.maxX + 6
            var y = last.maxY + 8
            if (style.shape == NoteDisplayStyle.inline && x > first.minX) {
                y = last.minY
            }
            // A card that would pass the bottom margin moves 8 points above the topmost line, but
            // never above the top margin.
            if (y + height > bounds.maxY - 4) {
                y = (lines.minOf { it.minY }) - 8 - height
                y = maxOf(y, bounds.minY + 4)
            }
            return item.copy(card = PageRect(x, y, x + width, y + height))
        }
    }
}
