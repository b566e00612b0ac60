package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.localization.Localizer
import com.garrelia.core.notes.HttpClient
import java.util.concurrent.CancellationException

// This file holds part of the MediaMetadataParser class: the per-source lookup that runs a query against one
// metadata source and turns its reply into results or a failure. Members it uses that are declared elsewhere:
// suspend fun requestJsonObject(url: String, params: Map<String, String>, headers: Map<String, String>? (has a default)): JsonObject
// suspend fun requestJsonList(url: String, params: Map<String, String>, headers: Map<String, String>? (has a default)): List<JsonObject>
// suspend fun requestTmdb(path: String, params: Map<String, String>, options: MediaMetadataOptions): JsonObject
// suspend fun searchEntities(query: MediaMetadataQuery, options: MediaMetadataOptions): List<MediaMetadataResult>
// suspend fun searchSubjects(query: MediaMetadataQuery, text: String): List<MediaMetadataResult>
// fun discogsHeaders(options: MediaMetadataOptions): Map<String, String>
// fun doubanHeaders(kind: String): Map<String, String>
// Companion.escapeJsonString(text: String): String
// Companion.asObjectList(element: JsonElement?): List<JsonObject>
// Companion.asJsonObject(element: JsonElement?): JsonObject?
// Companion.parseRelease(item: JsonObject, kind: MediaType): MediaMetadataResult?
// Companion.parseAppleAlbum(item: JsonObject, kind: MediaType): MediaMetadataResult?
// Companion.parseSearchTarget(item: JsonObject, kind: MediaType): MediaMetadataResult?
// Companion.parseTmdbMedia(item: JsonObject, kind: MediaType): MediaMetadataResult?
// Companion.parseOmdbMedia(item: JsonObject, kind: MediaType): MediaMetadataResult?
// Companion.parseDeezerAlbum(item: JsonObject): MediaMetadataResult?
// Companion.parseDiscogsSearchResult(item: JsonObject): MediaMetadataResult?
// Companion.parseTvMazeShow(item: JsonObject): MediaMetadataResult?
class MediaMetadataParser(
    private val noteStore: HttpClient = HttpClient(),
) {
    companion object {
        // Shared infrastructure, created once.
        private val numberPattern = Regex(pattern = """^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")
        /**
         * Matches a trailing copy counter, as in "Title (2)".
         */
        private val duplicateSuffixPattern = RegexFactory.shared.toRegex(pattern = """\s*\(\d+\)$""")
        /**
         * "CD1-02" or "1.02" yields groups "1" and "02". The prefix is case-insensitive.
         */
        private val discPattern = Regex(pattern = """^(?:CD|DVD)?(\d+)[-.](\d+)$""", option = RegexOption.IGNORE_CASE)
    }

    /**
     * Queries one metadata source and folds every non-cancellation failure into the outcome's
     * message, so one bad source never aborts a multi-source search.
     */
    private suspend fun findMatch(
        source: MetadataSource,
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): SourceOutcome {
        // Clamped so callers can't ask for zero or an unbounded page: 0 becomes 1, 100 becomes 25.
        // TV Maze, TMDB and OMDb ignore it.
        val limit = options.limit.coerceIn(minimumValue = 1, maximumValue = 25)
        try {
            val results = when (source) {
                MetadataSource.musicBrainz -> {
                    val term = buildString {
                        append("release:\"${escapeJsonString(text = query.trimmedTitle)}\"")
                        // An empty creator adds no artist clause, so the search matches on title
                        // alone.
                        if (query.trimmedCreator.isNotEmpty()) {
                            append(" AND artist:\"${escapeJsonString(text = query.trimmedCreator)}\"")
                        }
                        // Narrows releases to those tagged as audiobooks.
                        if (query.kind == MediaType.audiobook) append(" AND secondarytype:audiobook")
                    }
                    val params = mapOf("query" to term, "fmt" to "json", "limit" to limit.toString())
                    // MusicBrainz asks clients to identify themselves with a descriptive
                    // User-Agent.
                    val headers = mapOf("User-Agent" to "GarreLia/1.0 ( https://app.example )")
                    val json = requestJsonObject(
                        url = "https://musicbrainz.org/ws/2/release/",
                        params = params,
                        headers = headers,
                    )
                    // Entries the parser rejects are dropped rather than failing the whole source.
                    asObjectList(element = json["releases"]).mapNotNull { parseRelease(item = it, kind = query.kind) }
                }
                MetadataSource.apple -> {
                    // An audiobook query sets both media and entity to audiobook. Anything else is
                    // searched as music albums.
                    val audiobook = query.kind == MediaType.audiobook
                    val params = mapOf(
                        "term" to query.searchText,
                        "media" to if (audiobook) "audiobook" else "music",
                        "entity" to if (audiobook) "audiobook" else "album",
                        "limit" to limit.toString(),
                        "country" to options.countryForLanguage,
                    )
                    val json = requestJsonObject(url = "https://itunes.apple.com/search", params = params)
                    asObjectList(element = json["results"]).mapNotNull { parseAppleAlbum(item = it, kind = query.kind) }
                }
                MetadataSource.deezer -> {
                    val params = mapOf("q" to query.searchText, "limit" to limit.toString())
                    val json = requestJsonObject(url = "https://api.deezer.com/search/album", params = params)
                    asObjectList(element = json["data"]).mapNotNull { parseDeezerAlbum(item = it) }
                }
                MetadataSource.discogs -> {
                    val params = mapOf("q" to query.searchText, "type" to "release", "per_page" to limit.toString())
                    val headers = discogsHeaders(options = options)
                    val json = requestJsonObject(
                        url = "https://api.discogs.com/database/search",
                        params = params,
                        headers = headers,
                    )
                    asObjectList(element = json["results"]).mapNotNull { parseDiscogsSearchResult(item = it) }
                }
                MetadataSource.tvMaze -> {
                    val params = mapOf("q" to query.trimmedTitle)
                    // The reply is a top-level array whose entries wrap each show under "show".
                    // Entries without it are dropped.
                    requestJsonList(url = "https://api.tvmaze.com/search/shows", params = params)
                        .mapNotNull { asJsonObject(element = it["show"]) }
                        .mapNotNull { parseTvMazeShow(item = it) }
                }
                MetadataSource.tmdb -> {
                    // Every kind other than movie is searched as TV.
                    val movie = query.kind == MediaType.movie
                    val params = buildMap {
                        put("query", query.trimmedTitle)
                        // TMDB names the year filter differently for movies and TV. It is omitted
                        // when no year is known.
                        if (query.year != null) put(if (movie) "year" else "first_air_date_year", query.year.toString())
                    }
                    val json = requestTmdb(path = if (movie) "/3/search/movie" else "/3/search/tv", params = params, options = options)
                    asObjectList(element = json["results"]).mapNotNull { parseTmdbMedia(item = it, kind = query.kind) }
                }
                MetadataSource.omdb -> {
                    // With no OMDb key the source is skipped quietly: the outcome has only the
                    // source set, with no request and no message.
                    val key = options.keyFor(source = MetadataSource.omdb) ?: return SourceOutcome(source = source)
                    // Non-movie kinds are sent as series.
                    val params = mapOf("apikey" to key, "s" to query.trimmedTitle, "type" to if (query.kind == MediaType.movie) "movie" else "series")
                    val json = requestJsonObject(url = "https://www.omdbapi.com/", params = params)
                    asObjectList(element = json["Search"]).mapNotNull { parseOmdbMedia(item = it, kind = query.kind) }
                }
                MetadataSource.wikidata -> searchEntities(query = query, options = options)
                MetadataSource.bangumi -> searchSubjects(query = query, text = limit.toString())
                MetadataSource.douban -> {
                    // Only albums use the music endpoint. All other kinds search movies.
                    val music = query.kind == MediaType.album
                    val url = "https://m.douban.com/rexxar/api/v2/search/${if (music) "music" else "movie"}"
                    val params = mapOf("q" to query.trimmedTitle, "count" to limit.toString())
                    val headers = doubanHeaders(kind = if (music) "music" else "movie")
                    val json = requestJsonObject(url = url, params = params, headers = headers)
                    asObjectList(element = json["items"]).mapNotNull { parseSearchTarget(item = it, kind = query.kind) }
                }
            }
            return SourceOutcome(source = source, results = results)
        } catch (failure: CancellationException) {
            throw failure
        } catch (status: HttpStatusException) {
            // A 401 or 403 reads as a rejected key only for sources that need one. Any other
            // status, or a keyless source, is reported as unreachable.
            if (status.status in listOf(401, 403) && source.requiresApiKey()) {
                return SourceOutcome(source = source, message = Localizer.localize("%1\$@ refused the key.", source.displayName()))
            } else {
                return SourceOutcome(source = source, message = Localizer.localize("%1\$@ could not be reached.", source.displayName()))
            }
        } catch (failure: Exception) {
            // Covers transport and parsing errors alike. The user sees the same "could not be
            // reached" text.
            return SourceOutcome(source = source, message = Localizer.localize("%1\$@ could not be reached.", source.displayName()))
        }
    }

    private class InvalidResponseException : Exception()

    private class HttpStatusException(val status: Int) : Exception()
}
