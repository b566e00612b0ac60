/*
 * Checks MarkupPage, the wrapper around one page's JSON object of marks, together with the JSON
 * form of InkStroke. A page must survive being stored in a markup.json map keyed by book id and
 * decoded again, with each stroke's tool and point columns back in place. The other tests cover
 * how pages without a page number are dropped when read from an array, how removing strokes
 * touches the page only when something matched, the fallbacks for a bad aspect, and the order allZ
 * gives marks of every kind.
 */
package com.garrelia.core.markup

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MarkupPageTest {
    // markup.json holds every book's pages: book id → the pages' JSON objects.
    private val store = MapSerializer(String.serializer(), ListSerializer(JsonObject.serializer()))

    @Test
    fun pageRoundTripsThroughMarkupJson() {
        val dir = Files.createTempDirectory("notes-markup").toFile()
        try {
            // The second point carries a roll while the first has none, so positional columns are
            // tested with a value missing and present.
            val stroke = InkStroke(
                tool = PenType.fountainPen,
                color = "#204080",
                width = 2.5,
                points = listOf(
                    InkPoint(10.0, 20.0, 0.0, force = 0.5),
                    InkPoint(30.25, 40.5, 0.016, force = 0.75, roll = 0.1),
                ),
            )
            // The stroke is added at time 0 ms, which becomes the page's updated stamp.
            val page = MarkupPage.empty("pdf", 3, 0.70710678).addingStroke(stroke.toJson(), 0L)
            val file = File(dir, "markup.json")
            file.writeText(Json.encodeToString(store, mapOf("book-1" to listOf(page.jsonObject))))

            // Each stored JSON object is wrapped back into a page through the MarkupPage
            // constructor.
            val back = Json.decodeFromString(store, file.readText()).getValue("book-1").map(::MarkupPage)
            assertEquals(listOf(page), back)
            val read = back.single()
            assertEquals(3, read.pageIndex)
            // Time 0 is written as an ISO-8601 UTC string with milliseconds.
            assertEquals("1970-01-01T00:00:00.000Z", read.jsonObject["updated"]?.let { (it as JsonPrimitive).content })
            val again = InkStroke.fromJson(read.rawStrokes.single())
            assertEquals(stroke.id, again.id)
            assertEquals(PenType.fountainPen, again.tool)
            // Columns are positional: force and roll come back in their own places.
            assertEquals(stroke.points, again.points)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun aStrokeWithoutAnIdKeepsTheIdItWasGivenThroughASave() {
        // The JSON has no id, so fromJson must supply one.
        val loaded = InkStroke.fromJson(JsonObject(mapOf("tool" to JsonPrimitive("pen"), "color" to JsonPrimitive("#000000"))))
        // The supplied id is written by toJson, so a second read keeps it instead of making a new
        // one.
        assertEquals(loaded.id, InkStroke.fromJson(loaded.toJson()).id)
    }

    @Test
    fun fromArrayDropsPagesWithoutAPageNumberAndRemovingKeepsUnmatchedPagesAsTheyAre() {
        val kept = MarkupPage.empty("pdf", 0, 0.5)
            .addingStroke(JsonObject(mapOf("id" to JsonPrimitive("a"))), 1000L)
        // A full page, an object with only a format, and a bare number; only the first has a page
        // number.
        val pages = MarkupPage.fromArray(
            JsonArray(listOf(kept.jsonObject, JsonObject(mapOf("format" to JsonPrimitive("pdf"))), JsonPrimitive(3))),
        )
        assertEquals(listOf(kept), pages)
        // Nothing matches: the same page, "updated" untouched.
        assertSame(kept, kept.removing(setOf("b"), 5000L))
        // Removing the only stroke, at time 5000 ms.
        val emptied = kept.removing(setOf("a"), 5000L)
        assertTrue(emptied.isEmpty)
        // The last stroke gone drops the whole "ink" object.
        assertNull(emptied.jsonObject["ink"])
        assertEquals(5000L, emptied.updatedMs)
    }

    @Test
    fun aspectFallsBackWhenMissingOrNotPositive() {
        // Aspect 0 is not positive, so the default applies.
        val page = MarkupPage(JsonObject(mapOf("page" to JsonPrimitive(1), "aspect" to JsonPrimitive(0))))
        assertEquals(0.7071, page.aspect)
        // The scale is 1000 divided by the aspect, about 1414.2 for the default.
        assertEquals(1000 / 0.7071, page.pdfCoordinateScale)
        // With no format field the page reads as "pdf".
        assertEquals("pdf", page.format)
    }

    @Test
    fun allZOrdersMarksByZWithMissingFirst() {
        // Builds a mark with an id and, only when given, a z value.
        fun mark(id: String, z: Double?) = JsonObject(
            buildMap { put("id", JsonPrimitive(id)); if (z != null) put("z", JsonPrimitive(z)) },
        )
        // Strokes live under ink.strokes while shapes and images sit at the top level, and allZ
        // must collect from all of them.
        val page = MarkupPage(
            JsonObject(
                mapOf(
                    "page" to JsonPrimitive(0),
                    "ink" to JsonObject(mapOf("strokes" to JsonArray(listOf(mark("s", 2.0))))),
                    "shapes" to JsonArray(listOf(mark("h", 1.0))),
                    "images" to JsonArray(listOf(mark("i", null))),
                ),
            ),
        )
        val ids = page.allZ.map {
            when (it) {
                is Mark.Stroke -> it.mark.id
                is Mark.Shape -> it.mark.id
                is Mark.Box -> it.mark.id
                is Mark.Image -> it.mark.id
            }
        }
        // The image with no z comes first, then z 1.0, then z 2.0.
        assertEquals(listOf("i", "h", "s"), ids)
        // The largest z present, ignoring the mark without one.
        assertEquals(2.0, page.maxZ)
    }
}
