package com.garrelia.core.reader

/** Access-ordered LRU of fetched chunks, holding at most 96 — accessOrder=true turns the
 *  LinkedHashMap into the LRU queue. */
internal class ChunkLruCache : LinkedHashMap<Int, ByteArray>(16, 0.75f, true) {
    /**
     * Evicts after an insert takes the size past 96. That is up to 96 × 512 KiB = 48 MiB of
     * chunks.
     */
    override fun removeEldestEntry(eldest: Map.Entry<Int, ByteArray>): Boolean = size > 96
}
