package com.garrelia.core.markup

/**
 * Synchronized LRU cache of rendered paths keyed by stroke id. An entry is reused only
 * while its stroke is unchanged; at most 4000 entries are kept.
 */
object RenderCache {
    private val cache =
        object : LinkedHashMap<String, Pair<InkStroke, InkGeometry.Outline>>(256, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<InkStroke, InkGeometry.Outline>>?): Boolean = size > 4000
        }

    /**
     * Synchronized because even reads reorder the access-ordered map.
     */
    @Synchronized
    fun getCachedPath(ink: InkStroke): InkGeometry.Outline {
        val cached = cache[ink.id]
        // The whole stroke is compared, so an edited stroke with the same id is rendered again.
        if (cached != null && cached.first == ink) {
            return cached.second
        }
        val path = Renderer.render(ink)
        cache[ink.id] = ink to path
        return path
    }
}
