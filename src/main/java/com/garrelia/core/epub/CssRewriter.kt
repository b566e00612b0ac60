/*
 * Rewrites CSS font-size declarations so that absolute sizes become rem values. css does the
 * substitution on a CSS string, mapStyles applies any such function to the body of each style
 * element and to each style attribute in HTML, and cssInStyles joins the two. Px values are
 * divided by 16, pt values by 12, and keywords map to fixed factors.
 */
package com.garrelia.core.epub

import java.util.Locale

/**
 * Converts absolute font sizes (size keywords and px/pt values) to `rem`.
 * Relative units (em/ex/rem/%) are left untouched.
 */
object CssRewriter {

    /**
     * Group 1 keeps the property prefix, group 2 the keyword or the number with its unit, and
     * groups 3 and 4 the number and unit.
     */
    private val fontSize = Regex(
        """(font-size\s*:\s*)(xx-small|x-small|small|medium|large|x-large|xx-large|xxx-large|(\d*\.?\d+)\s*(px|pt))\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Values are multiples of 1rem, e.g. x-small is 10/16 = 0.625rem.
     */
    private val namedSizesPx = mapOf(
        "xx-small" to 9.0 / 16.0, "x-small" to 10.0 / 16.0, "small" to 13.0 / 16.0,
        "medium" to 1.0, "large" to 18.0 / 16.0, "x-large" to 24.0 / 16.0,
        "xx-large" to 32.0 / 16.0, "xxx-large" to 48.0 / 16.0,
    )
    private val styleBlock = Regex(
        """(<style\b[^>]*>)([\s\S]*?)(</style\s*>)""",
        RegexOption.IGNORE_CASE,
    )
    private val styleAttr = Regex(
        """(\sstyle\s*=\s*)(\"[^\"]*\"|'[^']*')""",
        RegexOption.IGNORE_CASE,
    )

    fun css(s: String): String {
        // The early exit skips the regex pass when nothing can match.
        if (!s.contains("font-size", ignoreCase = true)) return s
        return fontSize.replace(s) { m ->
            val key = m.groupValues[2].lowercase()
            val rem = when {
                key in namedSizesPx -> namedSizesPx.getValue(key)
                m.groupValues[3].toDoubleOrNull() != null -> {
                    val value = m.groupValues[3].toDouble()
                    // 18px gives 1.125rem and 12pt gives 1rem.
                    if (m.groupValues[4].lowercase() == "pt") value / 12.0 else value / 16.0
                }
                else -> return@replace m.value
            }
            m.groupValues[1] + rem.format() + "rem"
        }
    }

    fun cssInStyles(s: String): String {
        if (!s.contains("font-size", ignoreCase = true)) return s
        var result = mapStyles(s, ::css)
        return result
    }

    fun mapStyles(s: String, f: (String) -> String): String {
        var s = styleBlock.replace(s) { m ->
            m.groupValues[1] + f(m.groupValues[2]) + m.groupValues[3]
        }
        val out = StringBuilder()
        var end = 0
        styleAttr.findAll(s).forEach { h ->
            val open = s.lastIndexOf('<', h.range.first)
            val close = s.lastIndexOf('>', h.range.first)
            // A match counts only when the nearest preceding < comes after the nearest >, that is,
            // inside a tag rather than in text.
            if (open >= 0 && (close < 0 || close <= open)) {
                out.append(s, end, h.range.first)
                out.append(h.groupValues[1]).append(f(h.groupValues[2]))
                end = h.range.last + 1
            }
        }
        out.append(s, end, s.length)
        return out.toString()
    }

    /**
     * Locale.US fixes the decimal point; trailing zeros and then the dot are cut, so 1.0 prints as
     * 1.
     */
    private fun Double.format(): String =
        String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
}
