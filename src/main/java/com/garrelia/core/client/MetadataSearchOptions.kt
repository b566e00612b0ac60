package com.garrelia.core.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * User preferences for the book metadata search.
 */
data class MetadataSearchOptions(
    /** The sources searched, in the order their results are shown. */
    val sources: List<MetadataSource> = MetadataSource.entries.toList(),
    /** Preferred language code, or `null` when unset. */
    val language: String? = null,
    /** Maximum results asked of each source. */
    val limit: Int = 10,
    /** The user's own Google Books key; kept in the secret store, never in the JSON. */
    val googleApiKey: String? = null,
) {
    /** The store region for the preferred language, defaulting to "us". */
    val appleRegion: String
        get() = Factory.languages.firstOrNull { it.code == language }?.appleRegion ?: "us"

    /** A language the search can be limited to, with the store region that sells books in it. */
    data class Language(val code: String, val appleRegion: String)

    /** The key is not written, so [parse] of this output leaves it null. */
    fun toJson(): String = buildJsonObject {
        put("sources", JsonArray(sources.map { JsonPrimitive(it.name) }))
        language?.let { put("language", it) }
        put("limit", limit)
    }.toString()

    companion object Factory {
        /** Languages offered for the search, each with its store region. */
        val languages: List<Language> = listOf(
            Language("en", "us"), Language("de", "de"), Language("fr", "fr"), Language("es", "es"),
            Language("it", "it"), Language("pt", "br"), Language("nl", "nl"), Language("sv", "se"),
            Language("da", "dk"), Language("nb", "no"), Language("fi", "fi"), Language("pl", "pl"),
            Language("cs", "cz"), Language("ru", "ru"), Language("tr", "tr"), Language("ja", "jp"),
            Language("zh", "cn"), Language("ko", "kr"),
        )

        /** Tolerant read: a missing or malformed text gives the defaults. */
        fun parse(string: String?): MetadataSearchOptions {
            if (string == null) return MetadataSearchOptions()
            val obj = runCatching { Json.parseToJsonElement(string) as? JsonObject }.getOrNull()
                ?: return MetadataSearchOptions()
            // Unknown source names are dropped; a missing list keeps every source.
            val sources = (obj["sources"] as? JsonArray)
                ?.mapNotNull { element -> MetadataSource.entries.firstOrNull { it.name == (element as? JsonPrimitive)?.contentOrNull } }
                ?.distinct()
                ?: MetadataSource.entries.toList()
            return MetadataSearchOptions(
                sources = sources,
                language = (obj["language"] as? JsonPrimitive)?.contentOrNull,
                limit = (obj["limit"] as? JsonPrimitive)?.intOrNull ?: 10,
            )
        }
    }
}
