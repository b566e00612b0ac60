package com.garrelia.core.epub

import com.garrelia.core.localization.Localizer

/** Builds the table of contents and finds chapter matches. */
public object TocBuilder {
    /** If the native TOC is empty, spine entries are used as fallback. */
    public fun buildToc(book: Book): List<TocEntry> =
        book.toc.ifEmpty {
            book.spine.mapIndexed { i, ch ->
                TocEntry(ch.title ?: Localizer.localize("Chapter %1\$@", i + 1), ch.path)
            }
        }

    /** Finds the TOC entry for a spine chapter (index into [list]). */
    public fun findTocIndex(list: List<TocEntry>, book: Book, spineIndex: Int): Int? {
        val chapter = book.spine.getOrNull(spineIndex) ?: return null
        val target = chapter.path.lowercase()
        // The fragment is stripped, so "ch1.xhtml#s2" matches chapter "ch1.xhtml". The first such
        // entry wins, and case is ignored.
        val index = list.indexOfFirst { it.path.substringBefore('#').lowercase() == target }
        return if (index >= 0) index else null
    }
}
