package com.garrelia.core.model

import com.garrelia.core.notes.JsonFormatter
import kotlin.math.abs
import kotlin.math.floor

/** Round half away from zero. */
fun Double.roundHalfUp(): Double = if (this >= 0) floor(this + 0.5) else -floor(-this + 0.5)

/** [Double.roundHalfUp] in call form, `roundHalfUp(x)`. */
@JvmName("roundHalfUpOf")
fun roundHalfUp(value: Double): Double = value.roundHalfUp()

/** A whole number below 1e16 in magnitude as its integer digits plus ".0" (`3.0`); anything
 *  else as `Double.toString`, normalized by [JsonFormatter.normalizeNumber]. */
internal fun formatDouble(d: Double): String {
    // Whole values print with one zero decimal, e.g. 3.0 gives "3.0" and -0.0 gives "0.0"; below
    // 1e16 the conversion to Long keeps every digit.
    if (d == floor(d) && abs(d) < 1e16) return "${d.toLong()}.0"
    return JsonFormatter.normalizeNumber(d.toString())
}

/**
 * The note's [ReadingNote.style] read as a [NoteStyle], or null if it gives none.
 */
fun ReadingNote.toNoteAppearance(): NoteStyle? = style?.let(NoteStyle::fromJson)

/** The note's own style if it has one, else a default carrying the note's highlight [ReadingNote.color]. */
fun ReadingNote.appearanceOrDefault(): NoteStyle =
    toNoteAppearance() ?: NoteStyle(highlightColor = color)

/**
 * Applies [appearance] to this note: its highlight color becomes the note's color and it is
 * merged into the note's style JSON.
 */
fun ReadingNote.withAppearance(appearance: NoteStyle): ReadingNote {
    val json = appearance.mergeJson(style)
    // The note's color is replaced by the appearance's highlight color, keeping the two the same.
    return copy(color = appearance.highlightColor, style = json)
}
