package com.garrelia.core.notes

import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.withRange

/**
 * Quote-based re-anchoring for a note's offsets after the chapter's text has changed underneath it: the
 * saved range is compared against the actual chapter text and, if the quote is no longer there, the note
 * is re-located by its stored quote string.
 */
object NoteAnchors {
    /** A re-located note range: note id → new start/end offsets within the chapter's text. */
    data class Moved(val id: String, val start: Int, val end: Int)

    private const val MAX_DRIFT = 2000

    /**
     * For each note, find where its quote now sits in [text]; returns only the notes whose quote is no
     * longer at its saved start and was found within [MAX_DRIFT] of it.
     */
    fun locateAnchors(notes: List<ReadingNote>, text: String): List<Moved> {
        val out = mutableListOf<Moved>()
        for (note in notes) {
            val quote = note.quote?.takeIf { it.isNotEmpty() } ?: continue
            val quoteStart = note.rangeStart ?: continue
            // A quote still at its saved start needs no move. A negative start skips this check
            // but is still searched.
            if (quoteStart >= 0 && text.regionMatches(quoteStart, quote, 0, quote.length)) continue
            var bestStart = -1
            var searchFrom = text.indexOf(quote)
            while (searchFrom >= 0) {
                // The occurrence nearest the saved start wins, and ties keep the earlier one.
                // Stepping by 1 also finds overlapping occurrences.
                if (bestStart < 0 || kotlin.math.abs(searchFrom - quoteStart) < kotlin.math.abs(bestStart - quoteStart)) {
                    bestStart = searchFrom
                }
                searchFrom = text.indexOf(quote, searchFrom + 1)
            }
            // A quote that is missing, or farther than MAX_DRIFT away, produces no move.
            if (bestStart >= 0 && kotlin.math.abs(bestStart - quoteStart) <= MAX_DRIFT) {
                out += Moved(note.id, bestStart, bestStart + quote.length)
            }
        }
        return out
    }

    /**
     * Applies [moves] to [notes] for persistence, keeping each note's original `updatedAt`.
     */
    fun applyMoves(moves: List<Moved>, notes: List<ReadingNote>): List<ReadingNote> {
        val moveById = moves.associateBy { it.id }
        // Notes without a move are left out of the result.
        return notes.mapNotNull { note ->
            val move = moveById[note.id] ?: return@mapNotNull null
            // updatedAt is set back to the note's own value whatever withRange returns.
            note.copy(rangeStart = move.start, rangeEnd = move.end, updatedAt = note.updatedAt)
        }
    }
}
