package com.garrelia.core.client

/**
 * Regex-based parser for `<form>` markup in server-rendered HTML.
 *
 * The textarea/select alternations use lazy gaps bounded by an explicit
 * closing tag, and options end at the next `</option`, `<option` or the end
 * of the select body.
 */
object HtmlFormParser {
  private val FORM_PATTERN =
    Regex("""<form\b([^>]*)>""", setOf(RegexOption.IGNORE_CASE))

  private val FIELD_PATTERN =
    // input | textarea | select; textarea and select bodies match lazily up to
    // their own closing tag.
    Regex(
      """<input\b([^>]*)>|<textarea\b([^>]*)>(.*?)</textarea\s*>|<select\b([^>]*)>(.*?)</select\s*>""",
      setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

  private val OPTION_PATTERN =
    Regex("""<option\b([^>]*)>(.*?)(?=</option|<option|$)""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

  // Matches one attribute name with an optional "double", 'single' or bare value.
  private val ATTRIBUTE_PATTERN =
    Regex("""([^\s"'=<>/]+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")

  /** Every form in [html], in document order, as `(attributes, fields)`. */
  fun parseForms(html: String): List<Pair<Map<String, String>, List<HTMLFormField>>> {
    return FORM_PATTERN.findAll(html).map { openTag ->
      val bodyStart = openTag.range.last + 1
      val close = html.indexOf("</form", bodyStart, ignoreCase = true)
      val bodyEnd = if (close < 0) html.length else close
      val attributes = parseAttributes(openTag.groupValues[1])
      attributes to parseFields(html.substring(bodyStart, bodyEnd))
    }.toList()
  }

  private fun parseFields(body: String): List<HTMLFormField> {
    val fields = mutableListOf<HTMLFormField>()

    FIELD_PATTERN.findAll(body).forEach { match ->
      val input = match.groups[1]?.value
      val textarea = match.groups[2]?.value
      val select = match.groups[4]?.value

      when {
        input != null -> {
          val a = parseAttributes(input)
          val name = a["name"]?.takeIf { it.isNotEmpty() } ?: return@forEach
          if (a["disabled"] == null) {
            when ((a["type"] ?: "text").lowercase()) {
              "button", "submit", "image", "reset" -> fields += HTMLFormField(
                name,
                a["value"] ?: "",
                HTMLFormField.FieldKind.Button,
              )
              "file" -> fields += HTMLFormField(name, "", HTMLFormField.FieldKind.File)
              "radio", "checkbox" -> fields += HTMLFormField(
                name,
                a["value"] ?: "on",
                HTMLFormField.FieldKind.Checkbox(checked = a["checked"] != null),
              )
              else -> fields += HTMLFormField(name, a["value"] ?: "")
            }
          }
        }
        textarea != null -> {
          val name = parseAttributes(textarea)["name"]?.takeIf { it.isNotEmpty() } ?: return@forEach
          // Only the newline right after the opening tag is dropped.
          val content = match.groups[3]?.value.orEmpty().let { raw ->
            if (raw.startsWith("\r\n")) raw.drop(2) else raw.removePrefix("\n")
          }
          fields += HTMLFormField(name, HtmlHelper.decodeHtmlEntities(content))
        }
        select != null -> {
          val name = parseAttributes(select)["name"]?.takeIf { it.isNotEmpty() } ?: return@forEach
          fields += HTMLFormField(name, parseOptionValue(match.groups[5]?.value.orEmpty()))
        }
      }
    }

    return fields
  }

  private fun parseOptionValue(content: String): String {
    var first: String? = null
    for (option in OPTION_PATTERN.findAll(content)) {
      val attributes = parseAttributes(option.groupValues[1])
      val text = HtmlHelper.stripTags(option.groupValues[2])
      val value = attributes["value"] ?: text
      if (first == null) first = value
      if (attributes["selected"] != null) return value
    }
    return first ?: ""
  }

  /** `attributes string -> name -> decoded value` (boolean attributes get `""`). */
  fun parseAttributes(source: String): Map<String, String> {
    val attributes = mutableMapOf<String, String>()
    ATTRIBUTE_PATTERN.findAll(source).forEach { match ->
      val name = match.groupValues[1].lowercase()
      val raw = sequenceOf(2, 3, 4).firstNotNullOfOrNull { group ->
        match.groups[group]?.value
      } ?: ""
      if (name !in attributes) attributes[name] = HtmlHelper.decodeHtmlEntities(raw)
    }
    return attributes
  }
}
