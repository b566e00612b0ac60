/*
 * Wraps one page's markup JSON object and reads format, page number, aspect, timestamp and the
 * four mark arrays through getters that re-read the JSON on every access. Edits never change the
 * wrapped object: withList and touched copy its map, change entries, stamp "updated" and return a
 * new page, and addingStroke and removing build on withList. Strokes sit under an "ink" object,
 * while shapes, boxes and images are top-level arrays. fromArray builds pages from a JSON array,
 * and equality and hashing follow the JSON content.
 */
package com.garrelia.core.markup

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A page markup object from the pages array.
 *
 * Wraps the raw JsonObject, exposing page number, aspect, and the
 * strokes/shapes/boxes/images arrays.
 * Each element is kept as a JsonObject and edited surgically (never
 * round-tripped through the model classes) so fields this client doesn't
 * know about survive untouched.
 */
class MarkupPage(private val json: JsonObject) {

    val jsonObject: JsonObject get() = json

    val format: String get() = JsonReader.getString(json, "format") ?: "pdf"

    /**
     * -1 stands for a missing page number, and fromArray drops such pages.
     */
    val pageIndex: Int get() = JsonReader.getInt(json, "page") ?: -1

    /**
     * A missing, zero or negative aspect falls back to 0.7071, so pdfCoordinateScale stays finite
     * and positive, at 1000 / 0.7071 ≈ 1414.2.
     */
    val aspect: Double
        get() { val a = JsonReader.getDouble(json, "aspect"); return if (a != null && a > 0) a else 0.7071 }

    /** scale = 1000 / aspect. */
    val pdfCoordinateScale: Double get() = 1000 / aspect

    /**
     * Reads "updated" as an ISO instant in epoch milliseconds.
     */
    val updatedMs: Long
        get() {
            val s = JsonReader.getString(json, "updated") ?: return 0
            // A missing or unparsable timestamp reads as 0, which is also what a page from empty()
            // reports.
            return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() ?: 0
        }

    /**
     * If "ink" is not an object or "strokes" is not an array, getObjects receives null.
     */
    val rawStrokes: List<JsonObject>
        get() = JsonReader.getObjects((json["ink"] as? JsonObject)?.get("strokes") as? JsonArray)

    val rawShapes: List<JsonObject>
        get() = JsonReader.getObjects(json["shapes"] as? JsonArray)

    val rawBoxes: List<JsonObject>
        get() = JsonReader.getObjects(json["boxes"] as? JsonArray)

    val rawImages: List<JsonObject>
        get() = JsonReader.getObjects(json["images"] as? JsonArray)

    val isEmpty: Boolean
        get() = rawStrokes.isEmpty() && rawShapes.isEmpty() && rawBoxes.isEmpty() && rawImages.isEmpty()

    /** All objects sorted by z (missing first); ties keep list order: images, shapes, strokes, boxes. */
    val allZ: List<Mark>
        get() = (
            rawImages.map { Mark.Image(ImageMark(it)) } +
                rawShapes.map { Mark.Shape(ShapeMark(it)) } +
                rawStrokes.map { Mark.Stroke(StrokeMark(it)) } +
                rawBoxes.map { Mark.Box(BoxMark(it)) }
            ).withIndex()
            .sortedWith(compareBy({ it.value.z ?: Double.NEGATIVE_INFINITY }, { it.index }))
            .map { it.value }

    /** Max z over all objects. */
    val maxZ: Double
        get() = (rawStrokes + rawShapes + rawBoxes + rawImages).mapNotNull { JsonReader.getDouble(it, "z") }.maxOrNull() ?: 0.0

    /**
     * Replaces one list under its key and stamps "updated". The key "strokes" is routed into the
     * nested "ink" object.
     */
    internal fun withList(key: String, items: List<JsonObject>, updatedAt: Long): MarkupPage {
        val o = json.toMutableMap()
        if (key == "strokes") {
            if (items.isEmpty()) {
                // An empty stroke list removes the whole "ink" object, including any other keys it
                // held.
                o.remove("ink")
            } else {
                // Copies the existing "ink" map so its keys other than "strokes" are kept.
                val ink = (json["ink"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                ink["strokes"] = JsonArray(items)
                o["ink"] = JsonObject(ink)
            }
        } else {
            // Empty lists drop the key rather than storing an empty array.
            if (items.isEmpty()) o.remove(key) else o[key] = JsonArray(items)
        }
        o["updated"] = JsonPrimitive(IsoTimestamp.formatMillis(updatedAt))
        return MarkupPage(JsonObject(o))
    }

    fun addingStroke(object_: JsonObject, now: Long): MarkupPage =
        withList("strokes", rawStrokes + object_, now)

    /**
     * Only restamps "updated" and leaves every list as it is.
     */
    fun touched(now: Long): MarkupPage {
        val o = json.toMutableMap()
        o["updated"] = JsonPrimitive(IsoTimestamp.formatMillis(now))
        return MarkupPage(JsonObject(o))
    }

    /** Remove objects whose id is in ids from the right lists. */
    fun removing(ids: Set<String>, now: Long = System.currentTimeMillis()): MarkupPage {
        // The checks read this page while the filters read the page being built. Each step
        // rewrites a different list, so both hold the same list. If no id matches, the same
        // instance comes back with "updated" unchanged.
        var page = this
        if (rawStrokes.any { JsonReader.getString(it, "id") in ids }) {
            page = page.withList("strokes", page.rawStrokes.filter { JsonReader.getString(it, "id") !in ids }, now)
        }
        if (rawShapes.any { JsonReader.getString(it, "id") in ids }) {
            page = page.withList("shapes", page.rawShapes.filter { JsonReader.getString(it, "id") !in ids }, now)
        }
        if (rawBoxes.any { JsonReader.getString(it, "id") in ids }) {
            page = page.withList("boxes", page.rawBoxes.filter { JsonReader.getString(it, "id") !in ids }, now)
        }
        if (rawImages.any { JsonReader.getString(it, "id") in ids }) {
            page = page.withList("images", page.rawImages.filter { JsonReader.getString(it, "id") !in ids }, now)
        }
        return page
    }

    override fun toString(): String = "MarkupPage(json=$json)"

    override fun hashCode(): Int = json.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkupPage) return false
        return json == other.json
    }

    companion object {
        /**
         * The aspect is rounded to six decimals, so 0.70710678 becomes 0.707107. No "updated" key
         * is written.
         */
        fun empty(format: String, pageIndex: Int, aspect: Double): MarkupPage = MarkupPage(
            JsonObject(
                mapOf(
                    "format" to JsonPrimitive(format),
                    "page" to JsonPrimitive(pageIndex),
                    // rounded to 6 decimals
                    "aspect" to JsonPrimitive(Math.round(aspect * 1_000_000) / 1_000_000.0),
                )
            )
        )

        /**
         * Elements that are not objects, and pages with a missing or negative page number, are
         * left out.
         */
        fun fromArray(pagesElement: JsonElement?): List<MarkupPage> =
            JsonReader.getObjects(pagesElement as? JsonArray)
                .map(::MarkupPage)
                .filter { it.pageIndex >= 0 }
    }
}
