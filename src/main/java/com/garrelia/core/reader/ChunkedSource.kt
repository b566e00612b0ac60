package com.garrelia.core.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Random access to a document of [size] bytes in fixed-size chunks, taken from a bounded
 *  in-memory cache, then from [source], then from [loader] (tried up to twice). Chunks
 *  fetched through [loader] are written back to [source]. */
class ChunkedSource(

    val size: Long,
    preloaded: ByteArray?,
    private val source: BookCache?,
    private val loader: suspend (offset: Long, length: Int) -> ByteArray?,
) {
    // Bounded in-memory working cache over the chunks.
    private val cache = ChunkLruCache()
    private var loadCount = 0

    init {
        // A preloaded first chunk (a full chunk, or the whole document) seeds both caches.
        if (preloaded != null && (preloaded.size == CHUNK_SIZE || preloaded.size.toLong() == size)) {
            cache[0] = preloaded
            source?.writeChunk(0, preloaded)
        }
    }

    fun getChunk(index: Int): ByteArray? {
        // The lock is needed because an access-ordered map reorders its entries even on a get.
        synchronized(this) { cache[index] }?.let { return it }
        val start = index.toLong() * CHUNK_SIZE
        // The last chunk is shorter. For example, with size 600000, chunk 1 has 600000 - 524288 =
        // 75712 bytes. An index at or past the end gives null.
        val length = minOf(CHUNK_SIZE.toLong(), size - start).toInt().takeIf { it > 0 } ?: return null
        // Disk before loader.
        source?.readChunk(index, length)?.let { disk ->
            putCached(disk, index)
            return disk
        }
        var data: ByteArray? = null
        // Two tries at most. A thrown exception or a result of the wrong length counts as a failed
        // try.
        for (attempt in 0 until 2) {
            if (data != null) break
            // runBlocking holds the calling thread until the loader returns.
            val loaded = runCatching { runBlocking(Dispatchers.IO) { loader(start, length) } }.getOrNull()
            if (loaded != null && loaded.size == length) data = loaded
        }
        if (data == null) return null
        // Counted only on success.
        synchronized(this) { loadCount++ }
        source?.writeChunk(index, data)
        putCached(data, index)
        return data
    }

    @Synchronized
    private fun putCached(data: ByteArray, index: Int) {
        cache[index] = data
    }

    fun openCursor(): ChunkedSourceCursor = ChunkedSourceCursor(this)

    /** A re-seekable cursor over the source's bytes, reading chunk by chunk. */
    class ChunkedSourceCursor(val owner: ChunkedSource) {
        private var position = 0L
        private var cachedIndex = -1
        private var cachedChunk: ByteArray? = null

        val size: Long get() = owner.size
        val offset: Long get() = position
        val isAtEnd: Boolean get() = position >= owner.size

        fun seek(to: Long) {
            // Clamped, so seeking past the end lands at the end and a negative offset lands at 0.
            position = to.coerceIn(0, owner.size)
        }

        private fun loadChunkFor(pos: Long): ByteArray? {
            val index = (pos / CHUNK_SIZE).toInt()
            if (index != cachedIndex || cachedChunk == null) {
                cachedChunk = owner.getChunk(index)
                // A failed load forgets the index, so the next read asks the owner again.
                cachedIndex = if (cachedChunk == null) -1 else index
            }
            return cachedChunk
        }

        /** One byte at the cursor without consuming it; -1 at end (or when the chunk cannot be had). */
        fun peekByte(): Int {
            if (position >= owner.size) return -1
            val chunk = loadChunkFor(position) ?: return -1
            // Masking keeps bytes in 0..255, so only the end-of-data case returns -1.
            return chunk[(position % CHUNK_SIZE).toInt()].toInt() and 0xFF
        }

        /** Reads one byte; -1 at end (or when the chunk cannot be had). */
        fun readByte(): Int {
            val value = peekByte()
            if (value >= 0) position++
            return value
        }

        /** Fills [into] from [offset] with up to [maxLength] bytes at the cursor; returns the
         *  count read, 0 when [maxLength] is 0, or -1 at end (or when no chunk can be had). */
        fun readInto(into: ByteArray, offset: Int, maxLength: Int): Int {
            if (maxLength == 0) return 0
            if (position >= owner.size) return -1
            var copied = 0
            while (copied < maxLength && position < owner.size) {
                val chunk = loadChunkFor(position) ?: break
                val inChunk = (position % CHUNK_SIZE).toInt()
                // Stops at the chunk's end; the loop then continues into the next chunk.
                val take = minOf(chunk.size - inChunk, maxLength - copied)
                if (take <= 0) break
                System.arraycopy(chunk, inChunk, into, offset + copied, take)
                copied += take
                position += take
            }
            // A short read returns its count. -1 means nothing at all was copied.
            return if (copied == 0) -1 else copied
        }
    }

    companion object {
        /** Bytes per chunk (512 KiB). */
        internal const val CHUNK_SIZE = 524288
    }
}
