/*
 * Searches online media catalogues (MusicBrainz, Apple's iTunes search, Deezer, Discogs, TVMaze,
 * TMDB, OMDb, Wikidata, Bangumi and Douban) for a titled album, audiobook, movie or series, and
 * turns their JSON into MediaMetadataResult values. findMatch screens the query and hands it to
 * searchBySource, which builds each service's parameters, fetches through requestJsonObject or
 * requestJsonList (buildRequest, then sendRequest on the client, then parseJson) and maps the
 * entries through the companion's parsers. enrich later fetches one chosen result again by its
 * sourceID and folds the extra detail in with mergeMetadata. Every parser reads fields through the
 * companion's lenient JSON helpers, which turn missing, blank or "N/A" values into null.
 */
package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.client.htmlToText
import com.garrelia.core.localization.Localizer
import com.garrelia.core.notes.HttpCall
import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

/**
 * Every network request of an instance goes through client.send; when no client is passed, all
 * instances share the single lazily built transport held in the companion.
 */
class MediaMetadataParser(
    private val client: HttpClient = defaultClient,
) {
    /**
     * Carries the HTTP status of a non-2xx response from sendRequest, or the 401 that requestTmdb
     * raises when no TMDB key is configured; searchBySource reads status to pick its failure
     * message.
     */
    private class HttpStatusException(val status: Int) : Exception()
    /**
     * Raised when a response body is not JSON, or is not the object or array of objects the caller
     * expects.
     */
    private class InvalidResponseException : Exception()

    suspend fun findMatch(
        source: MetadataSource,
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): SourceOutcome {
        /**
         * Each of these guards returns an outcome with no results and a null failure, so a skipped
         * source looks the same to callers as a source that found nothing.
         */
        if (query.isTitleEmpty) return SourceOutcome(source)
        if (query.kind !in source.supportedKinds) return SourceOutcome(source)
        if (!options.isUsable(source)) return SourceOutcome(source)

        /**
         * Everything past the guards, including network errors, is handled inside searchBySource,
         * so findMatch itself only throws on coroutine cancellation.
         */
        return searchBySource(source, query, options)
    }

    /**
     * A null failure with empty results means skipped or no matches; a non-null failure is an
     * already localized message. The private source field is still part of equals, hashCode and
     * toString.
     */
    data class SourceOutcome(
        private val source: MetadataSource,
        val results: List<MediaMetadataResult> = emptyList(),
        val failure: String? = null
    )

    /**
     * Dispatches on the source, sends one search request (Wikidata uses more than one) and parses
     * every usable entry; any exception except cancellation becomes a failure outcome with no
     * results.
     */
    private suspend fun searchBySource(
        source: MetadataSource,
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): SourceOutcome {
        /**
         * Clamps the caller's limit, so 0 becomes 1 and 100 becomes 25; the TVMaze, TMDB, OMDb and
         * Wikidata requests never send it.
         */
        val limit = options.limit.coerceIn(minimumValue = 1, maximumValue = 25)
        /**
         * The try covers parsing as well as the network calls, so a throwing parser also ends in a
         * failure outcome.
         */
        try {
            val results = when (source) {
                MetadataSource.musicBrainz -> {
                    // Builds a fielded search string; title and creator are wrapped in quotes, and
                    // escapeJsonString escapes backslashes and quotes so a title such as Say "Hi"
                    // stays one phrase: release:"Say \"Hi\"".
                    val term = buildString {
                        append("release:\"${escapeJsonString(query.trimmedTitle)}\"")
                        // The artist clause is added only for a non-empty creator, so a title-only
                        // query matches any artist.
                        if (query.trimmedCreator.isNotEmpty()) {
                            append(" AND artist:\"${escapeJsonString(query.trimmedCreator)}\"")
                        }
                        // Audiobooks are narrowed to releases with the audiobook secondary type;
                        // other kinds get no type clause.
                        if (query.kind == MediaType.audiobook) append(" AND secondarytype:audiobook")
                    }
                    val params = mapOf("query" to term, "fmt" to "json", "limit" to limit.toString())
                    val headers = mapOf("User-Agent" to "GarreLia/1.0 ( https://app.example )")
                    val json = requestJsonObject(
                        url = "https://musicbrainz.org/ws/2/release/",
                        params = params,
                        headers = headers,
                    )
                    // asObjectList yields an empty list when "releases" is missing or holds any
                    // non-object entry, and parseRelease drops entries lacking an id or title.
                    asObjectList(element = json["releases"]).mapNotNull { parseRelease(it, query.kind) }
                }
                MetadataSource.apple -> {
                    // Only audiobooks switch media and entity; every other kind is searched as a
                    // music album.
                    val audiobook = query.kind == MediaType.audiobook
                    val params = mapOf(
                        "term" to query.searchText,
                        "media" to if (audiobook) "audiobook" else "music",
                        "entity" to if (audiobook) "audiobook" else "album",
                        "limit" to limit.toString(),
                        "country" to options.countryForLanguage(),
                    )
                    val json = requestJsonObject(url = "https://itunes.apple.com/search", params = params)
                    // parseAppleAlbum needs collectionId and collectionName, so results without
                    // them are dropped.
                    asObjectList(element = json["results"]).mapNotNull { parseAppleAlbum(it, query.kind) }
                }
                MetadataSource.deezer -> {
                    // Deezer gets the combined searchText rather than the trimmed title alone.
                    val params = mapOf("q" to query.searchText, "limit" to limit.toString())
                    val json = requestJsonObject(url = "https://api.deezer.com/search/album", params = params)
                    asObjectList(element = json["data"]).mapNotNull { parseDeezerAlbum(it) }
                }
                MetadataSource.discogs -> {
                    // Discogs is searched for releases; discogsHeaders adds the token only when
                    // one is configured.
                    val params = mapOf("q" to query.searchText, "type" to "release", "per_page" to limit.toString())
                    val headers = discogsHeaders(options = options)
                    val json = requestJsonObject(
                        url = "https://api.discogs.com/database/search",
                        params = params,
                        headers = headers,
                    )
                    asObjectList(element = json["results"]).mapNotNull { parseDiscogsSearchResult(it) }
                }
                MetadataSource.tvMaze -> {
                    // TVMaze answers with a bare array whose entries wrap the show under "show";
                    // entries without a show object are dropped before parsing.
                    val params = mapOf("q" to query.trimmedTitle)
                    // requestJsonList throws InvalidResponseException when any array element is
                    // not an object, which turns the whole search into a failure.
                    requestJsonList(url = "https://api.tvmaze.com/search/shows", params = params)
                        .mapNotNull { it["show"].asJsonObject() }
                        .mapNotNull { parseTvMazeShow(it) }
                }
                MetadataSource.tmdb -> {
                    // Any kind other than movie is searched as TV.
                    val movie = query.kind == MediaType.movie
                    val params = buildMap {
                        put("query", query.trimmedTitle)
                        // The year filter's parameter name depends on the endpoint, and it is sent
                        // only when the query has a year.
                        if (query.year != null) put(if (movie) "year" else "first_air_date_year", query.year.toString())
                    }
                    // requestTmdb adds the key and language; a missing key raises
                    // HttpStatusException(401).
                    val json = requestTmdb(path = if (movie) "/3/search/movie" else "/3/search/tv", params = params, options = options)
                    asObjectList(element = json["results"]).mapNotNull { parseTmdbMedia(it, query.kind) }
                }
                MetadataSource.omdb -> {
                    // Without an OMDb key the search ends with an empty outcome and no failure
                    // message.
                    val key = options.keyFor(source = MetadataSource.omdb) ?: return SourceOutcome(source = source)
                    // Anything that is not a movie is searched as a series.
                    val params = mapOf("apikey" to key, "s" to query.trimmedTitle, "type" to if (query.kind == MediaType.movie) "movie" else "series")
                    val json = requestJsonObject(url = "https://www.omdbapi.com/", params = params)
                    asObjectList(element = json["Search"]).mapNotNull { parseOmdbMedia(it, query.kind) }
                }
                // Wikidata runs its own multi-request search with a fixed page size, so the
                // clamped limit is not used.
                MetadataSource.wikidata -> searchEntities(query = query, options = options)
                // Bangumi takes the limit as a string query parameter on a POST search.
                MetadataSource.bangumi -> searchSubjects(query = query, limit = limit.toString())
                MetadataSource.douban -> {
                    // Only albums use the music endpoint; all other kinds go to the movie
                    // endpoint, and parseSearchTarget then filters hits by their target type.
                    val music = query.kind == MediaType.album
                    val url = "https://m.douban.com/rexxar/api/v2/search/${if (music) "music" else "movie"}"
                    val params = mapOf("q" to query.trimmedTitle, "count" to limit.toString())
                    val headers = doubanHeaders(if (music) "music" else "movie")
                    val json = requestJsonObject(url = url, params = params, headers = headers)
                    asObjectList(element = json["items"]).mapNotNull { parseSearchTarget(it, query.kind) }
                }
            }
            return SourceOutcome(source = source, results = results)
        } catch (failure: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the generic handler
            // below would swallow coroutine cancellation.
            throw failure
        } catch (status: HttpStatusException) {
            // A 401 or 403 is blamed on the key only for sources that require one; every other
            // status reads as unreachable. The synthetic 401 from requestTmdb therefore also lands
            // here.
            if (status.status in listOf(401, 403) && source.requiresApiKey) {
                // The message template takes the source's displayName as its single argument via
                // Localizer.
                return SourceOutcome(source = source, failure = Localizer.localize("%1\$@ refused the key.", source.displayName))
            } else {
                return SourceOutcome(source = source, failure = Localizer.localize("%1\$@ could not be reached.", source.displayName))
            }
        } catch (failure: Exception) {
            // Network errors, InvalidResponseException and parser exceptions all get the same
            // unreachable message; any results gathered so far are discarded.
            return SourceOutcome(source = source, failure = Localizer.localize("%1\$@ could not be reached.", source.displayName))
        }
    }

    private class NoResultException : Exception()

    // Fills in details for a result from the service it came from; on any failure the item is returned unchanged.
    suspend fun enrich(
        item: MediaMetadataResult,
        options: MediaMetadataOptions,
    ): MediaMetadataResult {
        /**
         * Each branch requests the result's own record by sourceID, parses it with the same parser
         * as the search, and lets the fresh values win through mergeMetadata.
         */
        return try {
            when (item.source) {
                MetadataSource.deezer -> {
                    // The album record carries the track list and genres, so parsing it fills
                    // tracks the search entry lacked; an unparsable payload keeps item as it is.
                    val payload = requestJsonObject("https://api.deezer.com/album/${item.sourceID}", emptyMap())
                    parseDeezerAlbum(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.tvMaze -> {
                    // The embed parameters ask TVMaze to include episodes and cast, which
                    // parseTvMazeShow reads from "_embedded".
                    val payload = requestJsonObject(
                        "https://api.tvmaze.com/shows/${item.sourceID}",
                        mapOf("embed[]" to "episodes", "embed[] " to "cast"),
                    )
                    parseTvMazeShow(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.musicBrainz -> {
                    // The inc list pulls recordings, artist credits, labels, genres and the
                    // release group, which parseRelease uses for tracks, creators, publisher,
                    // genres and the date fallback.
                    val payload = requestJsonObject(
                        "https://musicbrainz.org/ws/2/release/${item.sourceID}",
                        mapOf("inc" to "recordings+artist-credits+labels+genres+release-groups", "fmt" to "json"),
                        mapOf("User-Agent" to "MediaShelf/1.0 ( https://mediashelf.example )"),
                    )
                    parseRelease(payload, item.kind)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.apple -> {
                    val payload = requestJsonObject(
                        "https://itunes.apple.com/lookup",
                        mapOf(
                            "id" to item.sourceID,
                            "entity" to "song",
                            "country" to options.countryForLanguage(),
                        ),
                    )
                    // The lookup answers with the collection plus its songs; only entries whose
                    // wrapperType is "track" become tracks.
                    val tracks = asObjectList(payload["results"])
                        .filter { object_ -> asTrimmedText(object_["wrapperType"]) == "track" }
                        .map(Companion::parseAppleTrack)
                    // Only the track list is replaced; every other field of item is kept, and an
                    // empty list leaves item unchanged.
                    if (tracks.isNotEmpty()) item.copy(tracks = tracks) else item
                }
                MetadataSource.discogs -> {
                    // The release record has the full tracklist, notes and images that the search
                    // result lacks.
                    val payload = requestJsonObject("https://api.discogs.com/releases/${item.sourceID}", emptyMap(), discogsHeaders(options))
                    parseDiscogsRelease(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                // OMDb, TMDB and Bangumi need several requests, so they live in their own methods;
                // exceptions from them fall through to the handlers below.
                MetadataSource.omdb -> fetchOmdbDetails(item, options)
                MetadataSource.tmdb -> fetchTmdbSubject(item, options)
                MetadataSource.bangumi -> attachEpisodes(item)
                MetadataSource.douban -> {
                    // detail holds the Douban target type that parseSearchTarget stored ("movie",
                    // "tv" or "music"); when absent, the type is guessed from the kind.
                    val type = item.detail ?: when (item.kind) {
                        MediaKind2.album -> "music"
                        MediaKind2.series -> "tv"
                        else -> "movie"
                    }
                    // The subject endpoint path is built from the type, so a wrong type requests a
                    // different catalogue.
                    val payload = requestJsonObject(
                        "https://m.douban.com/rexxar/api/v2/$type/${item.sourceID}",
                        mapOf("ck" to "", "for_mobile" to "1"),
                        doubanHeaders(if (type == "music") "music" else "movie"),
                    )
                    // parseSubject fills tracks for albums and cast and runtime for other kinds.
                    parseSubject(payload, item.kind)?.let { mergeMetadata(item, it) } ?: item
                }
                // Wikidata results already carry resolved labels from the search, so nothing more
                // is fetched.
                MetadataSource.wikidata -> item
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; every other exception below just returns the item as it
            // came in.
            throw e
        } catch (e: Exception) {
            item
        }
    }

    /**
     * Fetches raw bytes, such as a cover image, straight through the client without the JSON
     * Accept header that buildRequest adds.
     */
    suspend fun downloadBytes(urlText: String): ByteArray? {
        // A malformed URL makes URI throw, and a URL without a host gives null; both end as an
        // empty host, so no extra headers are sent.
        val host = runCatching { URI(urlText).host.orEmpty() }.getOrDefault("")
        val headers = when {
            // Hosts ending in this suffix get a Douban Referer; any other host gets no extra
            // headers.
            host.endsWith(suffix = "doubanio.com") -> mapOf("Referer" to "https://m.douban.com/")
            else -> emptyMap()
        }
        return try {
            val response = client.send(HttpCall(url = urlText, headers = headers))
            // A non-2xx status or an empty body yields null rather than an exception.
            if (response.status in 200..299 && response.body.isNotEmpty()) response.body else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            // Network and other failures also yield null, so callers only need a null check.
            null
        }
    }

    /**
     * Turns a URL, query map, headers and optional body into an HttpCall; every request of this
     * class except downloadBytes is built here.
     */
    private fun buildRequest(
        urlText: String,
        queryItems: Map<String, String>,
        additionalHeaders: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: ByteArray? = null,
    ): HttpCall {
        // Sorting by key makes the URL independent of map order: {b=2, a=1} always becomes
        // ?a=1&b=2.
        val query = queryItems.entries.sortedWith { left, right -> left.key.compareTo(right.key) }
        // An empty query map leaves the URL without a trailing "?".
        val url = if (query.isEmpty()) urlText else "$urlText?${query.joinToString("&") { encodeQueryEntry(it) }}"
        // With map plus, a caller header with the same name as Accept replaces it.
        return HttpCall(
            url = url,
            method = method,
            headers = mapOf("Accept" to "application/json") + additionalHeaders,
            body = body,
        )
    }

    /**
     * Sends a GET and demands a JSON object: a non-2xx status throws HttpStatusException, anything
     * else that is not an object throws InvalidResponseException.
     */
    private suspend fun requestJsonObject(
        url: String,
        params: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): JsonObject {
        val data = sendRequest(buildRequest(url, params, headers, method = "GET", body = null))
        // parseJson returns null for unparsable text, so bad JSON and a non-object root fail the
        // same way.
        return (parseJson(data) as? JsonObject) ?: throw InvalidResponseException()
    }

    /**
     * Like requestJsonObject, but the root must be an array whose every element is an object.
     */
    private suspend fun requestJsonList(
        url: String,
        params: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): List<JsonObject> {
        val data = sendRequest(buildRequest(url, params, headers, method = "GET", body = null))
        val array = parseJson(data) as? JsonArray ?: throw InvalidResponseException()
        // One non-object element rejects the whole response, unlike asObjectList, which would
        // quietly return an empty list.
        if (array.any { it !is JsonObject }) {
            throw InvalidResponseException()
        }
        return array.map { it as JsonObject }
    }

    /**
     * The only place where a response status is checked for JSON requests; callers may assume the
     * bytes came from a 2xx response.
     */
    private suspend fun sendRequest(request: HttpCall): ByteArray {
        val response = client.send(request)
        if (response.status !in 200..299) {
            throw HttpStatusException(response.status)
        }
        // A 2xx response with an empty body is returned as is and then fails in parseJson.
        return response.body
    }

    private fun parseJson(data: ByteArray): JsonElement? {
        // decodeToString reads UTF-8 and replaces malformed bytes instead of throwing.
        val text = data.decodeToString()
        // Parse errors become null; callers turn null into InvalidResponseException.
        return runCatching { Json.parseToJsonElement(text) }.getOrNull()
    }

    // One "key=value" pair of a query string, both sides percent-encoded as UTF-8 (a space is "%20").
    private fun encodeQueryEntry(entry: Map.Entry<String, String>): String =
        encodeQueryPart(entry.key) + "=" + encodeQueryPart(entry.value)

    /**
     * URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes "%2B", so
     * replacing "+" afterwards only touches spaces: "a+b c" becomes "a%2Bb%20c".
     */
    private fun encodeQueryPart(text: String): String =
        URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    // --- Source specifics ---

    private fun discogsHeaders(options: MediaMetadataOptions): Map<String, String> {
        // The map is mutable so the optional Authorization header can be added after the
        // User-Agent.
        val headers = mutableMapOf("User-Agent" to "GarreLia/1.0 ( https://media-app.example )")
        // Without a Discogs key the request goes out with the User-Agent only.
        options.keyFor(MetadataSource.discogs)?.let { token ->
            headers["Authorization"] = "Discogs token=$token"
        }
        return headers
    }

    /**
     * Both Douban JSON requests send a mobile browser User-Agent and a Referer under the given
     * path ("music" or "movie").
     */
    private fun doubanHeaders(path: String): Map<String, String> = mapOf(
        "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 18_6 like Mac OS X) " +
            "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.6 Mobile/15E148 Safari/604.1",
        "Referer" to "https://m.douban.com/$path/",
    )

    /**
     * Every TMDB call goes through here, so the key, its placement and the language parameter are
     * added in one place.
     */
    private suspend fun requestTmdb(
        path: String,
        params: Map<String, String>,
        options: MediaMetadataOptions,
    ): JsonObject {
        // A missing key is reported as a 401, which searchBySource maps to the key-refused message
        // for sources that require a key and enrich turns into an unchanged item.
        val apiKey = options.keyFor(MetadataSource.tmdb) ?: throw HttpStatusException(401)
        // Copies params so adding api_key and language never touches the caller's map.
        val query = params.toMutableMap()
        val headers = mutableMapOf<String, String>()
        if (apiKey.startsWith(prefix = "eyJ")) {
            // Keys starting with "eyJ" are sent as a bearer token.
            headers["Authorization"] = "Bearer $apiKey"
        } else {
            // Any other key goes in the api_key query parameter.
            query["api_key"] = apiKey
        }
        // Short codes gain a region ("de" becomes "de-DE"), unknown codes pass through unchanged,
        // and a null language sends no language parameter.
        toLocaleTag(options.language)?.let { language -> query["language"] = language }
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

    /**
     * Loads the TMDB details of [match] and merges them into it. For series the episodes of up to
     * 40 seasons are fetched as well; a season that fails to load is skipped.
     */
    private suspend fun fetchTmdbSubject(
        match: MediaMetadataResult,
        options: MediaMetadataOptions,
    ): MediaMetadataResult {
        // Every kind other than movie is looked up as TV.
        val path = if (match.kind == MediaKind2.movie) {
            "/3/movie/${match.sourceID}"
        } else {
            "/3/tv/${match.sourceID}"
        }
        // append_to_response folds credits, external IDs and the rating data into the one detail
        // request; movies and TV name their rating data differently.
        val append = if (match.kind == MediaKind2.movie) {
            "credits,external_ids,release_dates"
        } else {
            "credits,external_ids,content_ratings"
        }
        // Throws when the key is missing or the request fails; enrich catches that and keeps the
        // original match.
        val root = requestTmdb(path, mapOf("append_to_response" to append), options)
        // The detail record is parsed with the search parser first, so the base fields come out
        // exactly as they do for search results.
        val parsed = parseTmdbMedia(root, match.kind) ?: return match
        val credits = root["credits"].asJsonObject()
        val externalIDs = root["external_ids"].asJsonObject()
        val ids = parsed.identifiers.toMutableMap()
        // The IMDb id is read from external_ids first and from a top-level imdb_id second.
        val imdbID = externalIDs?.get("imdb_id").asTrimmedText()
            ?: root["imdb_id"].asTrimmedText()
        if (imdbID != null) ids["imdb"] = imdbID
        // Cast keeps the first 15 credit entries and then drops those without a name, so fewer
        // than 15 may remain.
        var enriched = parsed.copy(
            genres = collectFieldValues(root["genres"]),
            cast = credits?.get("cast").asObjectList().take(15).mapNotNull { person ->
                CastMember(name = person["name"].asTrimmedText() ?: return@mapNotNull null, role = person["character"].asTrimmedText())
            },
        )
        if (match.kind == MediaKind2.movie) {
            val results = root["release_dates"].asJsonObject()
                ?.get("results")
                .asObjectList()
            // Prefers the US release entry and falls back to the first country listed; an empty
            // list gives no rating.
            val rating = results.firstOrNull { it["iso_3166_1"].asTrimmedText() == "US" }
                ?: results.firstOrNull()
            // For movies, creators are crew members whose job is exactly "Director", and the age
            // rating is the first non-blank certification among the chosen country's release
            // dates.
            return mergeMetadata(
                match,
                enriched.copy(
                    creators = credits?.get("crew").asObjectList()
                        .filter { it["job"].asTrimmedText() == "Director" }
                        .mapNotNull { it["name"].asTrimmedText() },
                    publisher = collectFieldValues(root["production_companies"]).firstOrNull(),
                    identifiers = ids,
                    runtimeMinutes = root["runtime"].asInt(),
                    ageRating = rating?.let { release ->
                        release["release_dates"].asObjectList().mapNotNull { it["certification"].asTrimmedText() }.firstOrNull()
                    },
                ),
            )
        }
        // The TVDB id is only collected for series.
        val tvdbID = externalIDs?.get("tvdb_id").asTrimmedText()
        if (tvdbID != null) ids["tvdb"] = tvdbID
        val ratings = root["content_ratings"].asJsonObject()
            ?.get("results")
            .asObjectList()
        // Same country choice as for movies, but TV ratings carry a single "rating" field per
        // country.
        val tvRating = ratings.firstOrNull { it["iso_3166_1"].asTrimmedText() == "US" }
            ?: ratings.firstOrNull()
        // Runtime is the first entry of episode_run_time; an empty or missing array gives null.
        enriched = enriched.copy(
            creators = collectFieldValues(root["created_by"]),
            publisher = collectFieldValues(root["networks"]).firstOrNull(),
            identifiers = ids,
            runtimeMinutes = (root["episode_run_time"] as? JsonArray)?.firstOrNull()?.asInt(),
            ageRating = tvRating?.let { it["rating"].asTrimmedText() },
        )
        // Seasons are requested one after another, so a series with many seasons costs one request
        // per season on top of the detail request.
        val tracks = mutableListOf<MediaMetadataTrack>()
        // Season numbers of 0 or less are filtered out and at most the first 40 remaining seasons
        // are fetched.
        root["seasons"].asObjectList()
            .mapNotNull { it["season_number"].asInt() }
            .filter { it > 0 }
            .take(40)
            .forEach { season ->
                val seasonRoot = try {
                    requestTmdb("/3/tv/${match.sourceID}/season/$season", emptyMap(), options)
                } catch (ignored: CancellationException) {
                    // Cancellation is rethrown; other errors skip only the failed season, since
                    // return@forEach acts as continue here.
                    throw ignored
                } catch (ignored: Exception) {
                    return@forEach
                }
                // Episode runtimes are minutes and become seconds, so 45 becomes 2700.0.
                seasonRoot["episodes"].asObjectList().forEach { episode ->
                    tracks += MediaMetadataTrack(
                        title = episode["name"].asTrimmedText().orEmpty(),
                        number = episode["episode_number"].asInt(),
                        season = season,
                        duration = episode["runtime"].asDouble()?.times(60.0),
                        date = episode["air_date"].asTrimmedText(),
                        summary = episode["overview"].asTrimmedText(),
                    )
                }
            }
        // Tracks and trackCount are replaced only when at least one episode came back; otherwise
        // merging keeps whatever match already had.
        if (tracks.isNotEmpty()) {
            enriched = enriched.copy(
                trackCount = tracks.size,
                tracks = tracks,
            )
        }
        // mergeMetadata lets the fetched values win and keeps match's values where they came back
        // empty.
        return mergeMetadata(match, enriched)
    }

    // Fills in a title's details from OMDb and, for a series, the episodes of up to 30 seasons.
    private suspend fun fetchOmdbDetails(match: MediaMetadataResult, options: MediaMetadataOptions): MediaMetadataResult {
        // Without an OMDb key no request is made and match is returned unchanged.
        val apiKey = options.keyFor(MetadataSource.omdb) ?: return match
        // plot=full asks for the long plot text, which becomes the summary.
        val map = mapOf("apikey" to apiKey, "i" to match.sourceID, "plot" to "full")
        val response: JsonObject = requestJsonObject("https://www.omdbapi.com/", map)
        // An answer without imdbID or Title leaves match untouched.
        val parsed = parseOmdbMedia(response, match.kind) ?: return match
        // splitGenres is used as a general comma-list splitter, so director, writer, actor and
        // genre lists all lose their parenthesized notes and "N/A" entries.
        val directors = splitGenres(asTrimmedText(response["Director"]))
        val date = normalizeOmdbDate(asTrimmedText(response["Released"]))
        val ageRating = asTrimmedText(response["Rated"])
        // Runtime text such as "142 min" yields 142 because asInt reads the leading digits.
        val runtime = asInt(response["Runtime"])
        val genres = splitGenres(asTrimmedText(response["Genre"]))
        // Series often have no director, so their writers become the creators instead.
        val creators = if (directors.isEmpty() && match.kind == MediaKind2.series) {
            splitGenres(asTrimmedText(response["Writer"]))
        } else {
            directors
        }
        val actors = splitGenres(asTrimmedText(response["Actors"]))
        val cast = actors.map { CastMember(it) }
        val plot = asTrimmedText(response["Plot"])
        // asTrimmedText maps "N/A" to null, so an unrated title gets a null rating rather than a
        // parse error.
        val rating = asDouble(response["imdbRating"])
        var enriched = parsed.copy(
            creators = creators,
            date = date,
            genres = genres,
            publisher = asTrimmedText(response["Production"]),
            summary = plot,
            rating = rating,
            cast = cast,
            ageRating = ageRating,
            runtimeMinutes = runtime,
        )
        // totalSeasons comes as text; a missing or non-numeric value skips the episode fetch.
        val seasonCount = asInt(response["totalSeasons"])
        // Movies, and series without a season count, return after the single detail request.
        if (match.kind != MediaKind2.series || seasonCount == null) {
            return mergeMetadata(match, enriched)
        }
        val episodes = ArrayList<MediaMetadataTrack>()
        // Clamps the season count to 1..30: a count of 0 still fetches season 1, a count of 45
        // stops at season 30.
        val lastSeason = maxOf(1, minOf(seasonCount, 30))
        for (season in 1..lastSeason) {
            // A season whose request fails is skipped.
            val seasonResponse = try {
                requestJsonObject(
                    "https://www.omdbapi.com/",
                    mapOf("apikey" to apiKey, "i" to match.sourceID, "Season" to season.toString())
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // continue skips a failed season while keeping episodes already collected.
                continue
            }
            // Episodes keep their title, number and release date; other episode fields are not
            // read.
            for (episode in asObjectList(seasonResponse["Episodes"])) {
                // An untitled episode still becomes a track, with an empty title.
                val title = asTrimmedText(episode["Title"]) ?: ""
                episodes.add(
                    MediaMetadataTrack(
                        title = title,
                        number = asInt(episode["Episode"]),
                        season = season,
                        date = normalizeOmdbDate(asTrimmedText(episode["Released"]))
                    )
                )
            }
        }
        // Episode tracks only replace match's tracks when at least one season returned episodes.
        if (episodes.isNotEmpty()) {
            enriched = enriched.copy(
                trackCount = episodes.size,
                tracks = episodes,
            )
        }
        return mergeMetadata(match, enriched)
    }

    // Searches Wikidata for entities matching a query, keeps those of the wanted kinds, and reads
    // their labels.
    private suspend fun searchEntities(
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): List<MediaMetadataResult> {
        // Labels are requested in this language with English and "mul" as fallbacks.
        val language = options.language ?: "en"
        // A kind without classes gets an empty set, and then no entity can pass the class check
        // below.
        val classes = classesByType[query.kind].orEmpty()
        // Sorting keeps the filter text stable; each class becomes P31=<id>, joined by "|" into
        // one haswbstatement clause.
        val classFilter = classes.sorted().joinToString("|") { escapeSearchTerm(it) }
        val headers = mapOf("User-Agent" to "MediaApp/1.0 ( https://media-app.example )")
        // The first request is a full-text search limited to 15 hits in namespace 0.
        val searchData = requestJsonObject(
            url = "https://www.wikidata.org/w/api.php",
            params = mapOf(
                "action" to "query",
                "list" to "search",
                "srsearch" to "${query.trimmedTitle} haswbstatement:$classFilter",
                "srnamespace" to "0",
                "srlimit" to "15",
                "format" to "json",
            ),
            headers = headers,
        )
        // The hit titles are used directly as entity ids in the next request.
        val titles = searchData["query"].asJsonObject()?.get("search").asObjectList()
            .mapNotNull { it["title"].asTrimmedText() }
        // No hits means no second request and an empty result.
        if (titles.isEmpty()) return emptyList()
        // The second request fetches claims and labels for all hits at once.
        val entityData = requestJsonObject(
            url = "https://www.wikidata.org/w/api.php",
            params = mapOf(
                "action" to "wbgetentities",
                "ids" to titles.joinToString("|"),
                "props" to "claims|labels",
                "languages" to "$language|en|mul",
                "format" to "json",
            ),
            headers = headers,
        )
        val entities = entityData["entities"].asJsonObject() ?: JsonObject(emptyMap())
        // Keeps the search's ranking order; ids missing from the answer are dropped.
        val fullEntities = titles.mapNotNull { entities[it].asJsonObject() }
        // Keeps only entities whose P31 claims name one of the wanted classes, even though the
        // search filter already asked for that.
        val filteredEntities = fullEntities.filter { entity ->
            extractClaimIds(entity, "P31").any { it in classes }
        }
        if (filteredEntities.isEmpty()) return emptyList()

        // Collects the ids of related people, genres and companies to resolve their labels; a list
        // with a membership check keeps first-seen order without duplicates.
        val relatedEntityIds = mutableListOf<String>()
        for (entity in filteredEntities) {
            for (property in listOf("P57", "P170", "P175", "P161", "P136", "P272", "P449", "P264")) {
                // P161 keeps up to 8 ids per entity and every other property up to 3, matching the
                // limits parseWikidata later applies.
                val limit = if (property == "P161") 8 else 3
                extractClaimIds(entity, property).take(limit).forEach { id ->
                    if (id !in relatedEntityIds) relatedEntityIds.add(id)
                }
            }
        }
        val entityLabels = mutableMapOf<String, String>()
        // At most 200 ids are labeled, in chunks of 50: with 120 ids the chunks cover 0-49, 50-99
        // and 100-119. Ids past 200 get no label and mapTopValues drops them.
        for (chunkIndex in 0 until minOf(relatedEntityIds.size, 200) step 50) {
            val chunk = relatedEntityIds.subList(
                chunkIndex,
                minOf(chunkIndex + 50, relatedEntityIds.size),
            )
            val labelData = try {
                requestJsonObject(
                    url = "https://www.wikidata.org/w/api.php",
                    params = mapOf(
                        "action" to "wbgetentities",
                        "ids" to chunk.joinToString("|"),
                        "props" to "labels",
                        "languages" to "$language|en|mul",
                        "format" to "json",
                    ),
                    headers = headers,
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failed label chunk is skipped; its ids stay unlabeled and disappear from the
                // parsed results.
                continue
            }
            val labelEntities = labelData["entities"].asJsonObject() ?: JsonObject(emptyMap())
            // Each label uses pickLabel's language, English and "mul" fallback, the same as the
            // titles.
            labelEntities.forEach { (id, element) ->
                pickLabel(element.asJsonObject(), language)?.let { label ->
                    entityLabels[id] = label
                }
            }
        }
        // parseWikidata drops entities without an id or a usable label.
        return filteredEntities.mapNotNull { entity ->
            parseWikidata(entity, query.kind, language, entityLabels)
        }
    }

    // One class for the search's haswbstatement filter: the "instance of" (P31) statement naming it.
    private fun escapeSearchTerm(term: String): CharSequence = "P31=$term"

    // --- Bangumi search and episode lookups ---

    private suspend fun searchSubjects(query: MediaMetadataQuery, limit: String): List<MediaMetadataResult> {
        // Audiobooks map to no type codes, so they return empty before any request is made.
        val types = getTypeCodes(query.kind)
        if (types.isEmpty()) return emptyList()

        // The keyword and type filter go in a JSON body; only the limit travels in the query
        // string.
        val payload = buildJsonObject {
            put("keyword", JsonPrimitive(query.trimmedTitle))
            putJsonObject("filter") {
                putJsonArray("type") {
                    types.forEach { add(JsonPrimitive(it)) }
                }
            }
        }
        val body = payload.toString().toByteArray(Charsets.UTF_8)

        // buildRequest still adds Accept: application/json next to the explicit Content-Type.
        val request = buildRequest(
            "https://api.bgm.tv/v0/search/subjects",
            mapOf("limit" to limit),
            mapOf("User-Agent" to "ReaderApp/1.0 ( https://readerapp.example )", "Content-Type" to "application/json"),
            "POST",
            body,
        )
        val data = sendRequest(request)
        // Anything other than a JSON object root counts as an invalid response and becomes a
        // failure outcome in searchBySource.
        val jsonResponse = parseJson(data) as? JsonObject
            ?: throw InvalidResponseException()

        val subjects = asObjectList(jsonResponse["data"])
        val filtered = subjects.filter { subject ->
            // Only non-string primitives count as an nsfw flag
            val nsfw = (subject["nsfw"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
            // A subject counts as NSFW only if "nsfw" is a true boolean; a string "true" or a
            // missing field lets it through.
            if (nsfw) return@filter false
            when (query.kind) {
                // Series searches drop subjects whose platform marks them as a movie.
                MediaType.series -> !isMoviePlatform(subject)
                MediaType.movie -> {
                    val type = asInt(subject["type"])
                    // Movie searches keep only movie-platform subjects whose type is not 3, the
                    // code getTypeCodes uses for albums.
                    type != 3 && isMoviePlatform(subject)
                }
                else -> true
            }
        }
        // Subjects without an id, or without both Chinese and original names, are dropped.
        return filtered.mapNotNull { parseBangumi(it, query.kind) }
    }

    /**
     * Merges the full Bangumi subject record into element, then attaches its episode list as
     * tracks.
     */
    private suspend fun attachEpisodes(element: MediaMetadataResult): MediaMetadataResult {
        val headers = mapOf("User-Agent" to "ReaderApp/1.0 ( https://readerapp.example )")

        // Fetch the full subject record and merge it into the given result
        val fullSubject = try {
            // A failed subject fetch is tolerated: the result stays null and the merge is skipped.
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
                // The merged record is kept in updatedBase so the episode step builds on it.
                updatedBase = mergeMetadata(element, fullMetadata)
            }
        }

        // This request is not guarded, so when it fails enrich returns the original item,
        // discarding the subject merge as well.
        val data = requestJsonObject(
            "https://api.bgm.tv/v0/episodes",
            mapOf("subject_id" to element.sourceID, "type" to "0", "limit" to "200"),
            headers,
        )

        val episodes = asObjectList(data["data"])
        // Titles prefer the Chinese name, then the original name, then an empty string.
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

        // Only tracks are replaced; trackCount keeps what the subject record supplied.
        return if (tracks.isNotEmpty()) updatedBase.copy(tracks = tracks) else updatedBase
    }

    companion object {
        /**
         * Accepts an optional sign, digits with an optional fraction or a leading-dot fraction,
         * and an optional exponent, over the whole string: "8.4", ".5", "1e3", but not "8.4/10".
         */
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val copyrightPattern = RegexFactory.toRegex("^[℗©\\s\\d]+")
        /**
         * Matches a trailing parenthesized number, as in "Artist (2)", which cleanName strips.
         */
        private val duplicateSuffixPattern = RegexFactory.toRegex("\\s*\\(\\d+\\)$")
        /**
         * Whole-string positions made of an optional CD or DVD prefix, a disc number, "-" or "."
         * and a track number, such as "CD1-2" or "1.3".
         */
        private val discPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
        /**
         * Parses a day, an English month abbreviation and a year in any letter case; the US locale
         * fixes the month names, and one-digit days are accepted.
         */
        private val dateFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("d MMM uuuu")
            .toFormatter(Locale.US)
        private val yearPattern = RegexFactory.toRegex("\\s*\\([^)]*\\)")

        /**
         * Class ids for each query kind, used both in the search's haswbstatement filter and in
         * the P31 check on the fetched entities.
         */
        private val classesByType = mapOf(
            MediaType.movie to setOf("Q11424", "Q202866", "Q24869", "Q506240", "Q93204", "Q229390", "Q17123180", "Q20650540"),
            MediaType.series to setOf("Q5398426", "Q581714", "Q63952888", "Q1259759", "Q117467246", "Q526877", "Q15416"),
            MediaType.album to setOf("Q482994", "Q208569", "Q209939", "Q222910", "Q169930", "Q4176708", "Q24672043", "Q1259759"),
            MediaType.audiobook to setOf("Q106833"),
        )

        /**
         * Separators for infobox values given as one string: ideographic comma, ASCII comma,
         * full-width comma and slash.
         */
        private val idPattern = Regex("[、,，/]")
        /**
         * Built on first use and then shared by every parser created without an explicit client;
         * connects time out after 20 seconds, reads after 30.
         */
        private val clientLazy: Lazy<HttpTransport> = lazy {
            HttpTransport(
                OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
            )
        }

        /**
         * Reading this property forces the lazy value, which happens only when a parser uses the
         * default client.
         */
        private val defaultClient: HttpTransport
            get() = clientLazy.value

        /**
         * Widens bare language codes to region tags for TMDB; any other string, and null, is
         * returned as given.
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

        /**
         * Orders results by query.scoreAgainst, highest first; items with equal scores keep their
         * incoming order because the original index breaks the tie.
         */
        fun sortSubjects(list: List<MediaMetadataResult>, query: MediaMetadataQuery): List<MediaMetadataResult> {
            return list.withIndex()
                .map { (i, item) -> Triple(i, item, query.scoreAgainst(item)) }
                .sortedWith(::compareRanked)
                .map { it.second }
        }

        /**
         * A plain function and an extension with the same receiver type compile to the same JVM
         * signature, so the plain twin needs its own JvmName.
         */
        @JvmName("asJsonObjectOf")
        fun asJsonObject(element: JsonElement?): JsonObject? = element as? JsonObject

        fun JsonElement?.asJsonObject(): JsonObject? = this as? JsonObject

        /**
         * Backslashes are escaped first so the backslashes added for quotes are not doubled again:
         * a"b\ becomes a\"b\\.
         */
        fun escapeJsonString(s: String): String =
            s.replace("\\", "\\\\").replace("\"", "\\\"")
        /**
         * All or nothing: a missing value, a non-array or an array with any non-object element
         * gives an empty list.
         */
        fun JsonElement?.asObjectList(): List<JsonObject> {
            val array = this as? JsonArray ?: return emptyList()
            if (array.any { it !is JsonObject }) return emptyList()
            return array.map { it as JsonObject }
        }

        /**
         * Returns null rather than an empty list when the value is not an array of strings, so
         * callers can tell missing from empty; an empty array gives an empty list.
         */
        fun JsonElement?.asStringList(): List<String>? {
            val array = this as? JsonArray ?: return null
            // A number or null inside the array rejects the whole list.
            if (array.any { it !is JsonPrimitive || it is JsonNull || !it.isString }) return null
            return array.map { (it as JsonPrimitive).content }
        }

        /**
         * Strings are excluded on purpose, so asInt and asDouble send them through the stricter
         * text parsing below.
         */
        private fun JsonElement?.asPrimitive(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }

        // Whole numbers below 1e15 are written without a fractional part
        private fun JsonPrimitive.toInvariantString(): String? {
            // JSON booleans become "1" or "0", so asTrimmedText(true) is "1".
            booleanOrNull?.let { return if (it) "1" else "0" }
            content.toLongOrNull()?.let { return it.toString() }
            val double = content.toDoubleOrNull() ?: return null
            // 3.0 becomes "3" and 2.5 stays "2.5"; at 1e15 and above the double's own text is
            // kept, so 1e20 becomes "1.0E20".
            return if (double == floor(double) && abs(double) < 1e15) double.toLong().toString() else double.toString()
        }

        /**
         * The base reader for every field: strings are trimmed, numbers and booleans become text,
         * and null, blank and "N/A" all become null. A numeric id 302127 reads as "302127".
         */
        fun JsonElement?.asTrimmedText(): String? {
            val primitive = this as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            // A non-string primitive that is neither boolean nor number gives null.
            val raw = if (primitive.isString) primitive.content else primitive.toInvariantString() ?: return null
            val trimmed = raw.trim { it.isWhitespace() }
            // Only an exact "N/A" after trimming is dropped; "n/a" or "N/A." pass through.
            return trimmed.ifEmpty { null }.takeUnless { it == "N/A" }
        }

        // Unicode decimal digits, letter numbers and other numeric characters
        private fun Char.isNumeric(): Boolean {
            val type = Character.getType(this)
            return type == Character.DECIMAL_DIGIT_NUMBER.toInt() || type == Character.LETTER_NUMBER.toInt() || type == Character.OTHER_NUMBER.toInt()
        }

        /**
         * Numbers parse directly, booleans give 1 or 0, and text yields its leading digits, so
         * "142 min" gives 142 while "-5" and "min 142" give null.
         */
        fun JsonElement?.asInt(): Int? {
            asPrimitive()?.let { primitive ->
                primitive.booleanOrNull?.let { return if (it) 1 else 0 }
                // Integers beyond Int range keep only the low 32 bits through Long.toInt.
                primitive.content.toLongOrNull()?.let { return it.toInt() }
                // Decimals truncate toward zero, so 7.9 gives 7.
                return primitive.content.toDoubleOrNull()?.toInt()
            }
            val text = asTrimmedText() ?: return null
            // Leading characters are taken while they are any Unicode numeric character; the next
            // check then rejects the text unless all of them are ASCII digits.
            val digits = text.takeWhile { it.isNumeric() }
            // toIntOrNull returns null when the digit run is too long for an Int.
            return if (digits.all { it in '0'..'9' } && digits.isNotEmpty()) digits.toIntOrNull() else null
        }

        /**
         * Numbers parse directly and booleans give 1.0 or 0.0, while text must match numberPattern
         * whole, so "8.4" parses but "8.4 stars" gives null.
         */
        fun JsonElement?.asDouble(): Double? {
            asPrimitive()?.let { primitive ->
                primitive.booleanOrNull?.let { return if (it) 1.0 else 0.0 }
                return primitive.content.toDoubleOrNull()
            }
            val text = asTrimmedText() ?: return null
            return if (text.matches(numberPattern)) text.toDoubleOrNull() else null
        }

        /**
         * Only real JSON booleans count; a string "true" gives null.
         */
        private fun JsonElement?.asBoolean(): Boolean? = asPrimitive()?.booleanOrNull

        /**
         * Reads a year from the first four characters; it needs at least four code points, only
         * digits or signs in those four, and a value in 1800..2200. "1999" gives 1999, "99" and
         * "1750" give null.
         */
        fun String?.parseYear(): Int? {
            val value = this ?: return null
            if (value.codePointCount(0, value.length) < 4) return null
            val prefix = value.take(4)
            val year = prefix.toIntOrNull() ?: return null
            return if (prefix.all { it in '0'..'9' || it == '+' || it == '-' } && year in 1800..2200) year else null
        }

        fun String?.normalizeDate(): String? {
            // A value without a readable year gives no date at all.
            if (this == null || parseYear() == null) return null
            val prefix = take(10)
            // Keeps up to ten characters when they are all digits or dashes, so a yyyy-MM-dd value
            // or a shorter yyyy-MM value passes whole, and a timestamp keeps its date part.
            if (prefix.all { it.isNumeric() || it == '-' }) return prefix
            // Anything else falls back to the four year characters: "1999 (Japan)" becomes "1999".
            return take(4)
        }

        /**
         * Reads one text field, "name" by default, from each object of an array; entries without
         * it are skipped and a mixed array gives an empty list.
         */
        fun JsonElement?.collectFieldValues(fieldName: String = "name"): List<String> =
            asObjectList().mapNotNull { it[fieldName].asTrimmedText() }

        /**
         * Passes the text through HtmlHelper.htmlToText and trims it; null, empty or blank output
         * gives null.
         */
        fun String?.trimToNull(): String? {
            if (isNullOrEmpty()) return null
            val stripped = HtmlHelper.htmlToText(this).trim()
            return stripped.ifEmpty { null }
        }

        /**
         * The raw text must parse as a URI before HtmlHelper.decodeEntities runs, so validation
         * happens on the undecoded form.
         */
        fun JsonElement?.asUrl(): String? {
            val raw = asTrimmedText() ?: return null
            val valid = runCatching { URI(raw) }.isSuccess
            return if (valid) HtmlHelper.decodeEntities(raw) else null
        }

        // The same readings called as plain functions, as in asTrimmedText(json["title"]).
        @JvmName("trimmedTextOf")
        fun asTrimmedText(element: JsonElement?): String? = element.asTrimmedText()

        /**
         * Each plain twin calls its extension; JvmName keeps the two JVM signatures apart.
         */
        @JvmName("objectListOf")
        fun asObjectList(element: JsonElement?): List<JsonObject> = element.asObjectList()

        @JvmName("stringListOf")
        fun asStringList(element: JsonElement?): List<String>? = element.asStringList()

        @JvmName("intOf")
        fun asInt(element: JsonElement?): Int? = element.asInt()

        @JvmName("doubleOf")
        fun asDouble(element: JsonElement?): Double? = element.asDouble()

        @JvmName("urlOf")
        fun asUrl(element: JsonElement?): String? = element.asUrl()

        @JvmName("fieldValuesOf")
        fun collectFieldValues(element: JsonElement?, fieldName: String = "name"): List<String> =
            element.collectFieldValues(fieldName)

        @JvmName("yearOf")
        fun parseYear(text: String?): Int? = text.parseYear()

        @JvmName("dateOf")
        fun normalizeDate(text: String?): String? = text.normalizeDate()

        @JvmName("textOrNullOf")
        fun trimToNull(text: String?): String? = text.trimToNull()

        /**
         * Builds a result from a MusicBrainz release, as found both in search answers and in the
         * detailed release record; a release without id or title gives null.
         */
        fun parseRelease(release: JsonObject, mediaType: MediaKind2): MediaMetadataResult? {
            val id = release["id"].asTrimmedText() ?: return null
            val title = release["title"].asTrimmedText() ?: return null
            var date = release["date"].asTrimmedText()
            // Releases without their own date fall back to the release group's first release date.
            if (date == null) date = release["release-group"].asJsonObject()?.get("first-release-date")?.asTrimmedText()

            val genres = release["genres"].collectFieldValues()
            val media = release["media"].asObjectList()
            // Tracks from all media are flattened in order; each keeps its medium's position as
            // the disc number.
            val tracks = media.flatMap { medium ->
                val discNumber = medium["position"].asInt()
                medium["tracks"].asObjectList().map { raw ->
                    val lengthMs = raw["length"].asDouble()
                    MediaMetadataTrack(
                        title = raw["title"].asTrimmedText().orEmpty(),
                        disc = discNumber,
                        number = raw["position"].asInt(),
                        duration = lengthMs?.let { it / 1000 },
                        artists = raw["artist-credit"].collectFieldValues(),
                    )
                }
            }

            val artists = release["artist-credit"].collectFieldValues()
            val year = date.parseYear()
            val normalizedDate = date.normalizeDate()
            // The publisher is the first label-info entry that has a label name.
            val label = release["label-info"].asObjectList().firstNotNullOfOrNull { it["label"].asJsonObject()?.get("name").asTrimmedText() }
            // Release-group genres are only used when the release itself lists none, so the two
            // lists never mix.
            val groupGenres = when {
                genres.isNotEmpty() -> emptyList()
                else -> release["release-group"].asJsonObject()?.get("genres").collectFieldValues()
            }
            val allGenres = genres + groupGenres
            // Only an explicit false skips the cover; a missing cover-art-archive block still
            // produces a Cover Art Archive URL.
            val coverFront = release["cover-art-archive"].asJsonObject()?.get("front").asBoolean()
            val coverURL = if (coverFront != false) "https://coverartarchive.org/release/$id/front-500" else null
            val identifiers = mapOf("musicbrainz" to id)
            val reviewURL = "https://musicbrainz.org/release/$id"
            // Prefers the release's own track-count, else sums the media counts (media without a
            // count add nothing): media of 10 and 12 tracks give 22. No media gives null.
            val trackCount = release["track-count"].asInt()
                ?: if (media.isEmpty()) null else media.mapNotNull { it["track-count"].asInt() }.sum()

            return MediaMetadataResult(
                source = MetadataSource.musicBrainz,
                sourceID = id,
                kind = mediaType,
                title = title,
                creators = artists,
                publisher = label,
                year = year,
                date = normalizedDate,
                coverURL = coverURL,
                identifiers = identifiers,
                genres = allGenres,
                link = reviewURL,
                trackCount = trackCount,
                tracks = tracks.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * Builds a result from an iTunes collection entry; collectionId and collectionName are
         * required.
         */
        fun parseAppleAlbum(json: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            val sourceId = asTrimmedText(json["collectionId"]) ?: return null
        val title = asTrimmedText(json["collectionName"]) ?: return null
        val dateStr = asTrimmedText(json["releaseDate"])

        val artists = listOfNotNull(asTrimmedText(json["artistName"]))

        val year = parseYear(dateStr)
        val date = normalizeDate(dateStr)

        val genres = listOfNotNull(asTrimmedText(json["primaryGenreName"]))

        val copyright = asTrimmedText(json["copyright"])?.let {
            val cleaned = it.replace(copyrightPattern, "").trim()
            if (cleaned.isEmpty()) null else cleaned
        }
        val about = trimToNull(asTrimmedText(json["description"]))

        // Swaps the 100x100bb size token for 1000x1000bb to get a larger image; the URL is kept
        // only if it still parses as a URI.
        val coverUrl = asTrimmedText(json["artworkUrl100"])?.let { urlStr ->
            urlStr.replace("100x100bb", "1000x1000bb")
                .takeIf { runCatching { URI(it) }.isSuccess }
        }

        val trackCount = asInt(json["trackCount"])

        return MediaMetadataResult(
            source = MetadataSource.apple,
            sourceID = sourceId,
            kind = kind,
            title = title,
            creators = artists,
            year = year,
            date = date,
            genres = genres,
            publisher = copyright,
            summary = about,
            coverURL = coverUrl,
            identifiers = mapOf("apple" to sourceId),
            trackCount = trackCount,
            link = asUrl(json["collectionViewUrl"]),
        )
    }

        /**
         * Turns one iTunes song entry into a track; a nameless song gets an empty title.
         */
        fun parseAppleTrack(json: JsonObject): MediaMetadataTrack {
            val title = asTrimmedText(json["trackName"]) ?: ""

        val artists = listOfNotNull(asTrimmedText(json["artistName"]))

        val discNumber = asInt(json["discNumber"])
        val trackNumber = asInt(json["trackNumber"])
        // trackTimeMillis is milliseconds, so 245000 becomes 245.0 seconds.
        val durationSeconds = asDouble(json["trackTimeMillis"])?.let { it / 1000.0 }

        return MediaMetadataTrack(
            title = title,
            artists = artists,
            disc = discNumber,
            number = trackNumber,
            duration = durationSeconds,
        )
    }

        /**
         * Builds an album from a Deezer album object, as found in search answers and in the full
         * album record; id and title are required, and the kind is album for every Deezer result.
         */
        fun parseDeezerAlbum(json: JsonObject): MediaMetadataResult? {
            val sourceId = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null
        val dateStr = asTrimmedText(json["release_date"])

        // Tracks
        val tracksJson = asObjectList(
            asJsonObject(json["tracks"])?.get("data")
        )
        // Tracks come from tracks.data; a track without track_position is numbered by its place in
        // the list, starting at 1.
        val tracks = tracksJson.mapIndexed { index, trackJson ->
            val trackTitle = asTrimmedText(trackJson["title"]) ?: ""
            val artists = listOfNotNull(asTrimmedText(asJsonObject(trackJson["artist"])?.get("name")))
            // Deezer durations are stored as read, without the millisecond division used for
            // MusicBrainz and iTunes.
            MediaMetadataTrack(
                title = trackTitle,
                artists = artists,
                disc = asInt(trackJson["disk_number"]),
                number = asInt(trackJson["track_position"]) ?: (index + 1),
                duration = asDouble(trackJson["duration"]),
            )
        }

        val artists = listOfNotNull(asTrimmedText(asJsonObject(json["artist"])?.get("name")))

        val year = parseYear(dateStr)
        val date = normalizeDate(dateStr)

        val label = asTrimmedText(json["label"])
        val genreNames = collectFieldValues(asJsonObject(json["genres"])?.get("data"))
        val genres: List<String> = genreNames

        // Prefers cover_xl and falls back to cover_big.
        val coverUrl = asUrl(json["cover_xl"]) ?: asUrl(json["cover_big"])

        return MediaMetadataResult(
            source = MetadataSource.deezer,
            sourceID = sourceId,
            kind = MediaKind2.album,
            title = title,
            creators = artists,
            year = year,
            date = date,
            genres = genres,
            publisher = label,
            coverURL = coverUrl,
            identifiers = mapOf("deezer" to sourceId),
            trackCount = asInt(json["nb_tracks"]),
            tracks = tracks.takeIf { it.isNotEmpty() },
            link = asUrl(json["link"]),
        )
    }

        // ===== Discogs =====

        fun cleanName(s: String): String {
            // Strips one trailing parenthesized number: "Artist (2)" becomes "Artist".
            return s.replace(duplicateSuffixPattern, "")
        }

        /**
         * Builds an album from a Discogs search hit; id and title are required.
         */
        fun parseDiscogsSearchResult(json: JsonObject): MediaMetadataResult? {
            val id = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null

        // Search titles come as "Artist - Title"
        val parts = title.split(" - ")
        var artist = ""
        var cleanTitle = title
        if (parts.size > 1) {
            artist = parts[0]
            // Only the first " - " separates the artist, so "A - B - C" gives artist "A" and title
            // "B - C"; a title without the separator keeps the whole text and no creator.
            cleanTitle = parts.drop(1).joinToString(" - ")
        }

        val year = asInt(json["year"])
        // Labels must be a string array; anything else gives no publisher.
        val labels = asStringList(json["label"])
        val label = labels?.firstOrNull()
        // Genres and styles are appended into one list, genres first.
        val genres = (asStringList(json["genre"]) ?: emptyList()) +
                (asStringList(json["style"]) ?: emptyList())

        val coverUrl = asUrl(json["cover_image"])

        // Relative paths get the Discogs site prefix; the result must parse as a URI to be kept.
        val uri = asTrimmedText(json["uri"])?.let { u ->
            if (u.startsWith("http")) u else "https://www.discogs.com$u"
        }?.takeIf { runCatching { URI(it) }.isSuccess }

        return MediaMetadataResult(
            source = MetadataSource.discogs,
            sourceID = id,
            kind = MediaKind2.album,
            title = cleanTitle,
            creators = if (parts.size > 1) listOf(cleanName(artist)) else emptyList(),
            year = year,
            genres = genres,
            publisher = label,
            coverURL = coverUrl,
            identifiers = mapOf("discogs" to id),
            link = uri,
        )
    }

        /**
         * Builds an album from a full Discogs release, including a tracklist with disc and track
         * numbers and durations in seconds; id and title are required.
         */
        fun parseDiscogsRelease(json: JsonObject): MediaMetadataResult? {
            val id = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null

        val dateStr = asTrimmedText(json["released"])
        val images = asObjectList(json["images"])

        // Tracks
        var tracks: MutableList<MediaMetadataTrack> = mutableListOf()
        var trackCounter = 0

        for (trackJson in asObjectList(json["tracklist"])) {
            // Entries without type_ count as tracks; other types are skipped and do not advance
            // trackCounter.
            val type = asTrimmedText(trackJson["type_"]) ?: "track"
            if (type != "track") continue

            trackCounter++
            val positionStr = asTrimmedText(trackJson["position"]) ?: ""
            var discNum: Int? = null
            // The running counter is the fallback number when the position cannot be read.
            var trackNum = trackCounter

            // Positions like "CD1-2" or "1.3" carry both disc and track number
            val posMatch = discPattern.find(positionStr)
            if (posMatch != null) {
                // Splitting the match on non-digits leaves exactly the disc and track numbers:
                // "CD1-2" gives [1, 2], so disc 1, track 2.
                val values = posMatch.value
                    .split(Regex("[^0-9]+"))
                    .mapNotNull { it.takeIf { s -> s.isNotEmpty() }?.toIntOrNull() }
                if (values.size == 2) {
                    discNum = values[0]
                    trackNum = values[1]
                }
            } else if (positionStr.isNotEmpty()) {
                // Plain numeric positions such as "7" set the track number; positions like "A1"
                // are not numeric and keep the counter value.
                val numericStr = positionStr.all { it in '0'..'9' || it == '+' || it == '-' }
                val plain = if (numericStr) positionStr.toIntOrNull() else null
                if (plain != null) {
                    trackNum = plain
                }
            }

            // Durations are "h:mm:ss" or "m:ss"; fold the parts into seconds
            val duration = asTrimmedText(trackJson["duration"])
            var durationSeconds: Double? = null
            if (duration != null) {
                // Non-numeric parts are dropped rather than failing the duration, so "4:xx" reads
                // as 4 seconds.
                val parts = duration.split(":").mapNotNull { part ->
                    val clean = part.takeIf { s -> s.isNotEmpty() }
                    if (clean != null && numberPattern.matches(clean)) clean.toDoubleOrNull() else null
                }
                durationSeconds = if (parts.isEmpty()) null else {
                    var result = 0.0
                    for (part in parts) {
                        // Folds parts in base 60: "1:02:03" gives (1*60+2)*60+3 = 3723 seconds,
                        // "4:05" gives 245.
                        result = result * 60.0 + part
                    }
                    result
                }
            }

            // Artist names lose their trailing duplicate-number suffix.
            val artistNames = collectFieldValues(trackJson["artists"]).map { cleanName(it) }
            val trackTitle = asTrimmedText(trackJson["title"]) ?: ""

            tracks.add(MediaMetadataTrack(
                title = trackTitle,
                artists = artistNames,
                disc = discNum,
                number = trackNum,
                duration = durationSeconds,
            ))
        }

        val artistNames = collectFieldValues(json["artists"]).map { cleanName(it) }
        var year = asInt(json["year"])
        // The numeric year field wins; the released text is only used when year is missing.
        if (year == null) year = parseYear(dateStr)

        val date = normalizeDate(dateStr)

        val labels = asObjectList(json["labels"]).mapNotNull { asTrimmedText(it["name"]) }
        // Only the first label is kept, cleaned like artist names.
        val label = labels.firstOrNull()?.let { cleanName(it) }
        val genres = (asStringList(json["genres"]) ?: emptyList()) +
                (asStringList(json["styles"]) ?: emptyList())

        val about = asTrimmedText(json["notes"])
        // Prefers the image typed "primary" and falls back to the first image.
        val coverImage = images.firstOrNull { asTrimmedText(it["type"]) == "primary" } ?: images.firstOrNull()
        val coverUrl = asUrl(coverImage?.get("uri"))

        // trackCount counts the parsed track entries only, not the skipped headings.
        return MediaMetadataResult(
            source = MetadataSource.discogs,
            sourceID = id,
            kind = MediaKind2.album,
            title = title,
            creators = artistNames,
            year = year,
            date = date,
            genres = genres,
            publisher = label,
            summary = about,
            coverURL = coverUrl,
            identifiers = mapOf("discogs" to id),
            trackCount = if (tracks.isNotEmpty()) tracks.size else null,
            tracks = tracks.takeIf { it.isNotEmpty() },
            link = asUrl(json["uri"]),
        )
    }
        /**
         * Matches a parenthesized note with its leading whitespace; splitGenres removes these, so
         * "Writer A (novel)" becomes "Writer A".
         */
        private val annotationPattern = Regex("""\s*\([^)]*\)""")

        /**
         * Builds a series from a TVMaze show; id and name are required, and the embedded episodes
         * and cast are read when the show was fetched with them.
         */
        fun parseTvMazeShow(show: JsonObject): MediaMetadataResult? {
            val id = asTrimmedText(show["id"]) ?: return null
            val name = asTrimmedText(show["name"]) ?: return null
            val premiered = asTrimmedText(show["premiered"])
            // Starts with the TVMaze id and adds IMDb and TVDB ids when externals has them.
            val identifiers = mutableMapOf("tvmaze" to id)
            asJsonObject(show["externals"])?.let { externals ->
                asTrimmedText(externals["imdb"])?.let { identifiers["imdb"] = it }
                asTrimmedText(externals["thetvdb"])?.let { identifiers["tvdb"] = it }
            }
            val embedded = asJsonObject(show["_embedded"])
            // Episodes become tracks with season and number; summaries go through trimToNull.
            val episodes = asObjectList(embedded?.get("episodes")).map { episode ->
                MediaMetadataTrack(
                    title = asTrimmedText(episode["name"]) ?: "",
                    number = asInt(episode["number"]),
                    season = asInt(episode["season"]),
                    // TV Maze reports runtimes in minutes
                    duration = asDouble(episode["runtime"])?.let { it * 60 },
                    date = asTrimmedText(episode["airdate"]),
                    summary = trimToNull(asTrimmedText(episode["summary"])),
                )
            }
            val image = asJsonObject(show["image"])
            // The network name is preferred and the web channel is the fallback publisher; a show
            // without episodes gets null tracks and trackCount.
            return MediaMetadataResult(
                MetadataSource.tvMaze, id, MediaKind2.series, name,
                year = parseYear(premiered),
                date = normalizeDate(premiered),
                genres = asStringList(show["genres"]) ?: emptyList(),
                publisher = asTrimmedText(asJsonObject(show["network"])?.get("name"))
                    ?: asTrimmedText(asJsonObject(show["webChannel"])?.get("name")),
                summary = trimToNull(asTrimmedText(show["summary"])),
                coverURL = asUrl(image?.get("original")) ?: asUrl(asJsonObject(show["image"])?.get("medium")),
                identifiers = identifiers,
                rating = asDouble(asJsonObject(show["rating"])?.get("average")),
                runtimeMinutes = asInt(show["averageRuntime"]) ?: asInt(show["runtime"]),
                link = asUrl(show["url"]),
                tracks = episodes.ifEmpty { null },
                trackCount = if (episodes.isEmpty()) null else episodes.size,
                cast = asObjectList(embedded?.get("cast")).mapNotNull { entry ->
                    asTrimmedText(asJsonObject(entry["person"])?.get("name"))?.let { person ->
                        CastMember(person, asTrimmedText(asJsonObject(entry["character"])?.get("name")))
                    }
                },
            )
        }

        /**
         * Appends the relative image path to TMDB's w780 image base; a missing path or an
         * unparsable result gives null.
         */
        fun tmdbImageUrl(element: JsonElement?): String? =
            asTrimmedText(element)
                ?.let { "https://image.tmdb.org/t/p/w780$it" }
                ?.takeIf { runCatching { URI(it) }.isSuccess }

        /**
         * Reads movie and TV records alike by switching field names on the kind; id and title are
         * required.
         */
        fun parseTmdbMedia(item: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            val isMovie = kind == MediaKind2.movie
            val id = asTrimmedText(item["id"]) ?: return null
            val title = asTrimmedText(item[if (isMovie) "title" else "name"]) ?: return null
            val date = asTrimmedText(item[if (isMovie) "release_date" else "first_air_date"])
            // An original title equal to the title is dropped, so it only appears when it differs.
            val originalTitle = asTrimmedText(item[if (isMovie) "original_title" else "original_name"])
            return MediaMetadataResult(
                MetadataSource.tmdb, id, kind, title,
                originalTitle = if (originalTitle == title) null else originalTitle,
                year = parseYear(date),
                date = normalizeDate(date),
                summary = asTrimmedText(item["overview"]),
                coverURL = tmdbImageUrl(item["poster_path"]),
                // TMDB reports 0 for titles without votes
                rating = asDouble(item["vote_average"])?.takeIf { it > 0.0 },
                identifiers = mapOf("tmdb" to id),
                link = "https://www.themoviedb.org/${if (isMovie) "movie" else "tv"}/$id",
            )
        }

        /**
         * Builds a result from an OMDb search or detail record; imdbID and Title are required, and
         * the IMDb id becomes both the sourceID and the identifier.
         */
        fun parseOmdbMedia(item: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            val id = asTrimmedText(item["imdbID"]) ?: return null
            val title = asTrimmedText(item["Title"]) ?: return null
            // parseYear takes the first four characters, so a series year range such as
            // "2008–2013" gives 2008.
            return MediaMetadataResult(
                MetadataSource.omdb, id, kind, title,
                year = parseYear(asTrimmedText(item["Year"])),
                coverURL = asUrl(item["Poster"]),
                identifiers = mapOf("imdb" to id),
                link = "https://www.imdb.com/title/$id/",
            )
        }

        /** Returns an ISO date, passing through values that already look like yyyy-MM-dd. */
        fun normalizeOmdbDate(s: String?): String? {
            // Null stays null; the value has already been through asTrimmedText, so "N/A" never
            // arrives.
            if (s == null) return null
            // Ten characters with a readable year and a dash at index 4 are taken as already being
            // yyyy-MM-dd.
            if (s.length == 10 && parseYear(s) != null && s[4] == '-') return s
            // Other text is parsed with dateFormatter (day, English month abbreviation, year) and
            // written as ISO; anything unparsable gives null.
            return runCatching { LocalDate.parse(s, dateFormatter).toString() }.getOrNull()
        }

        /** Splits a comma-separated list, dropping annotations, blanks and "N/A". */
        fun splitGenres(s: String?): List<String> =
            (s ?: "").split(",")
                .map { annotationPattern.replace(it, "").trim() }
                .filter { it.isNotEmpty() && it != "N/A" }

        /**
         * Reads each claim's mainsnak datavalue and returns the entity ids of item-valued claims
         * in claim order; claims without an id are skipped.
         */
        fun extractClaimIds(entity: JsonObject, property: String): List<String> =
            asObjectList(asJsonObject(entity["claims"])?.get(property)).mapNotNull { claim ->
                val dataValue = asJsonObject(asJsonObject(claim["mainsnak"])?.get("datavalue"))
                asTrimmedText(asJsonObject(dataValue?.get("value"))?.get("id"))
            }

        /**
         * Returns the raw datavalue of each claim, which can be a string or an object such as a
         * time or quantity.
         */
        fun extractClaimValues(entity: JsonObject, property: String): List<JsonElement> =
            asObjectList(asJsonObject(entity["claims"])?.get(property)).mapNotNull { claim ->
                asJsonObject(asJsonObject(claim["mainsnak"])?.get("datavalue"))?.get("value")
            }

        /** Looks up a label in the given language, falling back to English and "mul". */
        fun pickLabel(entity: JsonObject?, language: String): String? {
            // A missing entity or missing labels give null.
            val labels = asJsonObject(entity?.get("labels"))
            return listOf(language, "en", "mul").firstNotNullOfOrNull { code ->
                asTrimmedText(asJsonObject(labels?.get(code))?.get("value"))
            }
        }

        /** Percent-encodes every UTF-8 byte outside the unreserved and sub-delimiter characters. */
        private fun percentEncode(s: String): String {
            val builder = StringBuilder()
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                // Bytes are signed in Kotlin, so masking turns -61 into 195 before the range
                // check.
                val value = byte.toInt() and 0xff
                val c = value.toChar()
                if (value < 128 && (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || "!\$&'()*+,-./:;=@_~".contains(c))) {
                    builder.append(c)
                } else {
                    // A literal percent sign followed by two uppercase hex digits: 195 becomes
                    // "%C3".
                    builder.append("%%%02X".format(value))
                }
            }
            return builder.toString()
        }

        /**
         * Builds a result from a full Wikidata entity, using runtimeEnum to turn related entity
         * ids into labels; entities without an id or usable label give null.
         */
        fun parseWikidata(
            obj: JsonObject,
            mediaType: MediaType,
            lang: String,
            runtimeEnum: Map<String, String>,
        ): MediaMetadataResult? {
            val id = asTrimmedText(obj["id"]) ?: return null
            val title = pickLabel(obj, lang) ?: return null
            // Publication and start times are combined, stripped of the leading "+", sorted as
            // text and the smallest is taken, which is the earliest for four-digit years.
            val releaseDate = (extractClaimValues(obj, "P577") + extractClaimValues(obj, "P580"))
                .mapNotNull { asTrimmedText(asJsonObject(it)?.get("time")) }
                .map { it.trimStart('+') }
                .sorted()
                .firstOrNull()

            // Creators and studio come from different properties per kind; a property whose ids
            // have no label contributes nothing.
            val creators: List<String>
            val studio: String?
            when (mediaType) {
                MediaType.movie -> {
                    creators = mapTopValues(obj, runtimeEnum, "P57", 3)
                    studio = mapTopValues(obj, runtimeEnum, "P272", 1).firstOrNull()
                }
                MediaType.series -> {
                    // Series prefer one property for creators and fall back to the one movies use.
                    creators = mapTopValues(obj, runtimeEnum, "P170", 3)
                        .ifEmpty { mapTopValues(obj, runtimeEnum, "P57", 3) }
                    studio = mapTopValues(obj, runtimeEnum, "P449", 1).firstOrNull()
                        ?: mapTopValues(obj, runtimeEnum, "P272", 1).firstOrNull()
                }
                MediaType.album, MediaType.audiobook -> {
                    creators = mapTopValues(obj, runtimeEnum, "P175", 3)
                    studio = mapTopValues(obj, runtimeEnum, "P264", 1).firstOrNull()
                }
            }

            // The first titled statement's text is kept, and dropped later if it equals the label.
            val originalTitle = extractClaimValues(obj, "P1476")
                .mapNotNull { asTrimmedText(asJsonObject(it)?.get("text")) }
                .firstOrNull()

            val runtimeDurationClaim = extractClaimValues(obj, "P2047")
                .mapNotNull { asJsonObject(it) }
                .firstOrNull()
            // Reads the quantity amount without its "+" sign; amounts that fail numberPattern give
            // no runtime.
            val runtimeMinutes = runtimeDurationClaim?.let { claim ->
                val value = asTrimmedText(claim["amount"])
                    ?.replace("+", "")
                    ?.takeIf { numberPattern.matches(it) }
                    ?.toDoubleOrNull()
                if (value == null) {
                    null
                } else {
                    // Amounts in the Q11574 unit are divided by 60 to get minutes
                    val unit = asTrimmedText(claim["unit"]).orEmpty()
                    // Other amounts are taken as minutes and truncated: "+5400" in the Q11574 unit
                    // gives 90, a bare "+95.5" gives 95.
                    if (unit.endsWith("Q11574")) (value / 60.0).toInt() else value.toInt()
                }
            }

            // Wikidata properties holding the item's identifiers on other services
            val externalIds = mutableMapOf("wikidata" to id)
            // Each property maps to an identifier key; the first property to yield a value for a
            // key wins, so of the two TMDB properties the earlier one in the list takes
            // precedence.
            listOf(
                "P345" to "imdb",
                "P4947" to "tmdb",
                "P4983" to "tmdb",
                "P436" to "musicbrainz",
                "P1954" to "discogs",
                "P8600" to "tvmaze",
                "P4529" to "douban",
                "P5732" to "bangumi",
            ).forEach { (property, source) ->
                if (externalIds[source] == null) {
                    // Only the first claim of a property that reads as text is used.
                    extractClaimValues(obj, property).firstNotNullOfOrNull { asTrimmedText(it) }?.let {
                        externalIds[source] = it
                    }
                }
            }

            // The first property's image token is preferred over the second.
            val coverToken = (extractClaimValues(obj, "P3383") + extractClaimValues(obj, "P18"))
                .firstNotNullOfOrNull { asTrimmedText(it) }
            // Spaces become underscores before percent-encoding, and the file is requested at
            // width 600 from the Commons file path.
            val coverUrl = coverToken?.let {
                "https://commons.wikimedia.org/wiki/Special:FilePath/" + percentEncode(it.replace(" ", "_")) + "?width=600"
            }

            // The date is cut to the four year characters, so only the year survives here.
            return MediaMetadataResult(
                source = MetadataSource.wikidata,
                sourceID = id,
                kind = mediaType,
                title = title,
                originalTitle = originalTitle.takeIf { it != title },
                creators = creators,
                year = parseYear(releaseDate),
                date = releaseDate?.take(4),
                genres = mapTopValues(obj, runtimeEnum, "P136", 3),
                publisher = studio,
                coverURL = coverUrl,
                identifiers = externalIds,
                cast = mapTopValues(obj, runtimeEnum, "P161", 8).map { CastMember(name = it) },
                runtimeMinutes = runtimeMinutes,
                trackCount = extractClaimValues(obj, "P1113").firstNotNullOfOrNull { asInt(asTrimmedText(asJsonObject(it)?.get("amount"))?.replace("+", "")?.let(::JsonPrimitive)) },
                link = "https://www.wikidata.org/wiki/$id",
            )
        }

        /**
         * Bangumi subject type codes per kind; an empty list means the kind is not searched on
         * Bangumi.
         */
        fun getTypeCodes(type: MediaType): List<Int> = when (type) {
            MediaType.movie, MediaType.series -> listOf(2, 6)
            MediaType.album -> listOf(3)
            MediaType.audiobook -> emptyList()
        }

        /**
         * True when the platform text contains any of the listed movie markers; a missing platform
         * counts as not a movie.
         */
        fun isMoviePlatform(obj: JsonObject): Boolean {
            val platform = asTrimmedText(obj["platform"]).orEmpty()
            return listOf("剧场版", "电影", "Movie", "劇場版").any(platform::contains)
        }

        /**
         * Scans the infobox in order and returns the first matching entry that yields values; a
         * matching entry that yields nothing lets the scan continue.
         */
        fun findInfoboxValues(obj: JsonObject, keys: List<String>): List<String> {
            for (entry in asObjectList(obj["infobox"])) {
                val key = asTrimmedText(entry["key"]).orEmpty()
                if (key in keys) {
                    // A string value is split on idPattern and returned at once: "A、B / C" gives
                    // [A, B, C], and a string that splits to nothing still ends the scan with an
                    // empty list.
                    asTrimmedText(entry["value"])?.let { value ->
                        return value.split(idPattern)
                            .map(String::trim)
                            .filter(String::isNotEmpty)
                    }
                    // List-shaped values are read from each element's "v" field.
                    val values = asObjectList(entry["value"]).mapNotNull { asTrimmedText(it["v"]) }
                    if (values.isNotEmpty()) return values
                }
            }
            return emptyList()
        }

        /**
         * Builds a result from a Bangumi subject, from either search or the subject endpoint; an
         * id and a Chinese or original name are required.
         */
        fun parseBangumi(obj: JsonObject, mediaType: MediaType): MediaMetadataResult? {
            val id = asTrimmedText(obj["id"]) ?: return null
            val nameJa = asTrimmedText(obj["name"])
            val nameCn = asTrimmedText(obj["name_cn"])
            // The Chinese name is preferred as the title, and the original name is kept as
            // originalTitle only when it differs.
            val title = nameCn ?: nameJa ?: return null
            val releaseDate = asTrimmedText(obj["date"])
            val isAudio = mediaType == MediaType.album

            // Only the first five tags become genres.
            val genreList = collectFieldValues(obj["tags"]).take(5)
            val director: List<String>
            val studio: String?
            val castMembers: List<CastMember>
            // Albums read artist and label keys from the infobox; other kinds read director,
            // broadcaster or studio, and up to ten cast names.
            if (isAudio) {
                director = findInfoboxValues(obj, listOf("艺术家", "艺人", "歌手", "作曲"))
                studio = findInfoboxValues(obj, listOf("厂牌", "唱片公司", "发行")).firstOrNull()
                castMembers = emptyList()
            } else {
                director = findInfoboxValues(obj, listOf("导演", "监督", "总导演"))
                studio = findInfoboxValues(obj, listOf("电视台", "播放电视台", "动画制作", "出品")).firstOrNull()
                castMembers = findInfoboxValues(obj, listOf("主演", "出演", "演员")).take(10).map { CastMember(name = it) }
            }

            return MediaMetadataResult(
                source = MetadataSource.bangumi,
                sourceID = id,
                kind = mediaType,
                title = title,
                originalTitle = nameJa.takeIf { it != title },
                creators = director,
                year = parseYear(releaseDate),
                date = normalizeDate(releaseDate),
                genres = genreList,
                publisher = studio,
                summary = asTrimmedText(obj["summary"]),
                coverURL = asUrl(asJsonObject(obj["images"])?.get("large")) ?: asUrl(asJsonObject(obj["images"])?.get("common")),
                identifiers = mapOf("bangumi" to id),
                rating = asDouble(asJsonObject(obj["rating"])?.get("score"))?.takeIf { it > 0.0 },
                cast = castMembers,
                trackCount = asInt(obj["eps"]) ?: asInt(obj["total_episodes"]),
                link = "https://bgm.tv/subject/$id",
            )
        }

        /**
         * Builds a result from one Douban search hit; hits of another target type, or without id
         * or title, give null.
         */
        fun parseSearchTarget(target: JsonObject, mediaType: MediaType): MediaMetadataResult? {
            val targetType = target["target_type"].asTrimmedText().orEmpty()
            // A search hit only counts when its Douban target type matches the requested media type.
            if (mediaType == MediaType.movie && targetType != "movie") return null
            if (mediaType == MediaType.series && targetType != "tv") return null
            if (mediaType == MediaType.album && targetType != "music") return null

            val subject = target["target"].asJsonObject() ?: return null
            val subjectId = subject["id"].asTrimmedText() ?: return null
            val title = subject["title"].asTrimmedText() ?: return null
            // card_subtitle is split on " / "; for albums its first part becomes the artist.
            val subtitleParts = subject["card_subtitle"].asTrimmedText()?.split(" / ").orEmpty()
            val artists = if (mediaType == MediaType.album) {
                listOfNotNull(subtitleParts.firstOrNull())
            } else {
                emptyList()
            }
            // The year field wins; albums fall back to the first subtitle part that reads as a
            // year.
            val year = subject["year"].asInt() ?: if (mediaType == MediaType.album) {
                subtitleParts.firstNotNullOfOrNull { parseYear(it) }
            } else {
                null
            }
            val prefix = if (mediaType == MediaType.album) "music" else "movie"
            // detail keeps the target type so enrich can request the matching subject endpoint
            // later.
            return MediaMetadataResult(
                source = MetadataSource.douban,
                sourceID = subjectId,
                kind = mediaType,
                title = title,
                creators = artists,
                year = year,
                coverURL = subject["cover_url"].asUrl(),
                identifiers = mapOf("douban" to subjectId),
                rating = subject["rating"].asJsonObject()?.get("value").asDouble()?.takeIf { it > 0 },
                link = "https://$prefix.douban.com/subject/$subjectId/",
                detail = targetType
            )
        }

        /**
         * Builds a result from a full Douban subject record; albums gain songs, publisher and
         * singers, other kinds gain directors, actors, runtime and episode count.
         */
        fun parseSubject(subject: JsonObject, mediaType: MediaType): MediaMetadataResult? {
            val subjectId = subject["id"].asTrimmedText() ?: return null
            val title = subject["title"].asTrimmedText() ?: return null
            // pubdate is an array; its first readable entry gives both the year fallback and the
            // date.
            val rawDate = (subject["pubdate"] as? JsonArray)?.firstNotNullOfOrNull { it.asTrimmedText() }
            val originalTitle = subject["original_title"].asTrimmedText()
            val base = MediaMetadataResult(
                source = MetadataSource.douban,
                sourceID = subjectId,
                kind = mediaType,
                title = title,
                originalTitle = originalTitle.takeIf { it != title },
                year = subject["year"].asInt() ?: parseYear(rawDate),
                date = normalizeDate(rawDate),
                genres = subject["genres"].asStringList().orEmpty(),
                summary = subject["intro"].asTrimmedText(),
                coverURL = subject["pic"].asJsonObject()?.get("large").asUrl()
                    ?: subject["pic"].asJsonObject()?.get("normal").asUrl(),
                identifiers = mapOf("douban" to subjectId),
                rating = subject["rating"].asJsonObject()?.get("value").asDouble()?.takeIf { it > 0 },
                link = subject["sharing_url"].asUrl()
            )
            return if (mediaType == MediaType.album) {
                // Songs without a track_number are numbered by position from 1, and durations are
                // milliseconds turned into seconds.
                val discs = subject["songs"].asObjectList().mapIndexed { index, song ->
                    MediaMetadataTrack(
                        title = song["title"].asTrimmedText().orEmpty(),
                        artists = song["artist_names"].asStringList().orEmpty(),
                        number = song["track_number"].asInt() ?: index + 1,
                        duration = song["duration"].asDouble()?.takeIf { it > 0 }?.div(1000.0)
                    )
                }
                base.copy(
                    creators = collectFieldValues(subject["singer"]),
                    publisher = (subject["publisher"] as? JsonArray)
                        ?.firstNotNullOfOrNull { it.asTrimmedText() },
                    trackCount = discs.size.takeIf { it > 0 },
                    tracks = discs.takeIf { it.isNotEmpty() }
                )
            } else {
                base.copy(
                    creators = collectFieldValues(subject["directors"]),
                    cast = collectFieldValues(subject["actors"])
                        .take(10)
                        .map { CastMember(it) },
                    runtimeMinutes = (subject["durations"] as? JsonArray)
                        ?.firstNotNullOfOrNull { it.asInt() },
                    trackCount = subject["episodes_count"].asInt()?.takeIf { it > 0 }
                )
            }
        }

        // Higher score first; equal scores keep the lower rank first.
        private fun compareRanked(left: Triple<Int, *, Double>, right: Triple<Int, *, Double>): Int {
            // Double.compareTo on the scores, right against left, puts the higher score first.
            if (left.third != right.third) return right.third.compareTo(left.third)
            return left.first.compareTo(right.first)
        }

        private fun invokeComparator(function: (Any?, Any?) -> Int, left: Any?, right: Any?): Int =
            function(left, right)

        /**
         * Takes the first limit ids and then drops those without a label, so fewer than limit may
         * come back: ids [a, b, c, d] with limit 3 and b unlabeled give the labels of a and c.
         */
        private fun mapTopValues(
            claims: JsonObject,
            nameMap: Map<String, String>,
            property: String,
            limit: Int
        ): List<String> = extractClaimIds(claims, property)
            .take(limit)
            .mapNotNull { nameMap[it] }
    }
}
