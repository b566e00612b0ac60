/*
 * Rewrites a page's item list so that notes appear in it: backlink notes become labels in the
 * text, and other notes may add an inline body, spacer markers and standalone note blocks. Each
 * `TextBlock.Words` block maps its characters to source offsets through `places`, and every note's
 * range is resolved against those offsets. Inserts are grouped by block index and applied in one
 * pass, in which inserted characters map to -1. String annotations tagged "link", "back" and
 * "note" carry the note id, so `findAnnotationAt` and `collectNoteRanges` can find the markers
 * later. `measureHeight` sizes a block note from a text layout.
 */
package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NotePlacement
import com.garrelia.core.reader.FlowMark

/**
 * Inserts note markers into the text blocks of a page and places standalone notes
 * as separate blocks before or after the text they belong to.
 *
 * Inline markers are built from en spaces (U+2002) and thin spaces (U+2009).
 * Backlink labels are wrapped in non-breaking spaces (U+00A0).
 *
 * Block-placed notes carry the `indent` of the text block they are anchored to.
 */
internal object NoteSpanFactory {

    /**
     * `at` is a character index in the block's text before any inserts. When two inserts share an
     * index, the one with the lower `order` is placed first.
     */
    private data class Insert(val at: Int, val text: AnnotatedString, val order: Int)

    /** Resolved placement after combining global default and per-note override. */
    enum class Placement { before, afterFirst, afterLast }

    /** Maps a note placement to a block placement. */
    fun placementOf(placement: NotePlacement): Placement = when (placement) {
        NotePlacement.lineBefore,
        NotePlacement.paragraphBefore,
        NotePlacement.sentenceBefore,
        NotePlacement.topMargin -> Placement.before
        NotePlacement.lineAfter,
        NotePlacement.paragraphAfter,
        NotePlacement.sentenceAfter,
        NotePlacement.bottomMargin -> Placement.afterLast
        // `auto` and both margins resolve to `afterFirst`, so the note follows the block where its
        // range begins rather than the block where it ends.
        NotePlacement.auto,
        NotePlacement.leftMargin,
        NotePlacement.rightMargin -> Placement.afterFirst
    }

    /** Whether [note] receives a block marker in addition to the inline body. */
    fun isStandaloneNote(note: FlowMark): Boolean =
        note.backlink == null && note.resolvedStyle.shape.isFramed &&
            note.resolvedStyle.shape != NoteDisplayStyle.inline &&
            note.text.isNotBlank()

