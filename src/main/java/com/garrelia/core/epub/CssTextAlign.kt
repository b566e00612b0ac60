package com.garrelia.core.epub

/**
 * Lets the reader's text alignment setting apply over left/start values hard-coded in the
 * book's own CSS (e.g. `.calibre20 { text-align:left; }`).
 *
 * Explicit left/start in a CSS declaration becomes text-align:var(--reader-text-align, left/start),
 * so the author's value stays the fallback. justify/center/right are not touched.
 */
internal object CssTextAlign {
    /**
     * The lookbehind skips a name preceded by a letter, digit, underscore or hyphen, so
     * `-webkit-text-align` is left alone. The trailing `\b` stops `leftover` from matching.
     */
    private val textAlignPattern =
        Regex("(?<![-\\w])(text-align\\s*:\\s*)(left|start)\\b", RegexOption.IGNORE_CASE)

    /** Rewrites left/start text-align declarations in CSS text. */
    fun css(input: String): String {
        // Skips the regex for styles without the property and returns the same string.
        if (!input.contains("text-align", ignoreCase = true)) return input
        return textAlignPattern.replace(input) { match -> toVarReplacement(match) }
    }

    /** Applies [css] to the styles handed over by [CssRewriter.mapStyles]. */
    fun replaceTextAlignSafely(input: String): String {
        if (!input.contains("text-align", ignoreCase = true)) return input
        return CssRewriter.mapStyles(input, ::css)
    }

    /**
     * For example `text-align: left` becomes `text-align: var(--reader-text-align, left)`, keeping
     * the original spacing and case.
     */
    private fun toVarReplacement(match: MatchResult): CharSequence =
        match.groupValues[1] + "var(--reader-text-align, " + match.groupValues[2] + ")"
}
