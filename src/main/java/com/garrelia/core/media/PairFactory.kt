package com.garrelia.core.media

/** Builds a two-element list from a chapter index and an offset. */
object PairFactory {
    /**
     * The chapter widens to Double; e.g. chapter 3, offset 0.5 gives [3.0, 0.5].
     */
    fun pairOf(chapter: Int, offset: Double): List<Double> = listOf(chapter.toDouble(), offset)
}
