package com.garrelia.core.reviews

import kotlin.text.Regex

/**
 * Best-effort plain-text conversion for Readers' rich-text review bodies.
 *
 * Supports block breaks (`<br>`); strips all other tags; decodes a few HTML
 * entities. Enough for typical user-entered review text without pulling in a
 * full HTML parser.
 */
internal object HtmlStripper {
    /**
     * Step order matters: tags go before entity decoding, so an encoded "&lt;b&gt;" survives as
     * literal text.
     */
    fun toPlainText(html: String): String {
        // Block breaks -> newlines.
        var text = html.replace(Regex("<br\\s*/?>"), "\n")

        // Drop remaining tags.
        text = text.replace(Regex("<[^>]+>"), "")

        // Decode a limited set of entities.
        val replacements = listOf(
            "&lt;" to "<",
            "&gt;" to ">",
            "&quot;" to "\"",
            "&#39;" to "'",
            "&apos;" to "'",
            "&nbsp;" to " ",
        )
        // Named entities come before "&amp;", so "&amp;lt;" ends as "&lt;", not "<".
        for ((entity, value) in replacements) text = text.replace(entity, value)

        // Numeric entities (decimal and hex) — best effort.
        text = text.replace(Regex("&#(x?)([0-9a-fA-F]+);")) { m ->
            val raw = m.groupValues[2]
            // An empty x group means decimal, so "&#65;" and "&#x41;" both give 65; "&#1f;" fails
            // decimal parsing.
            val code = if (m.groupValues[1].isEmpty()) raw.toIntOrNull() else raw.toIntOrNull(16)
            // Unparseable or out-of-range values keep the original entity text unchanged.
            if (code != null && Character.isValidCodePoint(code)) {
                String(Character.toChars(code))
            } else m.value
        }

        // & must be decoded last so decoded entities don't get re-processed.
        text = text.replace("&amp;", "&")

        // Each line loses edge spaces, tabs and NBSPs, and runs of three or more newlines collapse
        // to one blank line.
        return text
            .split("\n")
            .joinToString("\n") { it.trim(' ', '\t', '\u00a0') }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }
}