    /**
     * Returns `base` itself when there are no notes. Every map key is an index into `base`, so all
     * notes are resolved against the original blocks before any insert is applied.
     */
    fun insertNotes(
        base: List<AnnotationItem>,
        notes: List<FlowMark>,
        defaultPlacement: NotePlacement,
        inlineStyleOf: (FlowMark) -> SpanStyle,
        backlinkStyleOf: (FlowMark) -> SpanStyle
    ): List<AnnotationItem> {
        if (notes.isEmpty()) return base
        val byTextBlock = HashMap<Int, MutableList<Insert>>()
        val notesBefore = HashMap<Int, MutableList<PageNote>>()
        val notesAfter = HashMap<Int, MutableList<PageNote>>()

        for ((noteIndex, note) in notes.withIndex()) {
            // A note with a backlink only gets its label. It never gets an inline body, markers or
            // block placement.
            if (note.backlink != null) {
                if (note.start < 0) continue
                // Find first chunk (global offset) and position within chunk.
                val firstPosition = findFirstPositionOf(base, note.start)
                    ?: run {
                        // Fallback: first position at or after the note start.
                        var found: Pair<Int, Int>? = null
                        // Used when no character maps exactly to `note.start`: scanning blocks in
                        // order, it takes the first character whose offset is at or past the
                        // start. For example, with places [10, 12, 13] and start 11, it returns
                        // position 1.
                        for (i in base.indices) {
                            val item = base[i] as? TextBlock.Words ?: continue
                            val m = item.places ?: continue
                            val p = m.indexOfFirst { it >= note.start }
                            if (p >= 0) { found = i to p; break }
                        }
                        found
                    } ?: continue
                val (chunk, position) = firstPosition

                val label = "\u00A0\u21A9\uFE0E\u00A0${note.backlink}\u00A0"
                byTextBlock.getOrPut(chunk) { mutableListOf() }.add(
                    Insert(
                        position,
                        withStringAnnotation(
                            AnnotatedString(label, listOf(AnnotatedString.Range(backlinkStyleOf(note), 0, label.length))),
                            "back", note.noteId
                        ),
                        noteIndex
                    )
                )
                continue
            }

            // The note is dropped unless both an in-range first and last position exist. These
            // positions may lie in different blocks.
            val style = note.resolvedStyle
            // First position inside the note's range.
            val firstChunkPos = findFirstPositionInRange(base, note.start, note.end) ?: continue

            // Position just after the last character of the note's range.
            val lastChunkPos = findLastPositionInRange(base, note.start, note.end) ?: continue
            // The last position is one past the last character in range. For example, with places
            // [5, 6, 7, 8] and range 6 until 8, the last match is index 2, so the insert goes at
            // 3, just before offset 8.
            val (blockChunk, blockPos) = lastChunkPos

            val shape = style.shape

            if (shape == NoteDisplayStyle.inline) {
                // A blank inline note adds no body, but it still reaches the tip and link checks
                // below.
                if (note.text.isNotBlank()) {
                    // Inline notes: the text body goes right after the noted range.
                    val body = note.text.trim()
                    // The author, if present, follows the body after an en space and a dash. The
                    // whole body is then wrapped in thin spaces.
                    val nm = note.author?.let { "\u2002— $it" } ?: ""
                    val full = "\u2009$body$nm\u2009"
                    byTextBlock.getOrPut(blockChunk) { mutableListOf() }.add(
                        Insert(
                            blockPos,
                            withStringAnnotation(
                                AnnotatedString(full, listOf(AnnotatedString.Range(inlineStyleOf(note), 0, full.length))),
                                "note", note.noteId
                            ),
                            noteIndex
                        )
                    )
                }
            }
            // Markers for tip notes and linked notes.
            if (note.shape == "tip") {
                byTextBlock.getOrPut(blockChunk) { mutableListOf() }.add(
                    Insert(blockPos, withStringAnnotation(AnnotatedString("\u2002\u2002"), "note", note.noteId), noteIndex)
                )
            }
            if (note.linked) {
                // Adding 100_000 to the order sorts the link marker after the other inserts at the
                // same position. For example, note 3's inline body has order 3 and its link marker
                // has order 100003.
                byTextBlock.getOrPut(blockChunk) { mutableListOf() }.add(
                    Insert(blockPos, withStringAnnotation(AnnotatedString("\u2002\u2002\u2009"), "link", note.noteId), noteIndex + 100_000)
                )
            }

            // The indent comes from the block where the range starts, even when the note is queued
            // after the last block. Shapes that are not framed-except-inline ignore their
            // placement and use `auto`, which resolves to `afterFirst`.
            if (isStandaloneNote(note)) {
                val item = base[firstChunkPos.first] as? TextBlock.Words
                val indent = item?.indent ?: 0
                val pageNote = PageNote(note, indent)
                when (placementOf(if (shape.isFramedExceptInline) style.placementOrDefault(defaultPlacement) else NotePlacement.auto)) {
                    Placement.before -> notesBefore.getOrPut(firstChunkPos.first) { mutableListOf() }.add(pageNote)
                    Placement.afterLast -> notesAfter.getOrPut(lastChunkPos.first) { mutableListOf() }.add(pageNote)
                    Placement.afterFirst -> notesAfter.getOrPut(firstChunkPos.first) { mutableListOf() }.add(pageNote)
                }
            }
        }

        // The capacity counts map entries, not notes, so it is only an initial size hint.
        val out = ArrayList<AnnotationItem>(base.size + notesBefore.size + notesAfter.size)
        // For each original index, the output holds the notes placed before it, then the block
        // with its inserts, then the notes placed after it. Inserts are applied only to `Words`
        // blocks.
        for ((i, item) in base.withIndex()) {
            notesBefore[i]?.let { out.addAll(it) }
            val inserts = byTextBlock[i]
            out.add(if (item is TextBlock.Words && inserts != null) applyInserts(item, inserts) else item)
            notesAfter[i]?.let { out.addAll(it) }
        }
        return out
    }

    /**
     * The annotation spans the whole string, so any index inside the insert resolves to the note
     * id.
     */
    private fun withStringAnnotation(annotated: AnnotatedString, tag: String, itemValue: String): AnnotatedString {
        val builder = AnnotatedString.Builder(annotated)
        builder.addStringAnnotation(tag, itemValue, 0, builder.length)
        return builder.toAnnotatedString()
    }

    private fun applyInserts(pb: TextBlock.Words, inserts: List<Insert>): TextBlock.Words {
        // A block without `places` is returned unchanged, and its inserts are discarded.
        val m = pb.places ?: return pb
        val text = pb.text
        val sb = AnnotatedString.Builder()
        val newPlaces = ArrayList<Int>(m.size + inserts.sumOf { it.text.length })
        var cursor = 0
        // Sorting by index lets one cursor walk the text forward. `coerceIn` clamps an insert past
        // the end to the end and never moves the cursor back. For example, text "abc" with places
        // [0, 1, 2] and "X" at 1 becomes "aXbc" with places [0, -1, 1, 2].
        for (ins in inserts.sortedWith(compareBy({ it.at }, { it.order }))) {
            val at = ins.at.coerceIn(cursor, text.length)
            sb.append(text.subSequence(cursor, at))
            // If `places` is shorter than the text, the missing entries become -1.
            for (i in cursor until at) newPlaces.add(m.getOrElse(i) { -1 })
            sb.append(ins.text)
            for (i in ins.text.indices) newPlaces.add(-1)
            cursor = at
        }
        sb.append(text.subSequence(cursor, text.length))
        for (i in cursor until text.length) newPlaces.add(m.getOrElse(i) { -1 })
        return pb.copy(text = sb.toAnnotatedString(), places = newPlaces.toIntArray())
    }

