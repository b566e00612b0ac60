package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingPosition
import com.garrelia.core.model.location

/**
 * Order in which notes are displayed. [position] orders notes by where they sit
 * in the book; the other orders sort by creation or edit time.
 */
enum class NoteSortOrder {
    position,
    newest,
    oldest,
    edited,
    ;

    val label: String
        get() =
            when (this) {
                position -> Localizer.localize("Position in Book")
                newest -> Localizer.localize("Newest First")
                oldest -> Localizer.localize("Oldest First")
                edited -> Localizer.localize("Recently Edited")
            }

    /**
     * Sorts [notes] per this order. [position] places each note by the index of
     * its chapter in [chapterOrder] (the book's reading-order chapter ids). Notes
     * whose chapter isn't in [chapterOrder] sort after the known chapters; notes
     * with no position at all sort last. Within a chapter the note's own
     * [ReadingNote.rangeStart] orders members, then creation time.
     */
    fun sortNotes(
        notes: List<ReadingNote>,
        chapterOrder: List<String>,
    ): List<ReadingNote> =
        when (this) {
            newest -> notes.sortedWith(NewestFirstComparator())
            oldest -> notes.sortedWith(OldestFirstComparator())
            edited -> notes.sortedWith(RecentlyEditedComparator())
            position -> {
                // Lower-cased lookup so a case-variant chapter id still matches.
                val order = HashMap<String, Int>()
                // putIfAbsent keeps the first index when an id repeats case-insensitively, so a
                // duplicate chapter never moves its notes later.
                chapterOrder.forEachIndexed { i, ch -> order.putIfAbsent(ch.lowercase(), i) }
                // The first component is the note's slot: chapter index, page number, or a
                // sentinel for unknown or missing placement.
                fun key(n: ReadingNote): Triple<Int, Int, Long> {
                    val ch = n.chapterPath
                    if (ch == null) {
                        // Without a chapter, place a note by its PDF page when it has one;
                        // otherwise it goes to the end, ordered by creation time.
                        val loc = n.location
                        // Both conditions are needed: a PdfPage location alone, without a page,
                        // still sends the note to the end.
                        if (loc is ReadingPosition.PdfPage && n.page != null) {
                            return Triple(loc.index, 0, n.createdAt)
                        }
                        // Int.MAX_VALUE puts these after every other note. The 0 second key leaves
                        // them ordered by creation time.
                        return Triple(Int.MAX_VALUE, 0, n.createdAt)
                    }
                    // Chapter path of the form "page-N": order by the page and within it by rangeStart.
                    if (ch.startsWith("page-")) {
                        // "page-12" sorts as 12. A non-numeric suffix falls through to the chapter
                        // lookup below.
                        ch.substring(5).toIntOrNull()?.let { return Triple(it, n.rangeStart ?: 0, n.createdAt) }
                    }
                    // Unknown chapters go after the known ones but ahead of notes with no position.
                    return Triple(order[ch.lowercase()] ?: 1073741823, n.rangeStart ?: 0, n.createdAt)
                }
                // Keys compare as a tuple: slot, then rangeStart, then createdAt. The sort is
                // stable, so full ties keep input order.
                notes.sortedWith(compareBy({ key(it).first }, { key(it).second }, { key(it).third }))
            }
        }

    companion object {
        /**
         * A null or unrecognised stored name falls back to position.
         */
        fun fromName(name: String?): NoteSortOrder = entries.firstOrNull { it.name == name } ?: position
    }

    class OldestFirstComparator : Comparator<ReadingNote> {
        override fun compare(o1: ReadingNote, o2: ReadingNote): Int = o1.createdAt.compareTo(o2.createdAt)
    }

    class NewestFirstComparator : Comparator<ReadingNote> {
        /**
         * Operands are reversed relative to OldestFirstComparator to get descending creation time.
         */
        override fun compare(o1: ReadingNote, o2: ReadingNote): Int = o2.createdAt.compareTo(o1.createdAt)
    }

    class RecentlyEditedComparator : Comparator<ReadingNote> {
        /**
         * Descending by updatedAt, so the most recently changed note comes first.
         */
        override fun compare(o1: ReadingNote, o2: ReadingNote): Int = o2.updatedAt.compareTo(o1.updatedAt)
    }
}
