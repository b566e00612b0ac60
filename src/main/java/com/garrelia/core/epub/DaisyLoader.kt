/*
 * Converts a zipped DAISY book into a Book. `book` checks the sorted `.xml` entries, reading the
 * first 4096 bytes of each to look for a `<dtbook` tag. It feeds the first match through
 * `NccHandler`, whose parse callbacks rewrite DTBook markup into HTML fragments grouped by
 * section. Each section is then split into pages with zero-padded names. When no such file yields
 * a section, it falls back to `HtmlDocumentsBook` if an `ncc.html` exists, and otherwise returns
 * null. `NccHandler` holds all parse state across callbacks, and `finishSection` must run after
 * parsing or the last section is lost.
 */
package com.garrelia.core.epub

import com.garrelia.core.model.NaturalOrder

// DAISY book loader. A DTBook XML file found in the archive is converted into
// paged HTML documents; otherwise, when an ncc.html is present, the archive's
// HTML files are read in natural order.
internal object DaisyLoader {

  fun book(archive: ZipArchive, fallbackTitle: String): Book? {
    // Entries whose stored name contains `__MACOSX` are dropped before both the DTBook search and
    // the ncc fallback.
    val entriesByName = archive.entriesByName.filterNot { it.value.name.contains("__MACOSX") }

    // Resolver handed to `SinglePageHelp`: it looks up the normalized, lowercased path and gives
    // null when no entry matches or reading the entry throws.
    fun file(path: String): HelpResource? {
      val entry = entriesByName[EpubPaths.normalizePath(path).lowercase()] ?: return null
      return runCatching { HelpResource(archive.readEntry(entry), EpubPaths.mimeTypeOf(path)) }.getOrNull()
    }

    // Sorting makes the chosen DTBook deterministic; the loop returns at the first file that
    // produces at least one section, and it skips unreadable, non-dtbook or empty files.
    for (name in entriesByName.keys.sorted()) {
      if (!name.endsWith(".xml")) continue
      val entry = entriesByName.getValue(name)
      val source = runCatching { archive.readEntry(entry) }.getOrNull() ?: continue
      // Only the first 4096 bytes are decoded, so a `<dtbook` tag placed later is not detected and
      // the file is skipped.
      val sniff = String(source, 0, minOf(source.size, 4096), Charsets.UTF_8)
      if (!sniff.contains("<dtbook")) continue
      val handler = NccHandler()
      XmlUtils.parseXml(source, handler)
      // The final section is never closed by a following `level1` start, so it is only added here.
      handler.finishSection()
      if (handler.sections.isEmpty()) continue
      // The directory is empty for a root-level file; for "OEBPS/book.xml" section 2, page 1
      // becomes "OEBPS/daisy-0002-01.html".
      val dir = EpubPaths.normalizePath(entry.name).substringBeforeLast('/', "")
      val documents = buildList {
        handler.sections.forEachIndexed { index, section ->
          SinglePageHelp.splitIntoPages(section.paragraphs).forEachIndexed { page, content ->
            val base = XmlUtils.format("daisy-%04d-%02d.html", index, page)
            // Only a section's first page carries its title.
            add(HelpDocument(if (dir.isEmpty()) base else "$dir/$base", if (page == 0) section.title else null, content))
          }
        }
      }
      val title = handler.title ?: fallbackTitle
      val styles = ".line { margin: 0; } .author { text-align: center; font-style: italic; } .note { font-size: 0.9em; margin: 0.5em 1.5em; }"
      return SinglePageHelp(title, documents, styles, ::file)
    }
    // The match is exact on the key's last path segment.
    if (entriesByName.keys.none { it.substringAfterLast('/') == "ncc.html" }) return null
    val paths = entriesByName.values.map { EpubPaths.normalizePath(it.name) }
    val documents = paths
      .filter { it.substringAfterLast('.', "").lowercase() in HTML_EXTENSIONS }
      .filter { it.substringAfterLast('/').lowercase() != "ncc.html" }
      .sortedWith { a, b -> NaturalOrder.compareNatural(a, b) }
      .ifEmpty { paths.filter { it.lowercase().endsWith("ncc.html") } }
    return HtmlDocumentsBook.fromPaths(archive, documents, fallbackTitle)
  }