    fun findAnnotationAt(annotated: AnnotatedString, index: Int): Pair<String, String>? {
        // Tags are checked in the order link, back, note, so where annotations overlap at one
        // index, a link marker wins over the others.
        for (tag in listOf("link", "back", "note")) {
            val ann = annotated.getStringAnnotations(tag, index, index + 1).firstOrNull()
            if (ann != null) return tag to ann.item
        }
        return null
    }

    /**
     * Ranges of the tip and link markers in [annotated], as (tag, note id, range).
     */
    fun collectNoteRanges(annotated: AnnotatedString): List<Triple<String, String, IntRange>> {
        val out = ArrayList<Triple<String, String, IntRange>>()
        for (tag in listOf("note", "link")) {
            for (ann in annotated.getStringAnnotations(tag, 0, annotated.length)) {
                val piece = annotated.text.substring(ann.start, ann.end)
                // Inline note bodies also carry the "note" tag. Matching the exact spacer strings
                // keeps only tip and link markers.
                if (piece == "\u2002\u2002" || piece == "\u2002\u2002\u2009") {
                    out.add(Triple(tag, ann.item, ann.start until ann.end))
                }
            }
        }
        return out
    }

    /**
     * Measures the height of a block marker.
     * [hasTitle], [hasKicker] and [hasAuthor] each add extra height.
     */
    fun measureHeight(
        measurer: TextMeasurer,
        text: AnnotatedString,
        maxWidthPx: Int,
        density: Density,
        hasTitle: Boolean,
        hasKicker: Boolean,
        hasAuthor: Boolean
    ): Float {
        // `density.density` is pixels per dp, so the multiples below are dp lengths in pixels. For
        // example, at density 2 with maxWidthPx 300, the text width is 300 − 40 = 260. The width
        // never drops below 1.
        val fontPx = density.density
        val width = maxOf(maxWidthPx - (20 * fontPx).toInt(), 1)
        val layout = measurer.measure(
            text = text,
            style = TextStyle(lineHeight = 1.35.em),
            constraints = Constraints(maxWidth = width)
        )
        val textHeight = layout.size.height.toFloat()
        // A title adds 0.8 of the average line height. For example, a height of 100 over 4 lines
        // adds 20.
        val title = if (hasTitle) {
            val lines = maxOf(layout.lineCount, 1)
            layout.size.height / lines * 0.8f
        } else 0f
        val kicker = if (hasKicker) 6 * fontPx else 0f
        val author = if (hasAuthor) 14 * fontPx else 0f
        // On top of the text and title, it adds a fixed 16dp plus 6dp, 6dp for a kicker and 14dp
        // for an author.
        return textHeight + title + 16 * fontPx + kicker + author + 6 * fontPx
    }

    /**
     * Only an exact offset match counts, and the first match in list order is returned.
     */
    private fun findFirstPositionOf(base: List<AnnotationItem>, start: Int): Pair<Int, Int>? {
        for ((i, item) in base.withIndex()) {
            val tb = item as? TextBlock.Words ?: continue
            val m = tb.places ?: continue
            val pos = m.indexOfFirst { it == start }
            if (pos >= 0) return i to pos
        }
        return null
    }

    private fun findLastPositionInRange(base: List<AnnotationItem>, start: Int, end: Int): Pair<Int, Int>? {
        // It scans blocks from the end and returns the index after the last in-range character. An
        // empty range (end ≤ start) matches nothing and returns null.
        for (i in base.indices.reversed()) {
            val tb = base[i] as? TextBlock.Words ?: continue
            val m = tb.places ?: continue
            val pos = m.indexOfLast { it in start until end }
            if (pos >= 0) return i to (pos + 1)
        }
        return null
    }

    private fun findFirstPositionInRange(base: List<AnnotationItem>, start: Int, end: Int): Pair<Int, Int>? {
        for ((i, item) in base.withIndex()) {
            val tb = item as? TextBlock.Words ?: continue
            val m = tb.places ?: continue
            // This is the first character whose offset lies in start until end. Characters mapped
            // to -1 match only if the range includes -1.
            val pos = m.indexOfFirst { it in start until end }
            if (pos >= 0) return i to pos
        }
        return null
    }
}
