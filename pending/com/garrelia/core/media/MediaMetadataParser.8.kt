package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.Lazy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

// Bangumi search and episode lookups, plus helpers that sort, escape and convert JSON values.
class MediaMetadataParser(
    private val client: HttpTransport = defaultClient,
) {
    private class InvalidResponseException : Exception()

    private class HttpStatusException(
        val statusCode: Int,
    ) : Exception()

    // --- Private helpers ---

    private suspend fun searchSubjects(query: MediaMetadataQuery, limit: String): List<MediaMetadataResult> {
        val types = getTypeCodes(query.kind)
        /**
         * A kind with no type codes returns an empty list before any request is sent.
         */
        if (types.isEmpty()) return emptyList()

        val payload = buildJsonObject {
            put("keyword", JsonPrimitive(query.trimmedTitle))
            putJsonObject("filter") {
                putJsonArray("type") {
                    types.forEach { add(JsonPrimitive(it)) }
                }
            }
        }
        val body = payload.toString().toByteArray(Charsets.UTF_8)

        val request = buildRequest(
            "https://api.bgm.tv/v0/search/subjects",
            mapOf("limit" to limit),
            mapOf("User-Agent" to "ReaderApp/1.0 ( https://readerapp.example )", "Content-Type" to "application/json"),
            "POST",
            body,
        )
        val data = sendRequest(request)
        val jsonResponse = parseJson(data) as? JsonObject
            ?: throw InvalidResponseException()

        val subjects = asObjectList(jsonResponse["data"])
        val filtered = subjects.filter { subject ->
            // Only non-string primitives count as an nsfw flag
            val nsfw = (subject["nsfw"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
            // Flagged subjects are dropped before the kind filter, whatever their platform.
            if (nsfw) return@filter false
            when (query.kind) {
                MediaType2.series -> !isMoviePlatform(subject)
                MediaType2.movie -> {
                    val type = asInt(subject["type"])
                    // Movies must be on a movie platform and must not have type 3. Series are the
                    // opposite: anything not on a movie platform.
                    type != 3 && isMoviePlatform(subject)
                }
                else -> true
            }
        }
        return filtered.mapNotNull { parseBangumi(it, query.kind) }
    }

    private suspend fun attachEpisodes(element: MediaMetadataResult): MediaMetadataResult {
        val headers = mapOf("User-Agent" to "ReaderApp/1.0 ( https://readerapp.example )")

        // Fetch the full subject record and merge it into the given result
        val fullSubject = try {
            requestJsonObject("https://api.bgm.tv/v0/subjects/${element.sourceID}", emptyMap(), headers)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            null
        }

        var updatedBase = element
        if (fullSubject != null) {
            val fullMetadata = parseBangumi(fullSubject, element.kind)
            if (fullMetadata != null) {
                updatedBase = mergeMetadata(element, fullMetadata)
            }
        }

        // This request is not wrapped, so a failed episode lookup propagates to the caller instead
        // of returning the subject without tracks.
        val data = requestJsonObject(
            "https://api.bgm.tv/v0/episodes",
            mapOf("subject_id" to element.sourceID, "type" to "0", "limit" to "200"),
            headers,
        )

        val episodes = asObjectList(data["data"])
        val tracks = episodes.map { episode ->
            MediaMetadataTrack(
                title = asTrimmedText(episode["name_cn"]) ?: asTrimmedText(episode["name"]) ?: "",
                disc = asInt(episode["disc"])?.takeIf { it > 0 },
                number = asInt(episode["sort"]) ?: asInt(episode["ep"]),
                duration = asDouble(episode["duration_seconds"])?.takeIf { it > 0 },
                date = asTrimmedText(episode["airdate"]),
                summary = asTrimmedText(episode["desc"]),
            )
        }

        // An empty episode list keeps whatever tracks the base result already had.
        return if (tracks.isNotEmpty()) updatedBase.copy(tracks = tracks) else updatedBase
    }

    // --- Companion static helpers ---
    companion object {
        /**
         * Built on first use of the default, then shared by every instance.
         */
        private val clientLazy: Lazy<HttpClient> = lazy {
            HttpClient(
                OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            )
        }

        /**
         * Accepts forms such as "-1.", ".5" and "2e-3", but not "." alone.
         */
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val copyrightPattern = RegexFactory.toRegex("^[℗©\\s\\d]+")
        private val trailingCountPattern = RegexFactory.toRegex("\\s*\\(\\d+\\)$")
        /**
         * "CD1-02" gives disc 1 and track 02, and "3.4" gives 3 and 4.
         */
        private val discTrackPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
        private val dateFormatter: DateTimeFormatter
        private val textPattern: Regex
        private val tokenPattern: Regex

        private val defaultClient: HttpTransport
            get() = clientLazy.value

        /**
         * Null and unlisted codes pass through unchanged.
         */
        fun toLocaleTag(lang: String?): String? = when (lang) {
            "zh" -> "zh-CN"
            "en" -> "en-US"
            "ja" -> "ja-JP"
            "pt" -> "pt-BR"
            "ko" -> "ko-KR"
            "de" -> "de-DE"
            "fr" -> "fr-FR"
            "es" -> "es-ES"
            "it" -> "it-IT"
            else -> lang
        }

        fun sortSubjects(list: List<MediaMetadataResult>, query: MediaMetadataQuery): List<MediaMetadataResult> {
            // The original index goes into each triple with the score, so compareRanked can order
            // equal scores.
            return list.withIndex()
                .map { (i, item) -> Triple(i, item, query.scoreAgainst(item)) }
                .sortedWith(::compareRanked)
                .map { it.second }
        }

        fun asJsonObject(el: JsonElement?): JsonObject? = el as? JsonObject

        /**
         * Backslashes are doubled first, so the backslash added before a quote is not doubled
         * again.
         */
        fun escapeJsonString(s: String): String =
            s.replace("\\", "\\\\").replace("\"", "\\\"")
    }
}
