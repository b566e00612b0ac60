package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.link
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Cross-cutting link logic for reading notes: short labels, link derivation, note lookup
 * by path and the inverse (back-link) map between pages.
 */
object NoteLinker {

    /**
     * Short, label-friendly rendering of a note's location. Prefers the supplied
     * `locationLabel`; falls back to the quote (or, without one, the body) flattened to a
     * single line and capped at 24 code points with a trailing "…".
     */
    fun summarize(note: ReadingNote): String {
        val supplied = note.locationLabel?.trim()
        // A label that is only whitespace counts as missing.
        if (!supplied.isNullOrEmpty()) return supplied
        // An empty quote falls back to the body. Empty segments are dropped, so "a\r\nb" becomes
        // "a b".
        val source = (if (!note.quote.isNullOrEmpty()) note.quote else note.text)
            .split('\n', '\r', '\u2028', '\u2029', '\u000B', '\u000C', '\u0085')
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .trim(' ', '\t')
        // Counting code points keeps surrogate pairs from being split.
        if (source.codePointCount(0, source.length) <= 24) return source
        // Look one code point past the cap so a word ending exactly at the cap is kept, then
        // snap back to the last space; without a space, cut hard at 24 code points.
        var preview = takeCodePoints(source, 25)
        val lastWs = preview.lastIndexOf(' ')
        preview = if (lastWs >= 0) preview.substring(0, lastWs) else takeCodePoints(source, 24)
        return preview.trim(' ', '\t') + "…"
    }

    /** Prefix of [s] holding at most [count] code points. */
    private fun takeCodePoints(s: String, count: Int): String =
        s.substring(0, s.offsetByCodePoints(0, minOf(count, s.codePointCount(0, s.length))))

    /**
     * Case-insensitive path lookup that returns only notes whose links have no address and
     * are anchored by an offset or an anchor. Path-only matches are left out.
     */
    fun filterNotesByPath(chapterPath: String, notes: List<ReadingNote>): List<ReadingNote> {
        return notes.filter { note ->
            val link = note.link ?: return@filter false
            val path = link.getPath() ?: return@filter false
            if (link.normalizedAddress() != null) return@filter false
            // Comparing lowercased paths makes "Ch1.xhtml" match "ch1.xhtml".
            path.lowercase() == chapterPath.lowercase() && (link.getOffset() != null || link.getAnchor() != null)
        }
    }

    /**
     * Link a note to the same location used by its source on-screen selection.
     */
    fun toLink(note: ReadingNote): MarkLink? {
        val chapterPath = note.chapterPath
        val rangeStart = note.rangeStart
        // Paths starting with "page-" always become page links, even when a range start is
        // present.
        if (chapterPath != null && rangeStart != null && !chapterPath.startsWith("page-")) {
            val rangeEnd = note.rangeEnd
            return MarkLink(
                path = chapterPath,
                offset = rangeStart,
                length = rangeEnd?.let { it - rangeStart },
                label = summarize(note),
            )
        }

        val page = parsePageNumber(note) ?: return null
        return MarkLink(page = page, label = summarize(note))
    }

    /**
     * Identifies which document page a note's chapter path encodes, if any. Only chapter
     * paths of the form `page-N` carry a page number; any other path returns null.
     */
    fun parsePageNumber(note: ReadingNote): Int? {
        val chapterPath = note.chapterPath ?: return null
        if (!chapterPath.startsWith("page-")) return null
        // Drops the five-character "page-" prefix, so "page-3" gives 3 and "page-x" gives null.
        return chapterPath.substring(5).toIntOrNull()
    }

    /**
     * Collects every usable link declared on `page`, regardless of which markup chunk holds
     * it, in the order strokes → shapes → boxes → images.
     */
    fun collectLinks(page: MarkupPage): List<MarkLink> {
        return (page.rawStrokes + page.rawShapes + page.rawBoxes + page.rawImages)
            .mapNotNull { MarkLink.fromJson(it["link"]) }
            .filter { it.isUsable() }
    }

    /** A note or page that links back to a target page. */
    data class Back(val id: String, val label: String, val back: MarkLink)

    /**
     * Build the inverse-link map: for each target page, the notes and pages that link to it.
     * Within each target, note entries come before page entries, and pages are visited in
     * page order. Self-links are skipped.
     */
    fun buildBackLinks(
        notes: List<ReadingNote>,
        pages: List<MarkupPage>,
    ): Map<Int, List<Back>> {
        /**
         * Targets keep the order they are first reached, and notes are processed before pages, so
         * note entries come first within each target.
         */
        val map = LinkedHashMap<Int, MutableList<Back>>()

        for (note in notes) {
            val link = note.link ?: continue
            val target = link.getPage() ?: continue
            if (link.normalizedAddress() != null) continue
            val fromPage = parsePageNumber(note) ?: continue
            // A note on the page it links to would point back at itself.
            if (fromPage == target) continue
            val label = summarize(note)
            map.getOrPut(target, ::mutableListOf).add(
                Back(
                    id = "note-${note.id}",
                    label = label,
                    back = MarkLink(page = fromPage, label = label),
                )
            )
        }

        /**
         * Sorting makes the page order of entries independent of the input order. The sort is
         * stable, so pages with equal numbers keep their input order.
         */
        for (m in pages.sortedWith(PageOrderComparator())) {
            val seen = LinkedHashSet<Int>()
            for (link in collectLinks(m)) {
                val intValue = link.getPage() ?: continue
                if (link.normalizedAddress() != null) continue
                if (intValue == m.pageIndex) continue
                // One entry per source page and target, even when a page links to the same target
                // from several strokes or shapes.
                if (seen.add(intValue)) {
                    // The label is one-based, so page index 0 reads "Page 1".
                    val label = Localizer.localize("Page %1\$@", m.pageIndex + 1)
                    map.getOrPut(intValue, ::mutableListOf).add(
                        Back(
                            id = "page-${m.pageIndex}",
                            label = label,
                            back = MarkLink(page = m.pageIndex, label = label),
                        )
                    )
                }
            }
        }

        return map
    }

    private class PageOrderComparator : Comparator<MarkupPage> {
        override fun compare(o1: MarkupPage, o2: MarkupPage): Int =
            compareValues(o1.pageIndex, o2.pageIndex)
    }
}
