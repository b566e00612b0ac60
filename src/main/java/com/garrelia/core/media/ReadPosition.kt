package com.garrelia.core.media

/** A reading position within a chapter, in one of several forms. */
sealed interface ReadPosition {
    /**
     * Every form carries a chapter, readable without matching on the form.
     */
    val chapter: Int

    data class SpotPosition(val spot: TextSpot) : ReadPosition {
        /**
         * Taken from the wrapped spot, so the two cannot disagree.
         */
        override val chapter: Int get() = spot.chapter
    }

    /** A page span within a chapter. */
    data class PagePosition(
        override val chapter: Int,
        val from: Int,
        val to: Int? = null,
    ) : ReadPosition

    /** A fractional position within a chapter. */
    data class FractionPosition(
        override val chapter: Int,
        val fraction: Double,
    ) : ReadPosition

    /** A word offset within a chapter. */
    data class WordPosition(
        override val chapter: Int,
        val offset: Int,
    ) : ReadPosition
}