  private class NccSection {
    var title: String? = null
    val paragraphs = ArrayList<String>()
  }

  /**
   * `textBuffer` gathers the HTML of the block being read, and `flushText` moves it into the
   * current section's paragraphs when a block ends. `depth` counts open level, list and table
   * elements, so that content inside lists, tables and nested levels stays together as one
   * paragraph.
   */
  private class NccHandler : XmlTagHandler() {
    val sections = ArrayList<NccSection>()
    var title: String? = null
      private set
    private var currentSection = NccSection()
    private val textBuffer = StringBuilder()
    private val headingBuffer = StringBuilder()
    private var inHeading = false
    private var inBook = false
    /**
     * Counts open tags from a `pagenum` inward; while it is positive, tags only adjust the counter
     * and text is dropped, so page numbers and anything nested inside them vanish.
     */
    private var skipDepth = 0
    private var depth = 0
    private var docTitleBuffer: StringBuilder? = null
    /**
     * A stack of closing tags, one per open list, so each list closes with the same ol/ul type it
     * opened with.
     */
    private val closingTags = ArrayList<String>()

    private val headingTags = setOf("h1", "h2", "h3", "h4", "h5", "h6", "hd", "levelhd", "bridgehead")
    private val inlineTags = mapOf(
      "em" to "em",
      "strong" to "strong",
      "sub" to "sub",
      "sup" to "sup",
      "code" to "code",
      "abbr" to "abbr",
      "acronym" to "abbr",
      "cite" to "cite",
      "q" to "q",
      "dfn" to "dfn",
      "kbd" to "kbd",
      "samp" to "samp",
    )

    fun finishSection() {
      flushText()
      if (currentSection.paragraphs.isNotEmpty()) sections += currentSection
      currentSection = NccSection()
    }

    private fun flushText() {
      // Whitespace-only buffers are discarded rather than stored as paragraphs.
      if (textBuffer.isNotBlank()) currentSection.paragraphs += textBuffer.toString()
      textBuffer.setLength(0)
    }

    /**
     * The level is shifted down one, since `<h1>` is used for `doctitle`: "h2" gives 3 and "h6"
     * gives 7, capped at 6; "hd", "levelhd" and "bridgehead" have no number, so they become 3+1 =
     * h4.
     */
    private fun headingLevel(name: String): Int {
      val number = name.drop(1).toIntOrNull() ?: 3
      return (number + 1).coerceAtMost(6)
    }

