package com.garrelia.core.notes

import com.garrelia.core.epub.TextDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Whole-library export/import of [HighlightsFile]: every book's highlights sit
 * in one `books[]` array, with the per-book envelope fields stated once at the top.
 */
object HighlightsJson {

    /**
     * One JSON of every book, [HighlightsFile]-shaped entries but with `"type"`,
     * `"version"` and `"exported_by"` hoisted once to the top.
     */
    fun exportHighlights(exports: List<HighlightsFile>): ByteArray {
        // Each file is rendered through its own JSON writer and then stripped of the envelope
        // keys, so an entry holds only per-book fields.
        val books = exports.map { file ->
            JsonObject(
                (Json.parseToJsonElement(String(file.toJsonBytes(), Charsets.UTF_8)) as JsonObject) -
                        "type" - "version" - "exported_by",
            )
        }
        return JsonText.stringify(
            JsonObject(
                mapOf(
                    "type" to JsonPrimitive("calibre_highlights"),
                    "version" to JsonPrimitive(1),
                    "exported_by" to JsonPrimitive("Calibre Reader"),
                    "books" to JsonArray(books),
                ),
            ),
        ).toByteArray(Charsets.UTF_8)
    }

    /**
     * Reads back what [exportHighlights] wrote: a `books[]` file yields one
     * [HighlightsFile] per entry (including none for an empty array); anything
     * else is treated as a single `.calibre_highlights` file and parsed whole.
     */
    fun parseHighlights(bytes: ByteArray): List<HighlightsFile> {
        // Undecodable, malformed or non-object input yields null and falls through to the
        // single-file parse.
        val json =
            runCatching { Json.parseToJsonElement(TextDecoder.decode(bytes)) }
                .getOrNull() as? JsonObject
        val books = json?.get("books") as? JsonArray
        if (books != null) {
            // Non-object items in books are dropped. Each remaining entry gets type and version
            // back so HighlightsFile.parse sees a complete file.
            return books.mapNotNull { it as? JsonObject }.map { book ->
                HighlightsFile.parse(
                    Json.encodeToString(
                        JsonElement.serializer(),
                        JsonObject(
                            book + ("type" to JsonPrimitive("calibre_highlights")) +
                                    ("version" to JsonPrimitive(1)),
                        ),
                    ).toByteArray(Charsets.UTF_8),
                )
            }
        }
        // Without a books array, the bytes are treated as one highlights file.
        return listOf(HighlightsFile.parse(bytes))
    }
}
