/*
 * Pairs a position index with a weight; PositionComparator sorts these by ascending index.
 */
package com.garrelia.core.reader

class ScoredPosition(
    val index: Int,
    val weight: Double,
)
