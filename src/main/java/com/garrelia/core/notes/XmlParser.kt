package com.garrelia.core.notes

/**
 * A lenient element tree of one chapter's (X)HTML, for walking EPUB CFI steps.
 *
 * Text is counted the way [HtmlTextExtractor.toPlainText] counts it: line endings normalised,
 * comments dropped, script and style kept as empty elements, CDATA kept as text and entities
 * decoded. Unclosed elements are closed by their parent's end tag; stray end tags are ignored.
 */
class XmlParser private constructor(val root: Node) {

    /** An element ([name] set) or a text leaf ([text] set). */
    class Node internal constructor(val name: String?, val text: String = "") {
        var parent: Node? = null
            private set
        private val kids = mutableListOf<Node>()
        val children: List<Node> get() = kids

        /** Position in document order; [last] is that of the node's last descendant. */
        internal var order = 0
        internal var last = 0

        val isElement: Boolean get() = name != null

        /** The length of the text this node holds, its descendants' text for an element. */
        val textLength: Int get() = if (isElement) kids.sumOf { it.textLength } else text.length

        internal fun add(child: Node) {
            child.parent = this
            kids += child
        }
    }

    /** The `body` element, or the root when the document has none. */
    fun findBody(): Node? = find(root) { it.name.equals("body", ignoreCase = true) } ?: root

    /** The text leaves under [node], in document order. */
    fun leavesOf(node: Node): List<Node> {
        val out = mutableListOf<Node>()
        fun walk(n: Node) {
            if (!n.isElement) out += n else n.children.forEach(::walk)
        }
        walk(node)
        return out
    }

    /** Whether [node] lies inside [ancestor] (not counting [ancestor] itself). */
    fun isAncestor(ancestor: Node, node: Node): Boolean {
        var p = node.parent
        while (p != null) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    /** The text length of [leaves] that come before [node] starts. */
    fun textLengthBefore(node: Node, leaves: List<Node>): Int =
        leaves.filter { it.order < node.order }.sumOf { it.textLength }

    /** The text length of [leaves] up to the end of [node]; null when [node] holds no leaf. */
    fun textLengthUpTo(node: Node, leaves: List<Node>): Int? {
        if (leaves.none { it.order in node.order..node.last }) return null
        return leaves.filter { it.order <= node.last }.sumOf { it.textLength }
    }

    private fun find(node: Node, test: (Node) -> Boolean): Node? {
        if (node.isElement && test(node)) return node
        for (child in node.children) find(child, test)?.let { return it }
        return null
    }

    companion object {
        private val tokenPattern = Regex("<!--[\\s\\S]*?-->|<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>|<[^>]*>")
        private val namePattern = Regex("^</?\\s*([A-Za-z_][^\\s/>]*)")
        private val voidElements = setOf(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
            "source", "track", "wbr",
        )

        /** The element tree of [html], or null when it holds no element. */
        fun parse(html: String): XmlParser? {
            val source = html.replace("\r\n", "\n").replace("\r", "\n")
            var root: Node? = null
            val stack = ArrayDeque<Node>()
            fun append(node: Node) {
                val parent = stack.lastOrNull() ?: root
                if (parent != null) parent.add(node) else if (node.isElement) root = node
            }
            fun appendText(text: String) {
                if (text.isNotEmpty()) append(Node(null, HtmlTextExtractor.decodeEntities(text)))
            }

            var at = 0
            while (at < source.length) {
                val token = tokenPattern.find(source, at) ?: break
                appendText(source.substring(at, token.range.first))
                at = token.range.last + 1
                val tag = token.value
                when {
                    tag.startsWith("<!--") -> {}
                    tag.startsWith("<![CDATA[") -> {
                        val inner = token.groupValues[1]
                        if (inner.isNotEmpty()) append(Node(null, inner))
                    }
                    tag.startsWith("<!") || tag.startsWith("<?") -> {}
                    tag.startsWith("</") -> {
                        val name = namePattern.find(tag)?.groupValues?.get(1)?.lowercase() ?: continue
                        // Closes the nearest open element of that name and any left open in it.
                        val index = stack.indexOfLast { it.name == name }
                        if (index >= 0) while (stack.size > index) stack.removeLast()
                    }
                    else -> {
                        val name = namePattern.find(tag)?.groupValues?.get(1)?.lowercase() ?: continue
                        val element = Node(name)
                        append(element)
                        if (name == "script" || name == "style") {
                            // Their content is not text; skip to the end tag.
                            if (tag.endsWith("/>")) continue
                            val end = Regex("</\\s*$name\\s*>", RegexOption.IGNORE_CASE).find(source, at)
                            at = end?.range?.last?.plus(1) ?: source.length
                        } else if (!tag.endsWith("/>") && name !in voidElements) {
                            stack.addLast(element)
                        }
                    }
                }
            }
            if (at < source.length) appendText(source.substring(at))
            val top = root ?: return null
            var counter = 0
            fun number(node: Node) {
                node.order = counter++
                node.children.forEach(::number)
                node.last = counter - 1
            }
            number(top)
            return XmlParser(top)
        }

        /**
         * [xhtml] from its root element on: whatever comes before it (a byte order mark, blank
         * lines, the XML declaration, a doctype, comments) is dropped, so an XML parser starts
         * at the root element. Text with no element is returned unchanged.
         */
        fun root(xhtml: String): String {
            var at = 0
            while (true) {
                val open = xhtml.indexOf('<', at)
                if (open < 0 || open + 1 >= xhtml.length) return xhtml
                val next = xhtml[open + 1]
                if (next.isLetter() || next == '_') return xhtml.substring(open)
                at = open + 1
            }
        }
    }
}
