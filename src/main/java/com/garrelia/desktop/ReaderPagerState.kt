package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Pager state: the shown document, the first visible page and the spread size. */
class ReaderPagerState {
  var document by mutableStateOf<ChapterRef?>(null)

  var pageIndex by mutableStateOf(0)

  var pageSize by mutableStateOf(1)

  val pageCount: Int get() = document?.pageCount ?: 0

  /**
   * Returns the spread number and the spread count, for example pageIndex 5, pageSize 2 and
   * pageCount 7 give (2, 4); the count is at least 1 even with no document.
   */
  val pageAndCount: Pair<Int, Int>
    get() = pageIndex / pageSize to
      maxOf((pageCount + pageSize - 1) / pageSize, 1)

  // A command for a chapter that is not shown yet; applied once that chapter's
  // document arrives.
  var pending: ScrollCommand? = null

  // Per-page selection (page offset -> selected).
  var pageFilter: ((pageOffset: Int) -> Boolean)? = null

  // The text a re-layout kept in view (or the place opened at), with the layout and page it is in view on.
  private var kept: Triple<ChapterRef, Int, Any>? = null

  fun onDocumentChanged(next: ChapterRef) {
    val previous = document
    // A pending command applies only if it targets the incoming chapter.
    val move = pending?.takeIf { it.chapter == next.chapter }
    // While the reader stays where the last re-layout left the view, the text it kept is the one
    // kept again, so that a page begun earlier (the bars shown or hidden) does not move the view back.
    val held = kept?.takeIf { it.first === previous && it.second == pageIndex }?.third
    val top = held as? Int
      ?: previous?.getRangeForPage(pageIndex)?.first
    // While the reader stays at the place it was opened at and the text at the top would take it back a page (the
    // read-aloud bar gone), that place's spread is shown again when it begins after the text at the top and holds words
    // of the spread read, so that a reader opened with the bar laid out keeps its page when the bar goes.
    val place = (held as? ScrollCommand.Place)?.takeIf { it.chapter == next.chapter && top != null && next.findPageForOffset(top) < pageIndex }
      ?.let { alignToPage(gestureTargetPage(next, it)) }?.takeIf { at ->
        at in next.findPageForOffset(top!!) + 1..next.findPageForOffset((previous?.getRangeForPage(pageIndex + pageSize - 1) ?: previous?.getRangeForPage(pageIndex))?.last ?: top)
      }
    val target = when {
      move != null -> gestureTargetPage(next, move)
      place != null -> place
      // For a re-laid-out chapter, the text at the top of the view stays in view; block and offset
      // are used when that page has no range.
      previous != null && previous.chapter == next.chapter -> {
        if (top != null) next.findPageForOffset(top)
        else {
          val (block, offset) = previous.locatePage(pageIndex)
          next.findPageIndex(block, offset)
        }
      }
      else -> 0
    }
    if (move != null) pending = null

    document = next
    // Clamps to the new page count, then snaps to the start of the spread; a re-laid-out chapter is
    // not snapped, so that the text at the top stays on the first page of the spread and the text
    // read stays in view (the bars shown or hidden).
    val relaid = move == null && previous?.chapter == next.chapter
    pageIndex = target.coerceIn(0, maxOf(next.pageCount - 1, 0)).let { if (relaid) it else alignToPage(it) }
    kept = (move as? ScrollCommand.Place ?: held.takeIf { place != null } ?: top?.takeIf { relaid })?.let { Triple(next, pageIndex, it) }
  }

  fun isPageSelected(pageOffset: Int): Boolean = pageFilter?.invoke(pageOffset) ?: false

  /** Whether the page holding [offset] in chapter [chapterIndex] is currently in view. */
  fun containsPosition(chapterIndex: Int, offset: Int): Boolean {
    val doc = document ?: return false
    return doc.chapter == chapterIndex && doc.findPageForOffset(offset) in visiblePageRange()
  }

  /** Absolute page range currently visible in a one- or two-page spread. */
  fun visiblePageRange(): IntRange {
    // The end is exclusive and always at least pageIndex + 1, for example pageIndex 4, pageSize 2
    // and pageCount 5 give 4..<5.
    return pageIndex..<minOf(pageIndex + pageSize, maxOf(pageCount, pageIndex + 1))
  }

  fun findFirstRenderedPage(): Int? {
    val doc = document ?: return null
    visiblePageRange().forEach { pageOffset ->
      val range = doc.getRangeForPage(pageOffset)
        ?: return@forEach
      return range.first
    }
    return null
  }

  /**
   * Aligns a page index down to the first page of its spread.
   *
   * @param pageOffset Absolute page index; negative values count as 0.
   * @return the index of the spread's first page.
   */
  fun alignToPage(pageOffset: Int): Int {
    val normalizedIndex = maxOf(pageOffset, 0)
    // For example, pageSize 2 turns 5 into 4.
    return (normalizedIndex / pageSize) * pageSize
  }

  /** Resolves a command to a page index inside the given document. */
  fun gestureTargetPage(
    document: ChapterRef,
    action: ScrollCommand,
  ): Int {
    val target = when (action) {
      is ScrollCommand.End -> document.pageCount - 1
      is ScrollCommand.Start -> 0
      is ScrollCommand.Block ->
        document.findPageIndex(action.block)
      is ScrollCommand.Offset ->
        document.findPageForOffset(action.offset)
      is ScrollCommand.Fraction -> (
        action.share * document.pageCount + 1.0e-6
        ).toInt()
      is ScrollCommand.Place -> {
        val page = (
          action.share * document.pageCount
          ).toInt()
          .coerceIn(
            0,
            maxOf(document.pageCount - 1, 0),
          )
        // A negative block means no block limit; otherwise the page must lie in that block's line
        // range.
        if (action.block < 0) page
        else
          document.getLineRange(action.block).let { range ->
            if (page in range) page else range.first
          }
      }
    }
    // End on an empty document gives -1, which is clamped to 0.
    return target.coerceIn(
      0,
      maxOf(document.pageCount - 1, 0),
    )
  }

  /**
   * Moves within the shown chapter right away; a command for another chapter
   * waits until that chapter's document arrives.
   */
  fun handleGesture(command: ScrollCommand) {
    val doc = document
    if (doc != null && doc.chapter == command.chapter) {
      pageIndex = alignToPage(gestureTargetPage(doc, command))
      pending = null
    } else {
      // This replaces any earlier pending command.
      pending = command
    }
  }
}
