/*
 * Holds a home screen's section layout as an immutable value: saved order keys, hidden keys,
 * per-section counts, shelves and the other configured sections. A lazily built merged list
 * combines the saved order with every section the layout can show, and the visible and hidden
 * lists are split from it. Each "with" method returns a copy, so the cached lists are rebuilt for
 * the new instance rather than going stale.
 */
package com.garrelia.core.home

import com.garrelia.core.readers.HomeSection as ReaderCategory

data class HomeLayout(
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
    val counts: Map<String, Int> = emptyMap(),
    val shelves: List<HomeShelf> = emptyList(),
    val continueReading: Int = 12,
    val sections: List<HomeSection> = listOf(
        HomeSection.ContinueReading,
        HomeSection.Goals,
        HomeSection.Quiz,
    ),
    val topLists: List<String> = emptyList(),
) {
    /**
     * Saved keys that don't parse are dropped, and repeated keys keep only their first position.
     */
    private val orderedSections: List<HomeSection> by lazy {
        order.mapNotNull { HomeSection.parse(it) }.distinct()
    }

    // Keeps the saved order and slots every section missing from it in after its nearest saved predecessor.
    private val mergedSections: List<HomeSection> by lazy {
        // Candidate order: configured sections, then shelves, every reader category, top lists,
        // and Lists last; saved keys not found here are discarded.
        val canonical = sections +
            shelves.map { HomeSection.Shelf(it.shelf) } +
            ReaderCategory.entries.map { HomeSection.Readers(it) } +
            topLists.map { HomeSection.TopList(it) } +
            HomeSection.Lists
        orderedSections.filter { it in canonical }.toMutableList().also { out ->
            canonical.forEachIndexed { index, s ->
                if (s !in out) {
                    // Example: canonical [A,B,C] with out [C] gives A at 0 (no predecessor), then
                    // B after A, producing [A,B,C].
                    val prev = canonical.subList(0, index).lastOrNull { it in out }
                    val insertAt = if (prev != null) out.indexOf(prev) + 1 else 0
                    out.add(insertAt, s)
                }
            }
        }
    }

    fun getVisibleSections(): List<HomeSection> = mergedSections.filterNot { it.isHidden() }

    fun getHiddenSections(): List<HomeSection> = mergedSections.filter { it.isHidden() }

    /**
     * A top list that was never saved into the order is also hidden while Lists is hidden.
     */
    private fun HomeSection.isHidden(): Boolean =
        hidden.contains(key()) ||
            (this is HomeSection.TopList &&
                this !in orderedSections &&
                hidden.contains(HomeSection.Lists.key()))

    /**
     * Stores the given visible order and keeps hidden sections and saved top lists at the end, so
     * they are not lost from the order.
     */
    fun withSections(sections: List<HomeSection>): HomeLayout {
        val merged = sections.toMutableList()
        val customIndex = merged.indexOfLast { it is HomeSection.TopList }
        if (HomeSection.Lists !in merged &&
            HomeSection.Lists !in getHiddenSections()
        ) {
            // Lists goes right after the last top list, or at the end if there is none.
            merged.add(if (customIndex >= 0) customIndex + 1 else merged.size, HomeSection.Lists)
        }
        val withHidden = merged + getHiddenSections().filter { it !in merged }
        val withCustom = withHidden + orderedSections.filter {
            it is HomeSection.TopList && it !in withHidden
        }
        return copy(order = withCustom.map { it.key() })
    }

    fun withSectionVisibility(section: HomeSection, visible: Boolean): HomeLayout {
        // Hiding a shelf removes it from the order and the shelves list rather than marking its
        // key hidden.
        if (section is HomeSection.Shelf && !visible) {
            val removedShelfSection = copy(
                order = order - section.key(),
                shelves = shelves.filter { it.shelf != section.shelf },
            )
            return removedShelfSection
        }
        val nextVisible = getVisibleSections()
        val visibleLayout = if (visible) {
            // The key is removed from the hidden set, then the order is rewritten with this
            // section moved to the end of the visible list.
            withSections(nextVisible).copy(hidden = hidden - section.key()).withSections(nextVisible - section + section)
        } else {
            withSections(nextVisible).copy(hidden = hidden + section.key())
        }
        return visibleLayout
    }

    /**
     * Null means the section has no count, or no shelf matches. Stored values are clamped again on
     * read; Readers default to 15 and top lists to 100.
     */
    fun getSectionCount(section: HomeSection): Int? = when (section) {
        HomeSection.ContinueReading -> continueReading
        HomeSection.Goals,
        HomeSection.Quiz,
        HomeSection.Lists,
        -> null
        is HomeSection.Readers -> counts[section.key()]?.coerceIn(COUNT_RANGE) ?: 15
        is HomeSection.TopList -> counts[section.key()]?.coerceIn(COUNT_RANGE) ?: COUNT_RANGE.last
        is HomeSection.Shelf -> shelves.firstOrNull { it.shelf == section.shelf }?.effectiveLimit
    }

    fun withSectionCount(section: HomeSection, count: Int): HomeLayout {
        // Example: 2 becomes 4 and 150 becomes 100.
        val clamped = count.coerceIn(COUNT_RANGE)
        return when (section) {
            HomeSection.ContinueReading -> copy(continueReading = clamped)
            HomeSection.Goals,
            HomeSection.Quiz,
            HomeSection.Lists,
            -> this
            is HomeSection.Readers ->
                copy(counts = counts + (section.key() to clamped))
            is HomeSection.TopList -> copy(counts = counts + (section.key() to clamped))
            is HomeSection.Shelf ->
                copy(shelves = shelves.map { if (it.shelf == section.shelf) it.copy(limit = clamped) else it })
        }
    }

    companion object {
        /**
         * Inclusive range shared by all count reads and writes.
         */
        val COUNT_RANGE = 4..100
    }
}
