package com.garrelia.core.client

object HtmlHelper {

    fun toPlainText(text: String): String {
        // Tags become a space, not nothing, so words in adjacent elements stay apart. The
        // whitespace collapse below then removes the extra spaces.
        val withoutTags = text.replace(Regex("<[^>]*>"), " ")
        // Entities are decoded only after tags are stripped, so an encoded "&lt;b&gt;" comes out
        // as text rather than being removed as a tag.
        val decoded = decodeEntities(withoutTags)
        return decoded.replace(Regex("\\s+"), " ").trim()
    }

    fun decodeEntities(text: String): String {
        val numericMap = mapOf(
            "&lt;" to "<",
            "&gt;" to ">",
            "&quot;" to "\"",
            "&#39;" to "'",
            "&apos;" to "'",
            "&nbsp;" to " ",
            "&amp;" to "&"
        )

        // Decode numeric entities first
        val result = Regex("&#(x?)([0-9a-fA-F]+);").replace(text) { match ->
            val isHex = match.groupValues[1].isNotEmpty()
            val code = if (isHex) {
                match.groupValues[2].toIntOrNull(16)
            } else {
                match.groupValues[2].toIntOrNull()
            }
            // Out-of-range or unparsable codes, such as "&#1114112;" (above 0x10FFFF), are left
            // exactly as written.
            if (code != null && Character.isValidCodePoint(code)) {
                String(Character.toChars(code))
            } else {
                match.value
            }
        }

        var out = result
        for ((entity, replacement) in numericMap) {
            out = out.replace(entity, replacement)
        }
        return out
    }

    /**
     * Returns null when there is no alert-danger or flash_danger div, or when its text is blank.
     * The lazy match stops at the first "</div>", so a nested div cuts the message short.
     */
    fun extractDangerMessage(text: String): String? {
        val regex = Regex(
            "<div[^>]*class=\"[^\"]*(?:alert-danger|flash_danger)[^\"]*\"[^>]*>([\\s\\S]*?)</div>",
            setOf(RegexOption.IGNORE_CASE)
        )
        val match = regex.find(text) ?: return null
        val message = toPlainText(match.groupValues[1])
        return if (message.isEmpty()) null else message
    }
}
