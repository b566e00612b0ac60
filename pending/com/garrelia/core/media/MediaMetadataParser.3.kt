package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.util.concurrent.CancellationException

class MediaMetadataParser(private val noteStore: HttpClient) {
    private class HttpStatusException(val status: Int) : Exception()

    private class NoResultException : Exception()

    // Fills in details for a result from the service it came from; on any failure the item is returned unchanged.
    suspend fun enrich(
        item: MediaMetadataResult,
        options: MediaMetadataOptions,
    ): MediaMetadataResult {
        return try {
            when (item.source) {
                MetadataSource.deezer -> {
                    val payload = requestJsonObject("https://api.deezer.com/album/${item.sourceID}", emptyMap())
                    parseDeezerAlbum(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.tvMaze -> {
                    val payload = requestJsonObject(
                        "https://api.tvmaze.com/shows/${item.sourceID}",
                        mapOf("embed[]" to "episodes", "embed[] " to "cast"),
                    )
                    parseTvMazeShow(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.musicBrainz -> {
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
                    // Only entries whose wrapperType is "track" become tracks; other lookup
                    // results are dropped.
                    val tracks = asObjectList(payload["results"])
                        .filter { object_ -> requiredText(object_["wrapperType"]) == "track" }
                        .map(Companion::parseAppleTrack)
                    // Only the track list is replaced, and only when at least one track was found.
                    if (tracks.isNotEmpty()) item.copy(tracks = tracks) else item
                }
                MetadataSource.discogs -> {
                    val payload = requestJsonObject("https://api.discogs.com/releases/${item.sourceID}", emptyMap(), discogsHeaders(options))
                    parseDiscogsRelease(payload)?.let { mergeMetadata(item, it) } ?: item
                }
                MetadataSource.omdb -> fetchOmdbDetails(item, options)
                MetadataSource.tmdb -> fetchSubject(item, options)
                MetadataSource.bangumi -> attachEpisodes(item)
                MetadataSource.douban -> {
                    // An explicit detail wins; otherwise album maps to "music", series to "tv" and
                    // every other kind to "movie".
                    val type = item.detail ?: when (item.kind) {
                        MediaKind2.album -> "music"
                        MediaKind2.series -> "tv"
                        else -> "movie"
                    }
                    val payload = requestJsonObject(
                        "https://m.douban.com/rexxar/api/v2/$type/${item.sourceID}",
                        mapOf("ck" to "", "for_mobile" to "1"),
                        doubanHeaders(if (type == "music") "music" else "movie"),
                    )
                    parseSubject(payload, item.kind)?.let { mergeMetadata(item, it) } ?: item
                }
                // No lookup is made; the item comes back as-is.
                MetadataSource.wikidata -> item
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            item
        }
    }

    companion object {
        /**
         * Accepts "1.", ".5", "-2e3"; rejects "" and a lone ".".
         */
        private val numberPattern = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")
        private val trailingCountPattern = RegexFactory.compile("""\s*\(\d+\)$""")
        /**
         * "CD1-02" gives disc "1", track "02"; "2.5" gives disc "2", track "5".
         */
        private val discTrackPattern = Regex("""^(?:CD|DVD)?(\d+)[-.](\d+)$""", RegexOption.IGNORE_CASE)
    }
}
