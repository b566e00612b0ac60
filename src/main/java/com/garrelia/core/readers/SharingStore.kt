/*
 * Keeps, per book key, a set of audiences in memory and mirrors it to a JSON file. The map is
 * loaded once at construction, and a missing or malformed file gives an empty map. updateSharing
 * replaces the volatile map with a newly built one and then writes it out. applySharing reads the
 * sets back as hide flags on a book.
 */
package com.garrelia.core.readers

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SharingStore(private val file: File) {

    enum class ShareAudience { friends, nearby }

    private val serializer = MapSerializer(String.serializer(), SetSerializer(String.serializer()))
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var sharedMap: Map<String, Set<ShareAudience>> = load()

    private fun load(): Map<String, Set<ShareAudience>> {
        return runCatching {
            val raw: Map<String, Set<String>> = json.decodeFromString(serializer, file.readText())
            // Unknown audience names are skipped, and keys left with no known audience are
            // dropped.
            raw.mapValues { (_, names) ->
                names.mapNotNull { name ->
                    ShareAudience.entries.firstOrNull { it.name == name }
                }.toSet()
            }.filterValues { it.isNotEmpty() }
        }.getOrDefault(emptyMap())
    }

    /**
     * True when the key is absent or its set does not contain the audience.
     */
    fun lacks(key: String, audience: ShareAudience): Boolean =
        sharedMap[key]?.contains(audience) != true

    /**
     * With two audiences, a key counts as fully shared only when both are recorded.
     */
    fun isFullyShared(key: String): Boolean =
        (sharedMap[key]?.size ?: 0) >= ShareAudience.entries.size

    /**
     * An empty collection gives false rather than the vacuous true of all.
     */
    fun allLack(keys: Collection<String>, audience: ShareAudience): Boolean =
        keys.isNotEmpty() && keys.all { lacks(it, audience) }

    fun updateSharing(keys: Collection<String>, audience: ShareAudience, remove: Boolean) {
        if (keys.isEmpty()) return
        var updated = sharedMap
        for (key in keys) {
            val current = updated[key] ?: emptySet()
            val newSet = if (remove) current - audience else current + audience
            // Removing the last audience deletes the key, so no empty sets are stored or written.
            updated = if (newSet.isEmpty()) updated - key else updated + (key to newSet)
        }
        sharedMap = updated
        // Write errors are ignored, so the in-memory map keeps the change even if the file does
        // not.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(
                serializer,
                sharedMap.mapValues { (_, set) -> set.map { it.name }.toSet() }
            ))
        }
    }

    /** Returns null when the book is hidden from every audience. */
    fun applySharing(book: ReadersReadBook): ReadersReadBook? {
        val key = book.key
        // Both audiences recorded means the book is hidden from all, so it is dropped.
        if (isFullyShared(key)) return null
        return book.copy(
            hideFromFriends = !lacks(key, ShareAudience.friends),
            hideFromNearby = !lacks(key, ShareAudience.nearby),
        )
    }

    class PartialResult<T>(val left: List<T>, val error: Exception)

    companion object ListHelpers {
        /**
         * A single-element list is returned as is, even if its element fails the predicate.
         */
        fun <T> filterList(list: List<T>, predicate: (T) -> Boolean): List<T> =
            if (list.size == 1) list else list.filter(predicate)

        /** Returns the failing item and everything after it together with the error, or null if all succeeded. */
        suspend fun <T> forEachUntilFailure(list: List<T>, action: suspend (T) -> Unit): PartialResult<T>? {
            list.forEachIndexed { index, item ->
                try {
                    action(item)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it stops the coroutine instead of being reported
                    // as a failure.
                    throw e
                } catch (e: Exception) {
                    // For example, five items failing at index 2 give left holding items 2, 3 and
                    // 4.
                    return PartialResult(list.drop(index), e)
                }
            }
            return null
        }
    }
}