    override fun onStartTag(name: String, attrs: Map<String, String>) {
      val tag = name.lowercase()
      if (tag == "book") {
        inBook = true
        return
      }
      if (!inBook) return
      if (skipDepth > 0 || tag == "pagenum") {
        skipDepth += 1
        return
      }
      when (tag) {
        "level1", "level" -> {
          // `level1` always starts a new section; `level` does so only at depth 0, so a `level`
          // inside a `level1`, list or table stays in the current section.
          if (tag == "level1" || depth == 0) finishSection()
          depth += 1
        }
        in headingTags -> {
          inHeading = true
          headingBuffer.setLength(0)
          textBuffer.append("<h${headingLevel(tag)}>")
        }
        "doctitle" -> {
          textBuffer.append("<h1>")
          docTitleBuffer = StringBuilder()
        }
        "docauthor" -> textBuffer.append("<p class=\"author\">")
        "p" -> textBuffer.append("<p>")
        "line" -> textBuffer.append("<p class=\"line\">")
        "note", "prodnote", "sidebar", "annotation" -> textBuffer.append("<div class=\"note\">")
        "blockquote", "epigraph" -> textBuffer.append("<blockquote>")
        "list" -> {
          val ordered = attrs["type"] == "ol"
          textBuffer.append(if (ordered) "<ol>" else "<ul>")
          closingTags += if (ordered) "</ol>" else "</ul>"
          depth += 1
        }
        "li" -> textBuffer.append("<li>")
        "table" -> {
          textBuffer.append("<table>")
          depth += 1
        }
        "tr" -> textBuffer.append("<tr>")
        "td", "th" -> textBuffer.append("<td>")
        "br" -> textBuffer.append("<br/>")
        "noteref", "annoref" -> textBuffer.append("<sup>")
        "a" -> textBuffer.append("<a href=\"${XmlUtils.escapeXml(attrs["href"] ?: "")}\">")
        "img" -> {
          val src = attrs["src"]
          if (src != null) {
            textBuffer.append("<img src=\"${XmlUtils.escapeXml(src)}\" alt=\"${XmlUtils.escapeXml(attrs["alt"] ?: "")}\"/>")
          }
        }
        else -> inlineTags[tag]?.let { textBuffer.append("<$it>") }
      }
    }

    override fun onText(text: String) {
      if (!inBook || skipDepth > 0) return
      textBuffer.append(XmlUtils.escapeXml(text))
      // The heading buffer keeps unescaped text for use as a title, while `textBuffer` receives
      // the escaped form.
      if (inHeading) headingBuffer.append(text)
      docTitleBuffer?.append(text)
    }

    override fun onEndTag(name: String) {
      val tag = name.lowercase()
      if (tag == "book") {
        inBook = false
        return
      }
      if (!inBook) return
      if (skipDepth > 0) {
        skipDepth -= 1
        return
      }
      when (tag) {
        "level1", "level" -> {
          depth -= 1
          flushText()
        }
        in headingTags -> {
          textBuffer.append("</h${headingLevel(tag)}>")
          inHeading = false
          val text = XmlUtils.collapseWhitespace(headingBuffer.toString())
          // Only the section's first non-empty heading becomes its title; later headings remain as
          // markup only.
          if (currentSection.title == null && text.isNotEmpty()) currentSection.title = text
          flushText()
        }
        "doctitle" -> {
          textBuffer.append("</h1>")
          val text = XmlUtils.collapseWhitespace(docTitleBuffer?.toString() ?: "")
          // Only the first non-empty `doctitle` sets the book title.
          if (title == null && text.isNotEmpty()) title = text
          docTitleBuffer = null
          flushText()
        }
        "docauthor", "p", "line" -> {
          textBuffer.append("</p>")
          // Paragraphs at depth 1 or less are flushed one by one; deeper ones accumulate until
          // their container's end tag flushes them together.
          if (depth <= 1) flushText()
        }
        "note", "prodnote", "sidebar", "annotation" -> {
          textBuffer.append("</div>")
          flushText()
        }
        "blockquote", "epigraph" -> {
          textBuffer.append("</blockquote>")
          flushText()
        }
        "list" -> {
          // If the stack is empty, the list falls back to `</ul>`.
          textBuffer.append(if (closingTags.isEmpty()) "</ul>" else closingTags.removeAt(closingTags.lastIndex))
          depth -= 1
          flushText()
        }
        "li" -> textBuffer.append("</li>")
        "table" -> {
          textBuffer.append("</table>")
          depth -= 1
          flushText()
        }
        "tr" -> textBuffer.append("</tr>")
        "td", "th" -> textBuffer.append("</td>")
        "noteref", "annoref" -> textBuffer.append("</sup>")
        "a" -> textBuffer.append("</a>")
        else -> inlineTags[tag]?.let { textBuffer.append("</$it>") }
      }
    }
  }

  private val HTML_EXTENSIONS = setOf("html", "htm", "xhtml")
}
