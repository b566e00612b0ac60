package com.garrelia.core.reader

/// One linked pair of editions of a book, each anchored at a position.
/// A place in one edition maps to the other by the two anchors.
public data class ParallelLink(
    val anchorA: ChapterPlace,
    val anchorB: ChapterPlace,
) {
    /// `place` mapped a→b (`atoB`) or b→a. When the place's count and the
    /// target count are similar, the offset between the anchor positions
    /// carries over, clamped into `[0, max(count, 1) - 1]`; otherwise the
    /// place maps by fraction.
    public fun mapAnchor(place: ChapterPlace, atoB: Boolean, count: Int): ChapterPlace {
        val (from, to) = if (atoB) anchorA to anchorB else anchorB to anchorA
        // A count of zero or less becomes 1, so the clamp range below is never empty.
        val size = count.coerceAtLeast(1)
        return if (isSimilarLength(place.count, size)) {
            // Anchors at 10 and 14 shift place 50 to 54, and with size 52 it clamps to 51.
            val mapped = (place.chapter + (to.chapter - from.chapter)).coerceIn(0, size - 1)

            ChapterPlace(mapped, size, place.through)
        } else {
            val fraction = to.toPosition() + (place.toPosition() - from.toPosition())
            ChapterPlace.fromFraction(fraction, size)
        }
    }

    public companion object {
        /// Two counts are similar when both exceed 1 and they differ by no
        /// more than a tenth of the larger (at least 1).
        public fun isSimilarLength(lengthA: Int, lengthB: Int): Boolean {
            if (lengthA <= 1 || lengthB <= 1) return false
            // 100 and 110 differ by 10, within 11, so they are similar. 5 and 6 pass through the
            // floor of 1.
            return kotlin.math.abs(lengthA - lengthB) <=
                maxOf(1.0, 0.1 * maxOf(lengthA, lengthB))
        }
    }
}
