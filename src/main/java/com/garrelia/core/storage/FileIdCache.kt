package com.garrelia.core.storage

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of the file ID under a path, looked up without regard to case.
 *
 * Seeded with the empty path, which is mapped to the [root] ID.
 */
internal class FileIdCache(root: String) {
    private val ids = ConcurrentHashMap<String, String>().apply { put("", root) }

    operator fun get(path: String): String? = ids[key(path)]

    fun put(path: String, id: String) {
        ids[key(path)] = id
    }

    fun remove(path: String) {
        ids.remove(key(path))
    }

    /**
     * "Books/A.epub" and "books/a.epub" share one key. Locale.ROOT keeps the lowercasing
     * independent of the device language.
     */
    private fun key(path: String): String = PathUtils.normalize(path).lowercase(Locale.ROOT)
}
