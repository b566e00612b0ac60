/*
 * Flattens a caller-supplied tree of nodes of any type into a depth-first list of outline entries,
 * with lambdas giving each node's children, title and page. Each public method walks the root's
 * children at depth 0, so the root itself is never emitted, and shares one result list and one
 * visited set across the whole recursion.
 */
package com.garrelia.core.reader

import com.garrelia.core.epub.PagedBook
import java.util.HashSet

object PdfOutlineExtractor {
    /**
     * Checked only before descending: siblings at levels already being walked still add entries,
     * so the list can pass 5000.
     */
    private const val MAX_OUTLINE_ENTRIES = 5000

    fun <N> extractOutline(
        root: N,
        children: (N) -> Iterable<N>,
        title: (N) -> String?,
        pageIndex: (N) -> Int?,
    ): List<PdfOutlineEntry> {
        val result = mutableListOf<PdfOutlineEntry>()
        collectOutline(
            node = root,
            depth = 0,
            entries = result,
            children = children,
            title = title,
            pageIndex = pageIndex,
            visited = HashSet(),
        )
        return result
    }

    fun <N> extractOutlineToLevel(
        root: N,
        maxDepth: Int,
        children: (N) -> Iterable<N>,
        title: (N) -> String?,
        pageIndex: (N) -> Int?,
    ): List<PagedBook.TocEntry> {
        val result = mutableListOf<PagedBook.TocEntry>()
        collectOutlineToLevel(
            node = root,
            depth = 0,
            entries = result,
            maxDepth = maxDepth,
            children = children,
            title = title,
            pageIndex = pageIndex,
            visited = HashSet(),
        )
        return result
    }

    private fun <N> collectOutline(
        node: N,
        depth: Int,
        entries: MutableList<PdfOutlineEntry>,
        children: (N) -> Iterable<N>,
        title: (N) -> String?,
        pageIndex: (N) -> Int?,
        visited: MutableSet<N>,
    ) {
        // Preorder: a child is added before its own children, so an entry's descendants follow it
        // directly.
        for (child in children(node)) {
            // A node seen before ends this sibling list (guards against cycles).
            if (!visited.add(child)) break
            val page = pageIndex(child)
            val label = title(child)?.trim()
            // A node with no page, a negative page or a blank trimmed title is skipped, but its
            // children are still walked at depth + 1.
            if (page != null && page >= 0 && !label.isNullOrEmpty()) {
                entries += PdfOutlineEntry(title = label, page = page, level = depth)
            }
            if (entries.size < MAX_OUTLINE_ENTRIES) {
                collectOutline(child, depth + 1, entries, children, title, pageIndex, visited)
            }
        }
    }

    private fun <N> collectOutlineToLevel(
        node: N,
        depth: Int,
        entries: MutableList<PagedBook.TocEntry>,
        maxDepth: Int,
        children: (N) -> Iterable<N>,
        title: (N) -> String?,
        pageIndex: (N) -> Int?,
        visited: MutableSet<N>,
    ) {
        for (child in children(node)) {
            // A node seen before ends this sibling list (guards against cycles).
            if (!visited.add(child)) break
            val level = pageIndex(child)
            if (level != null && level in 0 until maxDepth) {
                // Unlike collectOutline, a null title becomes an empty string instead of dropping
                // the entry.
                entries += PagedBook.TocEntry(
                    title(child)?.trim().orEmpty(),
                    level,
                    depth,
                )
            }
            // Children are walked only from depths 0 to 2, so recorded depths never exceed 3.
            if (depth < 3) {
                collectOutlineToLevel(child, depth + 1, entries, maxDepth, children, title, pageIndex, visited)
            }
        }
    }
}
