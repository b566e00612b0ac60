package com.garrelia.core.reader

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The places where two books read side by side were last found to say the same thing, one
 * [ParallelLink] per pair of books, kept in `links.json` under [location].
 *
 * The file is read in the background on [scope] when the cache is made and written by [flush].
 * Read and write failures are ignored.
 */
class ParallelCache(
    private val location: File,
    private val scope: CoroutineScope,
) {
    private val links = ConcurrentHashMap<String, ParallelLink>()

    /** Whether something changed since the last [flush]. */
    @Volatile private var dirty = false

    private val file: File get() = File(location, "links.json")

    private val loading = scope.launch(Dispatchers.IO) { load() }

    private fun load() {
        val text = runCatching { file.readText() }.getOrNull() ?: return
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        for ((key, value) in root) {
            val link = runCatching {
                val obj = value.jsonObject
                ParallelLink(placeOf(obj["a"]!!.jsonObject), placeOf(obj["b"]!!.jsonObject))
            }.getOrNull() ?: continue
            // A link found while the file was being read is newer and is kept.
            links.putIfAbsent(key, link)
        }
    }

    private fun placeOf(obj: JsonObject) = ChapterPlace(
        obj["chapter"]!!.jsonPrimitive.int,
        obj["count"]!!.jsonPrimitive.int,
        obj["through"]!!.jsonPrimitive.double,
    )

    private fun jsonOf(place: ChapterPlace) = buildJsonObject {
        put("chapter", place.chapter)
        put("count", place.count)
        put("through", place.through)
    }

    /** The last link found between the books [a] and [b], oriented so that anchorA is in [a]. */
    fun link(a: String, b: String): ParallelLink? =
        links["$a|$b"] ?: links["$b|$a"]?.let { ParallelLink(it.anchorB, it.anchorA) }

    /** Keeps [link] (anchorA in [a], anchorB in [b]) as the pair's latest link. */
    fun remember(a: String, b: String, link: ParallelLink) {
        links.remove("$b|$a")
        links["$a|$b"] = link
        dirty = true
    }

    /** Forgets every link of the book [id]. */
    fun forget(id: String) {
        if (links.keys.removeAll { key -> key.split('|').contains(id) }) dirty = true
    }

    /** Writes the links to disk when something changed. */
    fun flush() {
        if (!dirty) return
        if (!loading.isCompleted) runBlocking { loading.join() }
        dirty = false
        val root = buildJsonObject {
            for ((key, link) in links) {
                put(key, buildJsonObject {
                    put("a", jsonOf(link.anchorA))
                    put("b", jsonOf(link.anchorB))
                })
            }
        }
        runCatching {
            location.mkdirs()
            file.writeText(root.toString())
        }
    }
}
