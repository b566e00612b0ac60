package com.garrelia.core.notes

import com.garrelia.core.epub.TextDecoder

import com.garrelia.core.model.JsonFields
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses and produces the `calibre_highlights` v1 JSON file — either a
 * bare array of highlights or an object with the highlights, and
 * optionally the book's identity and this app's own markup.
 */
data class HighlightsFile(
    val book: Book?,
    /** The entries of the `highlights` array, kept as they are. */
    val annotations: List<JsonObject>,
    /** Entries of the `calibre_reader_markup` array; empty when the
     * file has none. */
    val markup: List<JsonObject> = emptyList(),
) {
    data class Book(
        val title: String,
        val authors: List<String> = emptyList(),
        val identifiers: Map<String, String> = emptyMap(),
    )

    class NotHighlightsFileException :
        Exception("This is not a file of notes and highlights.")

    /** Serializes to UTF-8 JSON in the object form that [parse] reads
     * back; `book` and `calibre_reader_markup` are written only when
     * present. */
    fun toJsonBytes(): ByteArray {
        /**
         * Insertion order is kept, so these keys are written first, followed by markup and then
         * book.
         */
        val highlights = linkedMapOf<String, JsonElement>(
            "type" to JsonPrimitive("calibre_highlights"),
            "version" to JsonPrimitive(1),
            "highlights" to JsonArray(annotations),
            "exported_by" to JsonPrimitive("Calibre Reader"),
        )
        /**
         * Left out when empty; parse reads a missing array back as an empty list, so the round
         * trip is unchanged.
         */
        if (markup.isNotEmpty()) {
            highlights["calibre_reader_markup"] = JsonArray(markup)
        }
        book?.let { b ->
            highlights["book"] = JsonObject(
                mapOf(
                    "title" to JsonPrimitive(b.title),
                    "authors" to JsonArray(b.authors.map { JsonPrimitive(it) }),
                    "identifiers" to JsonObject(
                        b.identifiers.mapValues { JsonPrimitive(it.value) }
                    ),
                )
            )
        }
        return JsonText.stringify(JsonObject(highlights)).toByteArray(Charsets.UTF_8)
    }

    companion object {
        /**
         * Parses either the object form ([toJsonBytes]'s output) or a
         * bare array of highlights. Throws [NotHighlightsFileException]
         * for anything else, including bytes that aren't JSON at all.
         */
        fun parse(bytes: ByteArray): HighlightsFile {
            // Decoding and JSON syntax errors alike become NotHighlightsFileException.
            val root = runCatching {
                Json.parseToJsonElement(TextDecoder.decode(bytes))
            }.getOrNull() ?: throw NotHighlightsFileException()

            // Non-object entries are dropped: [{"a":1}, 2, "x"] gives one annotation.
            if (root is JsonArray) {
                // Bare array: every object in it is a highlight.
                return HighlightsFile(
                    book = null,
                    annotations = root.filterIsInstance<JsonObject>(),
                )
            }

            if (root !is JsonObject) throw NotHighlightsFileException()
            val type = JsonFields.getString(root, "type")
            val hasHighlights = root["highlights"] != null

            // Objects need the type marker or a `highlights` key, and
            // the highlights themselves must be an array.
            if (type != "calibre_highlights" && !hasHighlights) {
                throw NotHighlightsFileException()
            }
            // An object with the type marker but no highlights array is still rejected here.
            val highlights = root["highlights"] as? JsonArray
                ?: throw NotHighlightsFileException()

            // A book that isn't an object is ignored, and a markup value that isn't an array
            // becomes empty.
            return HighlightsFile(
                book = (root["book"] as? JsonObject)?.let { parseBook(it) },
                annotations = highlights.filterIsInstance<JsonObject>(),
                markup = (root["calibre_reader_markup"] as? JsonArray)?.filterIsInstance<JsonObject>()
                    ?: emptyList(),
            )
        }

        private fun parseBook(obj: JsonObject): Book {
            // Non-string primitives are kept as their text, so 3 becomes "3", while nested arrays
            // or objects are dropped.
            val authors = (obj["authors"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: emptyList()
            // Identifiers whose values are arrays or objects are skipped rather than failing the
            // whole book.
            val identifiers = (obj["identifiers"] as? JsonObject)
                ?.mapNotNull { (key, value) ->
                    (value as? JsonPrimitive)?.content?.let { key to it }
                }
                ?.toMap()
                ?: emptyMap()
            return Book(
                title = JsonFields.getString(obj, "title") ?: "",
                authors = authors,
                identifiers = identifiers,
            )
        }
    }
}
