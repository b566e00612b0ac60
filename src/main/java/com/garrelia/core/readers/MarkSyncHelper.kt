package com.garrelia.core.readers

import com.garrelia.core.markup.IsoTimestamp
import com.garrelia.core.markup.MarkupPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Mark-level diff and merge of a document's markup overlay. Marks are identified by their id.
 */
internal object MarkSyncHelper {

    // Joins two key parts with a unit separator.
    fun combineKeys(left: String, right: String): String = "$left\u001F$right"

    /**
     * Plain string order on keys, so "B" sorts before "a".
     */
    private object EntryKeyComparator : Comparator<Map.Entry<String, JsonElement>> {
        override fun compare(a: Map.Entry<String, JsonElement>, b: Map.Entry<String, JsonElement>): Int =
            compareValues(a.key, b.key)
    }

    // Object keys in sorted order, at every depth, so equal bodies encode to the same string.
    private fun sortKeysDeep(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries.sortedWith(EntryKeyComparator)
                .associate { it.key to sortKeysDeep(it.value) },
        )
        is JsonArray -> JsonArray(element.map(::sortKeysDeep))
        else -> element
    }

    /**
     * The result is what [known] in diffMarks holds per id, so equal bodies must always encode to
     * the same string.
     */
    fun toCanonicalJson(obj: JsonObject): String = Json.encodeToString(JsonElement.serializer(), sortKeysDeep(obj))

    /**
     * An id that is missing, null or not a primitive gives null, and collectMarks skips that mark.
     */
    private fun markId(obj: JsonObject): String? = (obj["id"] as? JsonPrimitive)?.contentOrNull

    /**
     * Mark id → (kind, body without the stripped fields), for change detection.
     * Marks whose id starts with "live:" are skipped.
     */
    fun collectMarks(m: MarkupPage): Map<String, Pair<String, JsonObject>> {
        val out = mutableMapOf<String, Pair<String, JsonObject>>()

        fun add(kind: String, list: List<JsonObject>, strip: Set<String>) {
            for (o in list) {
                val id = markId(o) ?: continue
                if (id.startsWith("live:")) continue
                // Lists are added stroke, shape, box, image, so when two marks share an id the
                // later kind overwrites the earlier.
                out[id] = kind to JsonObject(o.filterKeys { it !in strip })
            }
        }

        add("stroke", m.rawStrokes, setOf("audio", "revealed"))
        add("shape", m.rawShapes, setOf("audio"))
        add("box", m.rawBoxes, setOf("audio"))
        add("image", m.rawImages, setOf("audio", "data"))
        return out
    }

    /** Marks of [m] that are new, changed, or deleted relative to [known]. */
    fun diffMarks(m: MarkupPage, page: String, known: Map<String, String>): List<SharedMark> {
        val current = collectMarks(m)
        val changed = mutableListOf<SharedMark>()
        // Sorted by id so the same overlay always yields the same order of changes.
        for ((id, val_) in current.toSortedMap()) {
            val (kind, body) = val_
            // An id absent from [known] compares null against a string, so new marks count as
            // changed.
            if (known[id] != toCanonicalJson(body)) {
                changed += SharedMark(page, id, kind, body)
            }
        }
        for (id in known.keys.sorted()) {
            if (id !in current) {
                // A deletion carries no body and always uses kind "stroke"; applyMarks removes
                // deleted ids from every list, so the kind is not used.
                changed += SharedMark(page, id, "stroke", null, true)
            }
        }
        return changed
    }

    /**
     * Apply remote [marks] onto [m], leaving the rest of the body untouched apart from its update time.
     */
    fun applyMarks(marks: List<SharedMark>, m: MarkupPage, updatedAt: Long = System.currentTimeMillis()): MarkupPage {
        var ink = m.rawStrokes
        var shapes = m.rawShapes
        var boxes = m.rawBoxes
        var images = m.rawImages
        for (mk in marks) {
            // Every mark with this id is dropped from all four lists, whatever kind the deletion
            // names.
            ink = ink.filterNot { mk.deleted && markId(it) == mk.id }
            shapes = shapes.filterNot { mk.deleted && markId(it) == mk.id }
            boxes = boxes.filterNot { mk.deleted && markId(it) == mk.id }
            images = images.filterNot { mk.deleted && markId(it) == mk.id }
            val body = mk.body
            // A mark that is not deleted but has no body, or has an unknown kind, changes nothing.
            if (!mk.deleted && body != null) {
                when (mk.kind) {
                    "stroke" -> ink = mergeMark(body, mk, ink, setOf("audio", "revealed"))
                    "shape" -> shapes = mergeMark(body, mk, shapes, setOf("audio"))
                    "box" -> boxes = mergeMark(body, mk, boxes, setOf("audio"))
                    "image" -> images = mergeMark(body, mk, images, setOf("audio", "data"))
                }
            }
        }
        // A copy, so keys other than the mark lists keep their values and order.
        val json = LinkedHashMap<String, JsonElement>(m.jsonObject)
        // An empty list removes its field rather than writing an empty array.
        if (ink.isEmpty()) {
            json.remove("ink")
        } else {
            // Other fields of an existing "ink" object are kept; a non-object "ink" is replaced.
            val inkObj = m.jsonObject["ink"] as? JsonObject ?: JsonObject(emptyMap())
            json["ink"] = JsonObject(LinkedHashMap<String, JsonElement>(inkObj).apply { put("strokes", JsonArray(ink)) })
        }
        for ((field, list) in listOf("shapes" to shapes, "boxes" to boxes, "images" to images)) {
            if (list.isEmpty()) json.remove(field) else json[field] = JsonArray(list)
        }
        // Set even when [marks] is empty or changed nothing.
        json["updated"] = JsonPrimitive(IsoTimestamp.formatMillis(updatedAt))
        return MarkupPage(JsonObject(json))
    }

    // Replace the first mark with the same id by the remote body, keeping the local values of
    // the [sameKind] fields, or append the body if no mark has that id.
    private fun mergeMark(body: JsonObject, mk: SharedMark, list: List<JsonObject>, sameKind: Set<String>): List<JsonObject> {
        val index = list.indexOfFirst { markId(it) == mk.id }
        // No local mark with this id: the remote body goes at the end.
        if (index < 0) return list + body
        val stripped = list[index].filterKeys { it in sameKind }
        // In a map sum the right side wins, so local "audio" and similar fields override any the
        // remote body carries.
        return list.toMutableList().also { it[index] = JsonObject(body + stripped) }
    }
}
