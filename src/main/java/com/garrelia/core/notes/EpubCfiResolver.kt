package com.garrelia.core.notes

/**
 * Converts between plain-text offsets and EPUB CFIs inside one chapter document.
 *
 * Each element step is `2*(siblingElementIndex+1)`; the final odd step `2*n+1` selects the
 * text after the n-th child element, and the `:offset` suffix is counted within that text.
 */
object EpubCfiResolver {

    fun offsetToCfi(offset: Int, html: String, end: Boolean = false): String? {
        val doc = XmlParser.parse(html) ?: return null
        val body = doc.findBody() ?: return null
        val leaves = doc.leavesOf(body)
        if (leaves.isEmpty()) return null

        var seen = 0
        var target: Pair<XmlParser.Node, Int>? = null
        for (leaf in leaves) {
            val len = leaf.textLength
            // On a leaf boundary, an end offset belongs to the earlier leaf and a start offset to
            // the later one. With leaf lengths 3 and 4, offset 3 gives leaf 0 at 3 when end is
            // set, otherwise leaf 1 at 0.
            val hit = if (end) (offset > seen || offset == 0) && offset <= seen + len else offset >= seen && offset < seen + len
            if (hit) { target = leaf to (offset - seen); break }
            seen += len
        }
        if (target == null) {
            val last = leaves.last()
            target = last to last.textLength  // offset past the last leaf: pin to the document end
        }
        val (leaf, intra) = target
        val parentEl = leaf.parent ?: return null

        var nthElement = 0
        var within = 0
        for (sib in parentEl.children) {
            if (sib === leaf) break
            // within counts only text after the last element sibling, matching the odd step it is
            // written with.
            if (sib.isElement) { nthElement++; within = 0 } else within += sib.textLength
        }
        return buildString {
            append("/${2 * nthElement + 1}:${within + intra}")
            var el: XmlParser.Node? = parentEl
            while (el != null && el.parent != null) {
                val par = el.parent!!
                val elIdx = par.children.filter { it.isElement }.indexOfFirst { it === el }
                // Steps count element siblings only, and the loop stops below the root, which gets
                // no step of its own.
                insert(0, "/${2 * (elIdx.coerceAtLeast(0) + 1)}")
                el = par
            }
        }
    }

    /** Resolves an EPUB CFI to the text offset of its anchor point in [html]. */
    fun cfiToOffset(cfi: String, html: String): Int? {
        val doc = XmlParser.parse(html) ?: return null
        val body = doc.findBody() ?: return null

        var x = cfi.trim()
        // Only the path after the last '!' is used, with bracketed id assertions and '~' or '@'
        // suffixes dropped.
        if (x.startsWith("epubcfi(") && x.endsWith(")")) x = x.drop(8).dropLast(1)
        val bang = x.lastIndexOf('!')
        if (bang >= 0) x = x.substring(bang + 1)
        x = x.replace(Regex("\\[[^\\]]*\\]"), "")
        val assertCut = x.indexOfFirst { it == '~' || it == '@' }
        if (assertCut >= 0) x = x.substring(0, assertCut)

        // Split off the optional terminal `:offset`
        var localOffset: Int? = null
        val colon = x.lastIndexOf(':')
        // A non-numeric offset becomes null and is then treated as 0.
        if (colon >= 0) { localOffset = x.substring(colon + 1).toIntOrNull(); x = x.substring(0, colon) }
        val steps = x.split('/').mapNotNull { it.toIntOrNull() }
        if (steps.isEmpty()) return null

        var current: XmlParser.Node = doc.root
        var terminal: Pair<XmlParser.Node, Int>? = null
        for ((i, n) in steps.withIndex()) {
            if (n % 2 == 0) {
                val children = current.children.filter { it.isElement }
                // For example, /4 selects the second element child, and an out-of-range index
                // returns null.
                val idx = n / 2 - 1
                if (idx !in children.indices) return null
                current = children[idx]
            } else {
                // An odd step is accepted only as the last step.
                if (i != steps.size - 1) return null
                terminal = current to (n - 1) / 2
            }
        }

        // An odd terminal step selects the text nodes after that many child elements; the
        // `:offset` is counted across them. Without matching text, fall back to the position
        // after the preceding child element, or to the start of the element.
        val leaves = doc.leavesOf(body)
        terminal?.let { (element, childIndex) ->
            if (element !== body && !doc.isAncestor(body, element)) return null
            var elSeen = 0
            val pieces = mutableListOf<XmlParser.Node>()
            for (child in element.children) {
                // Only text children between the childIndex-th element and the next element are
                // kept, so /3 takes the text after the first element.
                if (!child.isElement) { if (elSeen == childIndex) pieces.add(child) } else { elSeen++; if (elSeen > childIndex) break }
            }
            var remaining = localOffset ?: 0
            for (piece in pieces) {
                // Using <= keeps an offset at the end of a piece inside that piece instead of
                // moving to the next.
                if (remaining <= piece.textLength) {
                    offsetOfNode(leaves, piece)?.let { return it + remaining }
                }
                remaining -= piece.textLength
            }
            pieces.lastOrNull()?.let { piece ->
                offsetOfNode(leaves, piece)?.let { return it + piece.textLength }
            }
            val parent = element.children.filter { it.isElement }.take(childIndex).lastOrNull() ?: return doc.textLengthBefore(element, leaves)
            return doc.textLengthUpTo(parent, leaves) ?: doc.textLengthBefore(element, leaves)
        }

        if (current !== body && !doc.isAncestor(body, current)) return null
        return doc.textLengthBefore(current, leaves)
    }

    private fun offsetOfNode(leaves: List<XmlParser.Node>, node: XmlParser.Node): Int? {
        var seen = 0
        for (leaf in leaves) {
            if (leaf === node) return seen
            seen += leaf.textLength
        }
        return null
    }
}
