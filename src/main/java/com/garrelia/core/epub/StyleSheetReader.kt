/*
 * Builds one StyleInfo per style element as parse callbacks arrive, keyed by its styleId, and
 * fills it from child elements while it is the current style. The closing style tag clears the
 * current style, so child elements outside a style are ignored. The lookup methods run only over
 * the finished map: each walks the basedOn chain from the given style and returns the first value
 * it finds.
 */
package com.garrelia.core.epub

/**
 * Collects style definitions (name, basedOn, outline level, numbering, bold and
 * italic) and resolves them along the basedOn chain.
 */
public class StyleSheetReader : XmlElementHandler() {
    public class StyleInfo {
        public var name: String = ""
        public var basedOn: String? = null
        public var outlineLevel: Int? = null
        public var numId: String? = null
        public var ilvl: Int? = null
        public var bold: Boolean? = null
        public var italic: Boolean? = null
    }

    private val styles = HashMap<String, StyleInfo>()
    private var currentStyle: StyleInfo? = null
    private val headingPattern: Regex = Regex("heading\\s*(\\d)")

    override fun onElement(name: String, attrs: Map<String, String>) {
        val value = attrs["val"]
        when (name) {
            "style" -> {
                val s = StyleInfo()
                // A style without styleId still becomes current and gets filled, but it is never
                // stored, so no lookup can reach it.
                attrs["styleId"]?.let { styles[it] = s }
                currentStyle = s
            }
            "name" -> if (ancestorName() == "style") currentStyle?.name = value ?: ""
            "basedOn" -> if (ancestorName() == "style") currentStyle?.basedOn = value
            "outlineLvl" -> currentStyle?.outlineLevel = value?.toIntOrNull()
            "numId" -> if (ancestorName() == "numPr") currentStyle?.numId = value
            "ilvl" -> if (ancestorName() == "numPr") currentStyle?.ilvl = value?.toIntOrNull()
            "b" -> if (ancestorName() == "rPr" && ancestorName(2) == "style") {
                currentStyle?.bold = HtmlUtils.isEnabled(value)
            }
            "i" -> if (ancestorName() == "rPr" && ancestorName(2) == "style") {
                currentStyle?.italic = HtmlUtils.isEnabled(value)
            }
        }
    }

    override fun onElementClosed(name: String) {
        if (name == "style") currentStyle = null
    }

    /** Follows at most 12 basedOn links, starting with the style itself. */
    private fun styleChain(styleId: String?): Sequence<StyleInfo> = sequence {
        var current = styleId
        // The cap also ends cycles: if A is based on B and B on A, the chain yields A, B, A and so
        // on, twelve entries in all.
        repeat(12) {
            val c = current ?: return@sequence
            val s = styles[c] ?: return@sequence
            yield(s)
            current = s.basedOn
        }
    }

    /** Heading level 0 = title, 1...9 = heading; null = no heading. */
    public fun headingLevel(styleId: String?): Int? {
        for (s in styleChain(styleId)) {
            val name = s.name.lowercase()
            if (name == "title") return 0
            // "heading 3" gives 3, and "heading 0" is raised to 1.
            headingPattern.matchEntire(name)?.let { return it.groupValues[1].toInt().coerceAtLeast(1) }
            // The first outline level found ends the search: 2 gives 3, while 9 gives null even if
            // a base style names a heading.
            s.outlineLevel?.let { ol -> return if (ol in 0..8) ol + 1 else null }
        }
        return null
    }

    public fun findNumbering(styleId: String?): Pair<String, Int?>? {
        for (s in styleChain(styleId)) {
            val id = s.numId
            if (id != null) return id to s.ilvl
        }
        return null
    }

    public fun findBold(styleId: String?): Boolean? {
        for (s in styleChain(styleId)) s.bold?.let { return it }
        return null
    }

    public fun findItalic(styleId: String?): Boolean? {
        for (s in styleChain(styleId)) s.italic?.let { return it }
        return null
    }
}
