package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray

class MediaMetadataParser(
    private val httpClient: HttpClient,
) {

    companion object {
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val trailingCounterPattern = RegexFactory.compile("\\s*\\(\\d+\\)$")
        /**
         * Captures disc and track from names like "CD2-05" or "1.07", giving 2 and 05, or 1 and
         * 07.
         */
        private val discTrackPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
    }

    /**
     * Loads the TMDB details of [match] and merges them into it. For series the episodes of up to
     * 40 seasons are fetched as well; a season that fails to load is skipped.
     */
    private suspend fun fetchTmdbSubject(
        match: MediaMetadataResult,
        options: MediaMetadataOptions,
    ): MediaMetadataResult {
        val path = if (match.kind == MediaKind2.movie) {
            "/3/movie/${match.sourceID}"
        } else {
            "/3/tv/${match.sourceID}"
        }
        val append = if (match.kind == MediaKind2.movie) {
            "credits,external_ids,release_dates"
        } else {
            "credits,external_ids,content_ratings"
        }
        val root = requestTmdb(path, mapOf("append_to_response" to append), options)
        // If the payload cannot be parsed, the match is returned unchanged.
        val parsed = parseTmdbMedia(root, match.kind) ?: return match
        val credits = root["credits"].asJsonObject()
        val externalIDs = root["external_ids"].asJsonObject()
        val ids = parsed.externalIDs.toMutableMap()
        // The id from external_ids wins; the top-level imdb_id is only a fallback.
        val imdbID = externalIDs?.get("imdb_id").asTrimmedText()
            ?: root["imdb_id"].asTrimmedText()
        if (imdbID != null) ids["imdb"] = imdbID
        var enriched = parsed.copy(
            genres = collectFieldValues(root["genres"]),
            cast = credits?.get("cast").asObjectList().take(15).mapNotNull { person ->
                CastMember(name = person["name"].asTrimmedText() ?: return@mapNotNull null, character = person["character"].asTrimmedText())
            },
        )
        if (match.kind == MediaKind2.movie) {
            val results = root["release_dates"].asJsonObject()
                ?.get("results")
                .asObjectList()
            // The US entry is used when present, else the first country listed; no entries gives a
            // null rating.
            val rating = results.firstOrNull { it["iso_3166_1"].asTrimmedText() == "US" }
                ?: results.firstOrNull()
            // Movies return here, so the TVDB id and season requests apply only to series.
            return mergeMetadata(
                match,
                enriched.copy(
                    creators = credits?.get("crew").asObjectList()
                        .filter { it["job"].asTrimmedText() == "Director" }
                        .mapNotNull { it["name"].asTrimmedText() },
                    network = collectFieldValues(root["production_companies"]).firstOrNull(),
                    externalIDs = ids,
                    runtimeMinutes = root["runtime"].asInt(),
                    mpaaRating = rating?.let { release ->
                        release["release_dates"].asObjectList().mapNotNull { it["certification"].asTrimmedText() }.firstOrNull()
                    },
                ),
            )
        }
        val tvdbID = externalIDs?.get("tvdb_id").asTrimmedText()
        if (tvdbID != null) ids["tvdb"] = tvdbID
        val ratings = root["content_ratings"].asJsonObject()
            ?.get("results")
            .asObjectList()
        val tvRating = ratings.firstOrNull { it["iso_3166_1"].asTrimmedText() == "US" }
            ?: ratings.firstOrNull()
        enriched = enriched.copy(
            creators = collectFieldValues(root["created_by"]),
            network = collectFieldValues(root["networks"]).firstOrNull(),
            externalIDs = ids,
            runtimeMinutes = (root["episode_run_time"] as? JsonArray)?.firstOrNull()?.asInt(),
            mpaaRating = tvRating?.let { it["rating"].asTrimmedText() },
        )
        val tracks = mutableListOf<MediaMetadataTrack>()
        root["seasons"].asObjectList()
            .mapNotNull { it["season_number"].asInt() }
            .filter { it > 0 }
            .take(40)
            .forEach { season ->
                val seasonRoot = try {
                    requestTmdb("/3/tv/${match.sourceID}/season/$season", emptyMap(), options)
                } catch (ignored: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops; any other failure
                    // skips only this season.
                    throw ignored
                } catch (ignored: Exception) {
                    return@forEach
                }
                seasonRoot["episodes"].asObjectList().forEach { episode ->
                    tracks += MediaMetadataTrack(
                        title = episode["name"].asTrimmedText().orEmpty(),
                        number = episode["episode_number"].asInt(),
                        discNumber = season,
                        durationSeconds = episode["runtime"].asDouble()?.times(60.0),
                        releaseDate = episode["air_date"].asTrimmedText(),
                        overview = episode["overview"].asTrimmedText(),
                    )
                }
            }
        // Episode count and tracks are replaced only when at least one season loaded, so the
        // parsed values survive if every request fails.
        if (tracks.isNotEmpty()) {
            enriched = enriched.copy(
                episodeCount = tracks.size,
                tracks = tracks,
            )
        }
        return mergeMetadata(match, enriched)
    }
}

private class HttpStatusException(val status: Int) : Exception()
private class InvalidResponseException : Exception()
