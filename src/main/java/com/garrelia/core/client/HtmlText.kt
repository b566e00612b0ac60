/*
 * Adds HTML text helpers to HtmlHelper: entity decoding, tag stripping, escaping, turning markup
 * into line-structured plain text, and turning text back into paragraphs. findWarnings and
 * findFirstError take the inner text of flash_<kind> elements and pass it through stripTags, which
 * removes tags before decodeHtmlEntities runs. If no flash_danger text is found, findFirstError
 * falls back to extractDangerMessage.
 */
package com.garrelia.core.client

/**
 * Matches hex, decimal and named entities; a bare "&", or one with no closing ";", is not matched
 * and stays as written.
 */
private val entityPattern = Regex("&(#[xX][0-9A-Fa-f]+|#[0-9]+|[A-Za-z]+);")

private val namedEntities: Map<String, String> = mapOf(
    "amp" to "&",
    "lt" to "<",
    "gt" to ">",
    "quot" to "\"",
    "apos" to "'",
    "nbsp" to "\u00A0",
    "mdash" to "\u2014",
    "ndash" to "\u2013",
    "hellip" to "\u2026",
    "lsquo" to "\u2018",
    "rsquo" to "\u2019",
    "ldquo" to "\u201C",
    "rdquo" to "\u201D"
)

private fun decodeEntityMatch(match: MatchResult): String {
    val token = match.groupValues[1]
    val code: Int? = when {
        // Hex digits beyond Int range make toIntOrNull return null, so the token falls through to
        // the named table, misses it and stays verbatim.
        token.startsWith("#x") || token.startsWith("#X") -> token.drop(2).toIntOrNull(16)
        token.startsWith("#") -> token.drop(1).toIntOrNull()
        else -> null
    }
    if (code != null) {
        return if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else match.value
    }
    // Unknown names stay verbatim, e.g. "&copy;" is not in the table.
    return namedEntities[token] ?: match.value
}

private fun isNonEmpty(text: String): Boolean = text.isNotEmpty()

private fun HtmlHelper.plainTextOfMatch(match: MatchResult): String =
    stripTags(match.groupValues[1])

private fun HtmlHelper.wrapInParagraph(text: String): String =
    "<p>" + escapeHtml(text).replace("\n", "<br>") + "</p>"

fun HtmlHelper.decodeHtmlEntities(text: String): String {
    // Skips the regex when no entity can be present.
    if (!text.contains('&')) return text
    return entityPattern.replace(text) { decodeEntityMatch(it) }
}

fun HtmlHelper.stripTags(text: String): String =
    decodeHtmlEntities(text.replace(Regex("<[^>]+>"), "")).trim()

fun HtmlHelper.escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

fun HtmlHelper.htmlToText(html: String): String {
    // Newlines in the source count as spaces; only <br> and closing block tags produce line
    // breaks.
    var text = html.replace("\r", "").replace("\n", " ")
    text = text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
    text = text.replace(Regex("</(p|div|h[1-6]|li|blockquote|tr)\\s*>", RegexOption.IGNORE_CASE), "\n\n")
    text = decodeHtmlEntities(text.replace(Regex("<[^>]+>"), ""))
    val lines = text.split("\n").map { it.replace(Regex("[ \\t\u00A0]+"), " ").trim(' ', '\t') }
    // Collapse runs of blank lines and drop leading ones
    val collapsed = ArrayList<String>()
    for (line in lines) {
        // A blank line is dropped when the last kept line is blank or nothing is kept yet; for
        // example, "a", "", "", "b" becomes "a", "", "b".
        if (line.isEmpty() && (collapsed.lastOrNull()?.isEmpty() != false)) {
            continue
        }
        collapsed.add(line)
    }
    while (collapsed.lastOrNull()?.isEmpty() == true) {
        collapsed.removeAt(collapsed.size - 1)
    }
    return collapsed.joinToString("\n")
}

fun HtmlHelper.htmlToParagraphs(text: String): String {
    // Blocks are separated by a blank line; each block is escaped, and single newlines inside it
    // become <br>.
    val blocks = text.replace("\r", "").split("\n\n").map { it.trim() }.filter(::isNonEmpty)
    return blocks.joinToString("\n") { wrapInParagraph(it) }
}

private fun HtmlHelper.findFlashMessages(kind: String, html: String): List<String> {
    val pattern = Regex(
        "id=[\"']flash_$kind[\"'][^>]*>(.*?)</div>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    return pattern.findAll(html).map { plainTextOfMatch(it) }.filter(::isNonEmpty).toList()
}

fun HtmlHelper.findWarnings(html: String): List<String> = findFlashMessages("warning", html)

fun HtmlHelper.findFirstError(html: String): String? =
    findFlashMessages("danger", html).firstOrNull() ?: extractDangerMessage(html)
