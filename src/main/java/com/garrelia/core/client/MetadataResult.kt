/*
 * Represents one book metadata result from a search source. `fromJsonObject` builds it from a JSON
 * entry, routing each field through `parseString` or `parseStringList`, which turn JSON primitives
 * into trimmed, non-empty text, and resolving the cover against a base URL. `merge` overlays one
 * result onto another field by field. `filledFields` reports which BookField values carry data.
 */
package com.garrelia.core.client

import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Unified search/source result.
 */
data class MetadataResult(
    val id: String,
    val title: String,
    val authors: List<String> = emptyList(),
    val url: String? = null,
    val sourceName: String,
    val coverURL: String? = null,
    val description: String? = null,
    val series: String? = null,
    val seriesIndex: String? = null,
    val identifiers: List<BookIdentifier> = emptyList(),
    val publisher: String? = null,
    val publishedDate: String? = null,
    val rating: Int = 0,
    val languages: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
) {
    /**
     * Each BookField entry has its own emptiness rule: title and description treat empty text as
     * missing, while cover, series, publisher and publishedDate treat only null as missing, and
     * rating counts only values above zero. seriesIndex and url are not reflected here.
     */
    val filledFields: List<BookField>
        get() = BookField.entries.filter { field ->
            when (field) {
                BookField.title -> title.isNotEmpty()
                BookField.authors -> authors.isNotEmpty()
                BookField.cover -> coverURL != null
                BookField.description -> !description.isNullOrEmpty()
                BookField.series -> series != null
                BookField.identifiers -> identifiers.isNotEmpty()
                BookField.publisher -> publisher != null
                BookField.publishedDate -> publishedDate != null
                BookField.rating -> rating > 0
                BookField.languages -> languages.isNotEmpty()
                BookField.tags -> tags.isNotEmpty()
            }
        }

    /**
     * Overlay: take non-empty fields of `this` first, falling back to [other].
     * The id and source name are taken from [other]; identifiers of [other]
     * win over those of `this` with the same type.
     */
    fun merge(other: MetadataResult): MetadataResult {
        // Identifiers of other come first, so for a type present in both, other's value stays and
        // this one's is skipped; types only this result has are appended.
        val mergedIds = other.identifiers.toMutableList()
        for (identifier in identifiers) {
            if (mergedIds.none { it.type == identifier.type }) {
                mergedIds.add(identifier)
            }
        }
        // id and sourceName have no override below, so they always come from other.
        return other.copy(
            title = title.ifEmpty { other.title },
            authors = if (authors.isNotEmpty()) authors else other.authors,
            coverURL = coverURL ?: other.coverURL,
            description = if (!description.isNullOrEmpty()) description else other.description,
            series = series ?: other.series,
            seriesIndex = seriesIndex ?: other.seriesIndex,
            identifiers = mergedIds.sortedBy { it.type },
            publisher = publisher ?: other.publisher,
            publishedDate = publishedDate ?: other.publishedDate,
            rating = if (rating > 0) rating else other.rating,
            languages = if (languages.isNotEmpty()) languages else other.languages,
            tags = if (tags.isNotEmpty()) tags else other.tags,
            url = url ?: other.url,
        )
    }

    companion object {
        /**
         * Parse a single search result entry. Returns null when it has no title.
         */
        fun fromJsonObject(obj: JsonObject, baseURLString: String): MetadataResult? {
            // parseString trims and discards blank text, so a missing, blank, null or boolean
            // title makes the whole entry null.
            val title = parseString(obj["title"]) ?: return null
            val source = obj["source"] as? JsonObject ?: JsonObject(emptyMap())

            // Only numeric primitives count; a quoted rating such as "4" or a boolean falls back
            // to 0.0.
            val rating = (obj["rating"] as? JsonPrimitive)
                ?.takeIf { !it.isString }
                ?.doubleOrNull ?: 0.0

            val ids = (obj["identifiers"] as? JsonObject)?.let { map ->
                map.mapNotNull { (type, raw) ->
                    parseString(raw)?.let { value -> BookIdentifier(type, value) }
                }.sortedBy { it.type }
            } ?: emptyList()

            // Covers containing generic_cover are dropped, relative paths are resolved against
            // baseURLString, and a result whose scheme is not http or https, or a failed
            // resolution, leaves coverURL null.
            val coverUrl = parseString(obj["cover"])
                ?.takeIf { !it.contains("generic_cover") }
                ?.let { resolveUrl(it, baseURLString) }
                ?.takeIf { it.substringBefore(':').lowercase(Locale.ROOT) in setOf("http", "https") }

            val sourceId = parseString(source["id"]) ?: "source"
            // The entry id falls back to the title, so an entry with neither id gives an id such
            // as source:Dune.
            val entryId = parseString(obj["id"]) ?: title
            // The rating is rounded and then clamped: 4.6 becomes 5, 7.2 becomes 7 and then 5, and
            // -1 becomes 0.
            return MetadataResult(
                id = "$sourceId:$entryId",
                title = title,
                authors = parseStringList(obj["authors"]),
                url = parseString(obj["url"]),
                sourceName = parseString(source["description"]) ?: parseString(source["id"]) ?: "Unknown source",
                coverURL = coverUrl,
                description = parseString(obj["description"]),
                series = parseString(obj["series"]),
                seriesIndex = parseString(obj["series_index"]),
                identifiers = ids,
                publisher = parseString(obj["publisher"]),
                publishedDate = parseString(obj["publishedDate"]),
                rating = Math.round(rating).toInt().coerceIn(0, 5),
                languages = parseStringList(obj["languages"]),
                tags = parseStringList(obj["tags"]),
            )
        }

        /**
         * Booleans, arrays and objects give null, and numbers become text: 3.0 gives "3", while
         * 2.5 and whole values of magnitude 1e15 or more keep their JSON text.
         */
        private fun parseString(element: JsonElement?): String? = when (element) {
            null -> null
            is JsonNull -> null
            is JsonPrimitive -> when {
                element.isString -> element.content.trim().takeIf { it.isNotEmpty() }
                element.booleanOrNull != null -> null
                else -> element.doubleOrNull?.let { d ->
                    // Whole numbers are written without a fractional part.
                    if (d == Math.rint(d) && kotlin.math.abs(d) < 1e15) {
                        d.toLong().toString()
                    } else {
                        element.content
                    }
                }
            }
            else -> null
        }

        /**
         * Non-array input gives an empty list, and elements that parseString rejects are dropped.
         */
        private fun parseStringList(element: JsonElement?): List<String> =
            (element as? JsonArray)?.mapNotNull { parseString(it) } ?: emptyList()

        private fun resolveUrl(raw: String, base: String): String? = runCatching {
            // Spaces are escaped only so URI can parse the text. An absolute input is returned
            // unchanged, spaces included, while a relative one returns the resolved, escaped form.
            // A parse error in raw or base yields null through runCatching.
            val encoded = raw.replace(" ", "%20")
            val uri = URI(encoded)
            if (uri.isAbsolute) raw else URI(base).resolve(uri).toString()
        }.getOrNull()
    }
}
