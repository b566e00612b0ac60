package com.garrelia.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Where the user is in a book, serialized as a single-key JSON object:
 * `{"epubCFI":{"_0":"<cfi>"}}`, `{"pdfPage":{"index":N,"offset":x}}` (offset key omitted
 * when null), `{"comicPage":{"_0":N}}`, or `{"textOffset":{"_0":N}}`.
 */
sealed class ReadingPosition {

    /** EPUB Canonical Fragment Identifier. */
    data class EpubCFI(val cfi: String) : ReadingPosition()

    /** PDF page index with an optional offset within the page. */
    data class PdfPage(val index: Int, val offset: Double? = null) : ReadingPosition()

    /** Comic page index. */
    data class ComicPage(val index: Int) : ReadingPosition()

    /** Character offset into a plain-text book. */
    data class TextOffset(val offset: Int) : ReadingPosition()

    /** Renders to the single-key JSON object shape. */
    fun toJson(): JsonObject = when (this) {
        is EpubCFI -> wrapInTag(
            tag = "epubCFI",
            payload = mapOf("_0" to JsonPrimitive(cfi)),
        )

        is PdfPage -> wrapInTag(
            tag = "pdfPage",
            payload = buildMap<String, JsonElement> {
                put("index", JsonPrimitive(index))
                // The key is left out when offset is null, and parse reads a missing key back as
                // null.
                if (offset != null) put("offset", JsonPrimitive(offset))
            },
        )

        is ComicPage -> wrapInTag(
            tag = "comicPage",
            payload = mapOf("_0" to JsonPrimitive(index)),
        )

        is TextOffset -> wrapInTag(
            tag = "textOffset",
            payload = mapOf("_0" to JsonPrimitive(offset)),
        )
    }

    private fun wrapInTag(tag: String, payload: Map<String, JsonElement>): JsonObject =
        JsonObject(mapOf(tag to JsonObject(payload)))

    companion object {
        /**
         * Parses the single-key JSON object shape. Returns null for any shape not recognized.
         */
        fun parse(element: JsonElement?): ReadingPosition? {
            // Tags are tried in a fixed order: epubCFI, pdfPage, comicPage, textOffset. An object
            // with several keys yields the first one that parses.
            val obj = element as? JsonObject ?: return null

            (obj["epubCFI"] as? JsonObject)?.let { tagged ->
                val cfi = (tagged["_0"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // A non-string _0 falls through to the next tag instead of returning.
                if (cfi != null) return EpubCFI(cfi)
            }

            (obj["pdfPage"] as? JsonObject)?.let { tagged ->
                val index = tagged.getInt("index") ?: return@let
                // A missing or unparsable offset becomes null and does not reject the page.
                return PdfPage(index, (tagged["offset"] as? JsonPrimitive)?.doubleOrNull)
            }

            (obj["comicPage"] as? JsonObject)?.let { tagged ->
                val index = tagged.getInt("_0") ?: return@let
                return ComicPage(index)
            }

            (obj["textOffset"] as? JsonObject)?.let { tagged ->
                val offset = tagged.getInt("_0") ?: return@let
                return TextOffset(offset)
            }

            // Also reached when a known tag has a malformed payload.
            return null
        }

        /** Reads a non-string number under [key], truncating a fractional value. */
        private fun JsonObject.getInt(key: String): Int? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.let {
                // A fractional number truncates toward zero: 3.9 gives 3 and -2.5 gives -2. A
                // quoted number is rejected above.
                it.intOrNull ?: it.doubleOrNull?.toInt()
            }
    }
}
