/*
 * Keeps recent queries per key in an in-memory map that is loaded once from a JSON file and
 * rewritten on each add. All public calls lock on the instance. persist swaps the cache before
 * writing to disk, so the lists stay current even when saving fails.
 */
package com.garrelia.core.search

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Persists recent search queries per key in a JSON file. */
class RecentSearches(private val file: File) {
    private var cache: Map<String, List<String>> = try {
        json.decodeFromString(mapSerializer, file.readText())
    } catch (e: Throwable) {
        // A missing, unreadable or malformed file starts with no history.
        emptyMap()
    }

    @Synchronized
    fun getRecent(key: String): List<String> = cache[key].orEmpty()

    @Synchronized
    fun addRecent(value: String, key: String) {
        val query = value.trim()
        if (query.isEmpty()) return
        val current = cache[key].orEmpty().filterNot { it.equals(query, ignoreCase = true) }
        // The new query goes to the front and replaces any entry that matches it ignoring case.
        // For example, adding "Dune" to ["dune","Emma"] gives ["Dune","Emma"]. Only the first 10
        // entries are kept.
        persist(cache + (key to (listOf(query) + current).take(10)))
    }

    @Synchronized
    fun suggest(key: String, query: String): List<String> {
        val normalized = query.trim()
        if (normalized.isEmpty()) return getRecent(key)
        return getRecent(key).filter {
            // Keeps stored queries where FoldedTextIndex finds the typed text, but leaves out one
            // that equals it ignoring case.
            FoldedTextIndex(it).find(normalized) != null && !it.equals(normalized, ignoreCase = true)
        }
    }

    // Writes to a ".part" file first, then moves it over the target; write errors are ignored.
    private fun persist(value: Map<String, List<String>>) {
        cache = value
        runCatching {
            file.parentFile?.mkdirs()
            val temporary = File(file.path + ".part")
            temporary.writeText(json.encodeToString(mapSerializer, value))
            if (!temporary.renameTo(file)) { file.delete(); temporary.renameTo(file) }
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val mapSerializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))
    }
}
