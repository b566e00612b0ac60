/*
 * Checks whether a whole string is a list marker, trying fixed prefixes first and a numbered form
 * second. A match returns the list style, the checked state and the marker length.
 */
package com.garrelia.core.markup

object ListMarkerMatcher {
    data class Found(
        val list: ListStyle,
        val checked: Boolean,
        val length: Int,
    )

    /** Recognises a string that is exactly one typed list marker. */
    fun parseListMarker(s: String): Found? {
        val simple = listOf(
            Triple("- ", ListStyle.bullet, false),
            Triple("* ", ListStyle.bullet, false),
            Triple("\u2022 ", ListStyle.bullet, false),
            Triple("\u2013 ", ListStyle.dash, false),
            Triple("[] ", ListStyle.checklist, false),
            Triple("[ ] ", ListStyle.checklist, false),
            Triple("[x] ", ListStyle.checklist, true),
            Triple("[X] ", ListStyle.checklist, true),
        )
        /**
         * Only exact equality counts, so "- x", or "-" without its trailing space, matches no
         * prefix here.
         */
        for ((prefix, style, checked) in simple) {
            if (s == prefix) return Found(style, checked, prefix.length)
        }
        val match = numberedPattern.find(s) ?: return null
        return Found(ListStyle.numbered, false, match.value.length)
    }

    /**
     * Anchored at both ends: one to three digits, a dot or parenthesis, then one space, so "12) "
     * gives length 4.
     */
    private val numberedPattern = Regex("^[0-9]{1,3}[.)] $")
}
