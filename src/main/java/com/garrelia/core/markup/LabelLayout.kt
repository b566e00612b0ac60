/*
 * Builds one highlight box per text line for a chosen run of page rectangles, with y growing
 * downward so a line's top is its baseline minus its ascent. groupIntoClusters walks the
 * rectangles in list order and starts a new line cluster whenever a rectangle's vertical center
 * leaves the current cluster. It then folds together clusters that lie within another. layout
 * picks the run by snapping two points to their nearest rectangles, layoutInRange takes the run
 * directly, and both pass it to layoutClusters, which sizes and trims each line's box and returns
 * the boxes sorted by baseline.
 */
package com.garrelia.core.markup

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object LabelLayout {
    fun layout(
        rects: List<PageRect>,
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
    ): List<PageRect> {
        val clusters = groupIntoClusters(rects)
        // Returns an empty list when no rectangle has a positive width and height; the two points
        // may come in either order, which is why the range is built from min and max.
        val startIndex = nearestIndex(startX, startY, rects) ?: return emptyList()
        val endIndex = nearestIndex(endX, endY, rects) ?: return emptyList()
        return layoutClusters(
            rects = rects,
            clusters = clusters,
            targetIndices = min(startIndex, endIndex)..max(startIndex, endIndex),
        )
    }

    fun layoutInRange(
        rects: List<PageRect>,
        indices: IntRange,
    ): List<PageRect> =
        layoutClusters(
            rects = rects,
            clusters = groupIntoClusters(rects),
            targetIndices = indices,
        )

    private fun layoutClusters(
        rects: List<PageRect>,
        clusters: List<LabelCluster>,
        targetIndices: IntRange,
    ): List<PageRect> {
        // Maps each cluster touching the range to only its rectangles inside the range, kept in
        // cluster order by the linked map.
        val targets =
            clusters.indices
                .mapNotNull { clusterIndex ->
                    clusters[clusterIndex]
                        .indices
                        .filter(targetIndices::contains)
                        .takeIf { it.isNotEmpty() }
                        ?.let { indices ->
                            clusterIndex to indices
                        }
                }.toMap(linkedMapOf())
        if (targets.isEmpty()) {
            return emptyList()
        }
        val ascents = DoubleArray(clusters.size) { index -> clusters[index].ascent }
        val descents = DoubleArray(clusters.size) { index -> clusters[index].descent }
        val heights = targets.keys.map { clusterIndex -> clusters[clusterIndex].medianHeight }.sorted()
        // Takes the lower median: heights 8, 10, 12, 14 give index 1, so fontHeight is 10.
        val fontHeight = heights[(heights.size - 1) / 2]
        // Clusters with a font size close to the median share one ascent and descent
        val sameFont =
            targets.keys.filter { clusterIndex ->
                clusters[clusterIndex].medianHeight <= fontHeight * 1.35 && clusters[clusterIndex].medianHeight * 1.35 >= fontHeight
            }
        if (sameFont.isNotEmpty()) {
            // The largest ascent and descent win, so every similar-sized line gets the same box
            // height.
            val ascent = sameFont.maxOf { clusterIndex -> clusters[clusterIndex].ascent }
            val descent = sameFont.maxOf { clusterIndex -> clusters[clusterIndex].descent }
            sameFont.forEach { clusterIndex ->
                ascents[clusterIndex] = ascent
                descents[clusterIndex] = descent
            }
        }
        val tops = DoubleArray(clusters.size) { index -> clusters[index].baseline - ascents[index] }
        // The bottom extends at least a quarter of the ascent below the baseline: with ascent 8
        // and descent 1, it sits at baseline + 2.
        val bottoms = DoubleArray(clusters.size) { index -> clusters[index].baseline + max(descents[index], ascents[index] * 0.25) }
        // Trimming reads these unchanged copies, so the result for one cluster does not depend on
        // which clusters were trimmed before it.
        val originalTops = tops.copyOf()
        val originalBottoms = bottoms.copyOf()

        // Shrink each target cluster's box so it does not overlap horizontally overlapping neighbours above or below
        targets.forEach { (clusterIndex, parts) ->
            val cluster = clusters[clusterIndex]
            // Only the selected rectangles set the horizontal span, so a partly selected line is
            // checked against fewer neighbours.
            val spanLeft = parts.minOf { rects[it].minX }
            val spanRight = parts.maxOf { rects[it].maxX }
            clusters.forEachIndexed { otherIndex, other ->
                if (otherIndex == clusterIndex || other.left >= spanRight || other.right <= spanLeft) {
                    return@forEachIndexed
                }
            // The neighbour is a line above whose reserved box reaches into this one, so the top
            // moves down to the separation point.
            if (other.baseline < cluster.baseline && originalBottoms[otherIndex] > originalTops[clusterIndex]) {
                tops[clusterIndex] =
                    max(
                        tops[clusterIndex],
                        separationBetween(
                            upper = other,
                            lower = cluster,
                            upperReserved = originalBottoms[otherIndex],
                            lowerReserved = originalTops[clusterIndex],
                        ),
                    )
            } else if (other.baseline > cluster.baseline && originalTops[otherIndex] < originalBottoms[clusterIndex]) {
                bottoms[clusterIndex] =
                    min(
                        bottoms[clusterIndex],
                        separationBetween(
                            upper = cluster,
                            lower = other,
                            upperReserved = originalBottoms[clusterIndex],
                            lowerReserved = originalTops[otherIndex],
                        ),
                    )
            }
        }
        // However much trimming happened, the box still covers half the ascent above the baseline
        // and reaches the baseline: with baseline 100 and ascent 10, the top is at most 95.
        tops[clusterIndex] = min(tops[clusterIndex], cluster.baseline - ascents[clusterIndex] * 0.5)
        bottoms[clusterIndex] = max(bottoms[clusterIndex], cluster.baseline)
    }
    // sortedWith is stable, so clusters with equal baselines keep their cluster order.
    val order =
        targets.keys.sortedWith(
            LabelOrderComparator(clusters),
        )
    return order.map { clusterIndex ->
        val parts = targets.getValue(clusterIndex)
        PageRect(
            minX = parts.minOf { rects[it].minX },
            minY = tops[clusterIndex],
            maxX = parts.maxOf { rects[it].maxX },
            maxY = bottoms[clusterIndex],
        )
    }
}

/**
 * If the glyph extents don't overlap, returns the midpoint of the reserved edges clamped between
 * them. For example, an upper bottom of 103, a lower top of 105 and reserved edges of 106 and 104
 * give midpoint 105, which stays at 105 after clamping. If the extents overlap, returns their
 * midpoint.
 */
private fun separationBetween(
    upper: LabelCluster,
    lower: LabelCluster,
    upperReserved: Double,
    lowerReserved: Double,
): Double {
    val upperOriginal = upper.baseline + upper.descent
    val lowerOriginal = lower.baseline - lower.ascent
    return if (upperOriginal <= lowerOriginal) {
        min(max((upperReserved + lowerReserved) / 2, upperOriginal), lowerOriginal)
    } else {
        (upperOriginal + lowerOriginal) / 2
    }
}

    /**
     * Scores each rectangle by its gap outside the rectangle on each axis, with the vertical gap
     * tripled, and skips rectangles without area. Returns null when every rectangle is skipped.
     */
    fun nearestIndex(
        x: Double,
        y: Double,
        rects: List<PageRect>,
    ): Int? {
        var bestIndex: Int? = null
        var bestDistance = Double.POSITIVE_INFINITY
        rects.forEachIndexed { index, rect ->
            if (!rect.hasSize) {
                return@forEachIndexed
            }
            // Both terms are zero or negative when x lies inside the rectangle, so the gap is 0.
            val xDistance = max(rect.minX - x, max(0.0, x - rect.maxX))
            val yDistance = max(rect.minY - y, max(0.0, y - rect.maxY))
            // Vertical distance weighs more than horizontal distance
            val distance = xDistance + yDistance * 3
            // A strict comparison means a tie keeps the earlier index.
            if (distance < bestDistance) {
                bestDistance = distance
                bestIndex = index
            }
        }
        return bestIndex
    }

    private val PageRect.hasSize: Boolean
        get() = width > 0.0 && height > 0.0

    fun groupIntoClusters(rects: List<PageRect>): List<LabelCluster> {
        val clusters = mutableListOf<LabelCluster>()
        // Rectangles without area join no cluster, so their indices never appear in any result.
        rects.forEachIndexed { index, rect ->
            if (!rect.hasSize) {
                return@forEachIndexed
            }
            val current = clusters.lastOrNull()
            // Only the most recent cluster is tried, so a rectangle returning to an earlier line's
            // height starts a new cluster.
            if (current == null || !current.fitsCluster(rect)) {
                clusters += LabelCluster().also { it.add(index, rect) }
            } else {
                current.add(index, rect)
            }
        }
        clusters.forEach { it.updateBounds(rects) }
        // Merge clusters contained in another until nothing changes
        var merged = true
        // Each merge restarts the scan from the beginning, because removing a cluster shifts the
        // indices the loops depend on.
        while (merged) {
            merged = false
            for (first in clusters.indices) {
                for (second in clusters.indices) {
                    if (second == first || !clusters[first].containsCluster(clusters[second])) {
                        continue
                    }
                    clusters[first].mergeFrom(clusters[second], rects)
                    clusters.removeAt(second)
                    merged = true
                    break
                }
                if (merged) {
                    break
                }
            }
        }
        return clusters
    }

    /**
     * Holds the rectangle indices of one line, its horizontal extent, and sorted heights and
     * centers for medians; baseline, ascent and descent are valid only after updateBounds.
     */
    class LabelCluster {
        val indices = mutableListOf<Int>()
        var left = Double.POSITIVE_INFINITY
            private set
        var right = Double.NEGATIVE_INFINITY
            private set
        private val heights = mutableListOf<Double>()
        private val centers = mutableListOf<Double>()
        var baseline = 0.0
            private set
        var ascent = 0.0
            private set
        var descent = 0.0
            private set

        /**
         * Uses the lower median; a cluster is always created with one rectangle, so the list is
         * never empty.
         */
        val medianHeight: Double
            get() = heights[(heights.size - 1) / 2]

        val medianCenter: Double
            get() = centers[(centers.size - 1) / 2]

        fun fitsCluster(rect: PageRect): Boolean {
            // Center 52 against median center 50 and median height 6 fits, since 2 ≤ 3.
            return abs(rect.centerY - medianCenter) <= medianHeight * 0.5
        }

        fun add(
            index: Int,
            rect: PageRect,
        ) {
            indices += index
            left = min(left, rect.minX)
            right = max(right, rect.maxX)
            heights.insertSorted(rect.height)
            centers.insertSorted(rect.centerY)
        }

        fun updateBounds(rects: List<PageRect>) {
            val height = medianHeight
            val center = medianCenter
            // Leaves out tall rectangles and rectangles far off the median center, so they don't
            // skew the baseline.
            val representative =
                indices
                    .map { index -> rects[index] }
                    .filter { rect -> rect.height <= height * 2.2 && abs(rect.centerY - center) <= height * 0.5 }
            val bottoms = representative.map { rect -> rect.maxY }.sorted()
            // The baseline is the lower median of the bottom edges, or the median box's bottom
            // when no rectangle qualifies.
            baseline = bottoms.getOrElse((bottoms.size - 1) / 2) { center + height / 2 }
            ascent = baseline - (representative.minOfOrNull { it.minY } ?: center - height / 2)
            descent = max((representative.maxOfOrNull { it.maxY } ?: baseline) - baseline, 0.0)
        }

        fun containsCluster(other: LabelCluster): Boolean {
            // Vertical containment allows a slack of half this cluster's median height.
            // Horizontally, the other cluster only has to come within three median heights of this
            // span, so nearby fragments on the same line merge as well.
            val marginY = medianHeight * 0.5
            return other.baseline - other.ascent >= baseline - ascent - marginY &&
                other.baseline + other.descent <= baseline + descent + marginY &&
                other.left <= right + medianHeight * 3 &&
                other.right >= left - medianHeight * 3
        }

        fun mergeFrom(
            other: LabelCluster,
            rects: List<PageRect>,
        ) {
            other.indices.forEach { index -> add(index, rects[index]) }
            // add appended the other cluster's indices at the end, so sorting restores index
            // order.
            indices.sort()
            updateBounds(rects)
        }
    }

    private fun MutableList<Double>.insertSorted(value: Double) {
        // Inserting before the first larger value keeps the list ascending and puts equal values
        // after existing ones; the search is linear.
        val insertionPoint = indexOfFirst { it > value }
        add(if (insertionPoint < 0) size else insertionPoint, value)
    }

    private class LabelOrderComparator(
        private val clusters: List<LabelCluster>,
    ) : Comparator<Int> {
        override fun compare(
            left: Int,
            right: Int,
        ): Int = compareValues(clusters[left].baseline, clusters[right].baseline)
    }
}
