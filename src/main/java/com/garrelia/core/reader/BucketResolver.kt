package com.garrelia.core.reader

/**
 * Picks the key whose range holds the viewport's middle, else the smallest key
 * whose range is visible in the viewport.
 */
object BucketResolver {
    fun findBucketKey(buckets: Map<Int, Pair<Float, Float>>, viewportHeight: Float): Int? {
        val middle = viewportHeight / 2
        // Both ends are inclusive. If several ranges hold the middle, the first in map iteration
        // order wins.
        buckets.entries.firstOrNull { (_, range) ->
            middle >= range.first && middle <= range.second
        }?.let { return it.key }
        // The fallback needs partial overlap with 0..viewportHeight. It returns null if nothing
        // overlaps or the map is empty.
        return buckets.filter { (_, range) ->
            range.second > 0f && range.first < viewportHeight
        }.keys.minOrNull()
    }
}
