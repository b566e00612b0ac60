package com.garrelia.core.readers

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.PagedBook
import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.notes.NoteMatcher

/** The section paths and plain texts of one reading flow, plus helpers that convert
 *  between (section index, character offset) positions and whole-book fractions. */
class ChapterIndex(val paths: List<String>, val texts: List<String>) {
  private val offsets: List<Int>
  private val totalLength: Int

  init {
    var running = 0
    offsets = texts.map { text ->
      val start = running
      // Each section counts as at least 1 character, so empty sections get distinct starts. For
      // example, lengths [0, 5, 0] give offsets [0, 1, 6] and a total of 7.
      running += maxOf(text.length, 1)
      start
    }
    // Keeps the divisor nonzero when there are no sections.
    totalLength = maxOf(running, 1)
  }

  /** The position through the flattened book text as a fraction at spine [index]
   *  plus [extra] characters into it. */
  fun fractionAt(index: Int, extra: Int): Double {
    // An out-of-range index yields 0.0 instead of throwing.
    if (index < 0 || index >= offsets.size) return 0.0
    // The extra value is not bounded by the section length, so only the final clamp keeps the
    // result in [0, 1]. With offsets [0, 1, 6], fractionAt(2, 0) = 6/7.
    return ((offsets[index] + extra).toDouble() / totalLength).coerceIn(0.0, 1.0)
  }

  /** The (spine index, extra characters) a whole-book [fraction] falls at. */
  fun locate(fraction: Double): Pair<Int, Int> {
    // toInt truncates toward zero. A fraction of 1.0 gives a target equal to totalLength, past the
    // last start.
    val target = (fraction.coerceIn(0.0, 1.0) * totalLength).toInt()
    var spine = -1
    // Offsets ascend, so scanning from the end finds the last section starting at or before the
    // target.
    for (i in offsets.indices.reversed()) {
      if (offsets[i] <= target) { spine = i; break }
    }
    if (offsets.isEmpty()) return 0 to 0
    spine = spine.coerceAtLeast(0)
    // Clamping to the real text length maps the padding character of an empty section to 0, and
    // maps 1.0 to the end of the last section.
    return spine to (target - offsets[spine]).coerceIn(0, texts[spine].length)
  }

  companion object {
    /** The chapter index for [book]'s spine, each entry's text extracted as plain
     *  text (empty when the resource or its text is missing). */
    fun fromBook(book: Book): ChapterIndex {
      // A missing resource yields "", which keeps paths and texts aligned by index.
      val entries = book.spine.map { chapter ->
        chapter.path to (book.getResource(chapter.path)
          ?.let { HtmlTextExtractor.toPlainText(TextDecoder.decode(it.data)) } ?: "")
      }
      return ChapterIndex(entries.map { it.first }, entries.map { it.second })
    }

    /** A paginated book's sections as chapter entries, as paired by [NoteMatcher]. */
    fun fromSections(paged: PagedBook): ChapterIndex {
      val pages = NoteMatcher.pagesAsPairs(paged)
      return ChapterIndex(pages.map { it.first }, pages.map { it.second })
    }

    /** [sections]'s level-0 TOC entries, as (page, title) pairs, turned into chapter
     *  definitions over its page count. */
    fun chaptersFromSections(sections: PagedBook): List<ClubBook.Chapter> =
      ClubBook.buildChapters(
        sections.pageCount,
        sections.toc.filter { it.level == 0 }.map { it.page to it.title },
      )

    /** [book]'s chapters built from its section lengths, titled by the first TOC entry
     *  that resolves to each section, or by the spine's own titles when no TOC entry
     *  resolves. */
    fun chaptersFromBook(book: Book): List<ClubBook.Chapter> {
      val index = fromBook(book)
      val titleByStart = LinkedHashMap<Int, String>()
      for (entry in book.toc) {
        val at = book.spineIndexOf(entry.path) ?: continue
        // Only the first TOC entry resolving to a section names it; later entries for the same
        // section are ignored.
        if (!titleByStart.containsKey(at)) titleByStart[at] = entry.title
      }
      if (titleByStart.isEmpty()) {
        // Spine entries without a title stay untitled.
        book.spine.forEachIndexed { at, chapter -> chapter.title?.let { titleByStart[at] = it } }
      }
      // These are unpadded text lengths, unlike the at-least-1 lengths used for offsets.
      return ClubBook.buildChaptersFromMap(index.texts.map { it.length }, titleByStart)
    }
  }
}
