package com.garrelia.core.media

import com.garrelia.core.client.MetadataSearchOptions
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * User preferences for global media metadata enrichment.
 */
data class MediaMetadataOptions(
    /** Sources the user has turned off globally. */
    val disabled: Set<MetadataSource> = emptySet(),
    /** Preferred language code, or `null` when unset. */
    val language: String? = null,
    /** Maximum candidates fetched per source. */
    val limit: Int = 10,
    // Per-source API credentials. `null`/blank = unset.
    val tmdbKey: String? = null,
    val omdbKey: String? = null,
    val discogsToken: String? = null,
) {
    /** Read the credential for [source], normalized (trimmed, blank = null). */
    fun keyFor(source: MetadataSource): String? {
        // Only these three sources carry a credential. Any other source reads as having none, so
        // isUsable rests on requiresApiKey alone.
        val raw = when (source) {
            MetadataSource.tmdb -> tmdbKey
            MetadataSource.omdb -> omdbKey
            MetadataSource.discogs -> discogsToken
            else -> return null
        }
        // A whitespace-only credential becomes null here, so it counts as unset.
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Return a copy with [source]'s credential set (normalized). Use for every key write. */
    fun withKey(source: MetadataSource, key: String?): MediaMetadataOptions {
        // Uses the same trim-and-blank rule as keyFor, so a stored key never holds surrounding
        // whitespace.
        val normalized = key?.trim()?.takeIf { it.isNotEmpty() }
        return when (source) {
            MetadataSource.tmdb -> copy(tmdbKey = normalized)
            MetadataSource.omdb -> copy(omdbKey = normalized)
            MetadataSource.discogs -> copy(discogsToken = normalized)
            else -> this
        }
    }

    /** Whether [source] is usable at global scope: keyless, or has a non-blank credential. */
    fun isUsable(source: MetadataSource): Boolean =
        !source.requiresApiKey || keyFor(source) != null

    /**
     * Keeps the sourcesForKind order, dropping disabled sources and those that need a key they
     * lack.
     */
    fun sourcesFor(kind: MediaType): List<MetadataSource> =
        MetadataSource.sourcesFor(kind).filter { source ->
            source !in disabled && isUsable(source)
        }

    /** Region for the preferred language, defaulting to "us". */
    fun countryForLanguage(): String =
        MetadataSearchOptions.Factory.languages.firstOrNull { it.code == language }?.appleRegion ?: "us"

    /**
     * Names are sorted so equal sets always serialize identically. Credentials are not written, so
     * fromJson of this output leaves every key null.
     */
    fun toJson(): String = buildJsonObject {
        put("disabled", JsonArray(disabled.map { it.name }.sorted().map { JsonPrimitive(it) }))
        language?.let { put("language", it) }
        put("limit", limit)
        // tmdbKey/omdbKey/discogsToken are intentionally excluded.
    }.toString()

    companion object {
        fun fromJson(string: String?): MediaMetadataOptions {
            if (string == null) return MediaMetadataOptions()
            // Tolerant read: malformed JSON or a non-object falls back to defaults.
            val obj = runCatching { Json.parseToJsonElement(string) as? JsonObject }.getOrNull()
                ?: return MediaMetadataOptions()
            // Unknown source names and non-string entries are dropped. A missing or non-integer
            // limit becomes 10.
            return MediaMetadataOptions(
                disabled = (obj["disabled"] as? JsonArray)
                    ?.mapNotNull { MetadataSource.entries.firstOrNull { s -> s.name == (it as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull } }
                    ?.toSet() ?: emptySet(),
                language = (obj["language"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
                limit = (obj["limit"] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull ?: 10,
            )
        }
    }
}
