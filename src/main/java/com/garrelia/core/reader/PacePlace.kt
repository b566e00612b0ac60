package com.garrelia.core.reader

/** The reading place for pace/ETA math: [units] read so far, units left in the
 * chapter (null when unknown), units left in the book ([bookLeft]), and [largest].
 */
data class PacePlace(
  val units: Double,
  private val chapterLeft: Double?,
  val bookLeft: Double,
  val largest: Double,
) {
  companion object {
    /** Place within chapter [chapterIndex] of [unitCounts]: a paced chapter with
     * more than one page uses the page position, otherwise [bookFraction]
     * clamped to 0..1. Null when the index is out of range. */
    fun forChapter(
      unitCounts: List<Int>,
      chapterIndex: Int,
      chapterPaced: Boolean,
      pageInChapter: Int,
      pageCount: Int,
      bookFraction: Double,
    ): PacePlace? {
      if (chapterIndex < 0 || chapterIndex >= unitCounts.size) return null
      val units = unitCounts[chapterIndex].toDouble()
      // With one page, the page fraction would always be 0, so the book fraction is used instead.
      val paged = chapterPaced && pageCount > 1
      val pageFraction = if (paged) pageInChapter.toDouble() / pageCount
                         else bookFraction.coerceIn(0.0, 1.0)
      // E.g. counts [100, 200], chapter 1, page 1 of 4: 100 + 200 × 0.25 = 150 read, 150 left.
      val unitsRead = unitCounts.take(chapterIndex).sum().toDouble() + units * pageFraction
      val timeUnitsPerPage = if (paged) units / pageCount else 1500.0
      // E.g. 200 units over 4 pages: 50 × 2.5 = 125, raised to 600; unpaged gives 3750.
      val timePerUnit = maxOf(timeUnitsPerPage * 2.5, 600.0)
      return PacePlace(
        unitsRead, units * (1 - pageFraction), unitCounts.sum().toDouble() - unitsRead, timePerUnit,
      )
    }

    /** Place by whole pages; null when there is at most one page. */
    fun forBook(pageIndex: Int, pageCount: Int): PacePlace? {
      if (pageCount <= 1) return null
      return PacePlace(
        pageIndex.toDouble(), null, maxOf(pageCount - 1 - pageIndex, 0).toDouble(),
        2.0,
      )
    }
  }
}
