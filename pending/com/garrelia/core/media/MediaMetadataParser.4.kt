package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpCall
import com.garrelia.core.notes.HttpClient
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class MediaMetadataParser(
    private val client: HttpClient,
) {
    private class HttpStatusException(val status: Int) : Exception()

    private class InvalidResponseException : Exception()

    suspend fun downloadBytes(urlText: String): ByteArray? {
        /**
         * A malformed URL or one without a host yields "", so no Referer is added.
         */
        val host = runCatching { URI(urlText).host.orEmpty() }.getOrDefault("")
        val headers = when {
            host.endsWith(suffix = "doubanio.com") -> mapOf("Referer" to "https://m.douban.com/")
            else -> emptyMap()
        }
        return try {
            val response = client.send(HttpCall(url = urlText, headers = headers))
            // A non-2xx status or an empty body gives null rather than an exception.
            if (response.status in 200..299 && response.body.isNotEmpty()) response.body else null
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation still propagates instead
            // of being turned into a null result.
            throw cancelled
        } catch (ignored: Exception) {
            null
        }
    }

    private fun buildRequest(
        urlText: String,
        queryItems: Map<String, String>,
        additionalHeaders: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: ByteArray? = null,
    ): HttpCall {
        // Sorted by key so the same map always builds the same URL, e.g. {b=2, a=1} gives
        // "?a=1&b=2".
        val query = queryItems.entries.sortedWith { left, right -> left.key.compareTo(right.key) }
        // With no query items the URL gets no trailing "?".
        val url = if (query.isEmpty()) urlText else "$urlText?${query.joinToString("&") { encodeQueryEntry(it) }}"
        return HttpCall(
            url = url,
            method = method,
            headers = mapOf("Accept" to "application/json") + additionalHeaders,
            body = body,
        )
    }

    private suspend fun requestJsonObject(
        urlText: String,
        queryItems: Map<String, String>,
        additionalHeaders: Map<String, String> = emptyMap(),
    ): JsonObject {
        val data = sendRequest(buildRequest(urlText, queryItems, additionalHeaders, method = "GET", body = null))
        return (parseJson(data) as? JsonObject) ?: throw InvalidResponseException()
    }

    private suspend fun requestJsonArray(
        urlText: String,
        queryItems: Map<String, String>,
        additionalHeaders: Map<String, String> = emptyMap(),
    ): List<JsonObject> {
        val data = sendRequest(buildRequest(urlText, queryItems, additionalHeaders, method = "GET", body = null))
        val array = parseJson(data) as? JsonArray ?: throw InvalidResponseException()
        // One non-object element rejects the whole array rather than dropping it.
        if (array.any { it !is JsonObject }) {
            throw InvalidResponseException()
        }
        return array.map { it as JsonObject }
    }

    private suspend fun sendRequest(request: HttpCall): ByteArray {
        val response = client.send(request)
        // Any status outside 2xx throws with that status, and the body is not read.
        if (response.status !in 200..299) {
            throw HttpStatusException(response.status)
        }
        return response.body
    }

    private fun parseJson(data: ByteArray): JsonElement? {
        val text = data.decodeToString()
        // Invalid JSON yields null, which the callers turn into InvalidResponseException.
        return runCatching { Json.parseToJsonElement(text) }.getOrNull()
    }

    // --- Source specifics ---

    private fun discogsHeaders(options: MediaMetadataOptions): Map<String, String> {
        val headers = mutableMapOf("User-Agent" to "GarreLia/1.0 ( https://media-app.example )")
        // Without a configured key only the User-Agent is sent.
        options.keyFor(MetadataSource.discogs)?.let { token ->
            headers["Authorization"] = "Discogs token=$token"
        }
        return headers
    }

    private fun doubanHeaders(path: String): Map<String, String> = mapOf(
        "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 18_6 like Mac OS X) " +
            "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.6 Mobile/15E148 Safari/604.1",
        "Referer" to "https://m.douban.com/$path/",
    )

    private suspend fun requestTmdb(
        path: String,
        queryItems: Map<String, String>,
        options: MediaMetadataOptions,
    ): JsonObject {
        // A missing key is reported as 401 without sending any request.
        val apiKey = options.keyFor(MetadataSource.tmdb) ?: throw HttpStatusException(401)
        val query = queryItems.toMutableMap()
        val headers = mutableMapOf<String, String>()
        if (apiKey.startsWith(prefix = "eyJ")) {
            // Keys starting with "eyJ" are sent as a bearer token.
            headers["Authorization"] = "Bearer $apiKey"
        } else {
            // Any other key goes in the api_key query parameter.
            query["api_key"] = apiKey
        }
        // language is added only when toLocaleTag returns a value.
        toLocaleTag(options.language)?.let { language -> query["language"] = language }
        // The path is appended as is, so it must begin with "/".
        return requestJsonObject("https://api.themoviedb.org$path", query, headers)
    }

    // --- Merging ---

    // Values from `secondary` take precedence; `primary` fills whatever `secondary`
    // leaves empty. Identifiers from both are combined.
    private fun mergeMetadata(
        primary: MediaMetadataResult,
        secondary: MediaMetadataResult,
    ): MediaMetadataResult = primary.copy(
        title = secondary.title.ifEmpty { primary.title },
        originalTitle = secondary.originalTitle ?: primary.originalTitle,
        creators = secondary.creators.ifEmpty { primary.creators },
        year = secondary.year ?: primary.year,
        date = secondary.date ?: primary.date,
        genres = secondary.genres.ifEmpty { primary.genres },
        publisher = secondary.publisher ?: primary.publisher,
        summary = secondary.summary ?: primary.summary,
        coverURL = secondary.coverURL ?: primary.coverURL,
        identifiers = primary.identifiers + secondary.identifiers,
        rating = secondary.rating ?: primary.rating,
        cast = secondary.cast.ifEmpty { primary.cast },
        ageRating = secondary.ageRating ?: primary.ageRating,
        runtimeMinutes = secondary.runtimeMinutes ?: primary.runtimeMinutes,
        trackCount = secondary.trackCount ?: primary.trackCount,
        tracks = secondary.tracks ?: primary.tracks,
        link = secondary.link ?: primary.link,
    )

    companion object {
        // Accepts forms such as "1.", ".5" and "-3e4", and rejects "" and "e5".
        private val numberRegex = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

        // Matches a trailing parenthesized number such as " (2)".
        private val trailingNumberSuffixRegex = RegexFactory.create("\\s*\\(\\d+\\)$")

        // Matches disc/track positions such as "CD1-2" or "1.3".
        private val discTrackRegex = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
    }
}
