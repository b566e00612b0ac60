package com.garrelia.core.readers

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache of icon bytes: a bounded in-memory LRU in front of one file per icon in
 * [folder], with icons not yet cached fetched through the client. The bytes are
 * kept rather than a decoded bitmap; the caller decodes.
 */
class IconCache(
    private val folder: File,
    private val clientProvider: () -> ReadersClient,
) {
    // Recently shown icons held as bytes, bounded so the process cannot grow
    // without limit. The caller decodes to a bitmap.
    private val memory = LruBytes()

    // "icon-<id>-<key>.img": anything but letters and digits is stripped from the key.
    private fun iconFile(id: Int, key: String): File {
        // Keeps the file inside [folder]: separators and dots are dropped, so "a/../b" names
        // "icon-<id>-ab.img".
        val safeKey = key.filter { it.isLetterOrDigit() }
        return File(folder, "icon-$id-$safeKey.img")
    }

    /**
     * The bytes for an icon, or null when it isn't cached and [allowFetch] is false
     * or the fetch fails or returns nothing.
     * @param allowFetch fetches and caches the icon when it isn't already cached.
     */
    suspend fun loadIcon(id: Int, key: String, allowFetch: Boolean): ByteArray? {
        // Memory is keyed by the raw key, the file by the filtered one.
        val cacheKey = "$id|$key"

        // Recently shown — back immediately.
        synchronized(memory) { memory[cacheKey] }?.let { return it }

        // Cached on disk — one small file read, off the main thread.
        val file = iconFile(id, key)
        var bytes = withContext(Dispatchers.IO) {
            if (file.exists()) file.readBytes() else null
        }

        if (bytes == null && allowFetch) {
            // Any exception from the client becomes null, and an empty array counts as no icon, so
            // neither is cached.
            bytes = runCatching { clientProvider().icon(id, key) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
            // A failed fetch stores nothing, so the next load retries it.
            bytes?.let { data ->
                withContext(Dispatchers.IO) {
                    // A failed write is ignored; the fetched bytes are still returned and kept in
                    // memory.
                    runCatching {
                        folder.mkdirs()
                        file.writeBytes(data)
                    }
                }
            }
        }

        // Disk hits go into memory too, so the next load skips the file read.
        bytes?.let { synchronized(memory) { memory[cacheKey] = it } }
        return bytes
    }

    /** Caches [bytes] for an icon just fetched by the caller, so a later
     *  [loadIcon] can serve it without a second request. */
    fun saveIcon(id: Int, key: String, bytes: ByteArray) {
        // Unlike loadIcon, this writes the file on the calling thread.
        synchronized(memory) { memory["$id|$key"] = bytes }
        runCatching {
            folder.mkdirs()
            iconFile(id, key).writeBytes(bytes)
        }
    }

    // Access-ordered LRU over the icon bytes, evicting the least recently used
    // past the bound.
    private class LruBytes : LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
        /**
         * Access order (the true above) makes each get refresh an entry; once a put passes 200
         * entries, the least recently used is dropped.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
            size > 200
    }
}
