package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class MediaMetadataParser(private val noteStore: HttpClient = HttpClient()) {
    companion object {
        private val duplicateSuffixPattern = RegexFactory.toRegex("""\s*\(\d+\)$""")
        private val discPattern = Regex("""^(?:CD|DVD)?(\d+)[-.](\d+)$""", RegexOption.IGNORE_CASE)
        private val numberPattern = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")
    }

    private class StatusException(val status: Int) : Exception()

    private class LookupException : Exception()

    // Fills in a title's details from OMDb and, for a series, the episodes of up to 30 seasons.
    private suspend fun fetchOmdbDetails(a1: MediaMetadataResult, w1: MediaMetadataOptions): MediaMetadataResult {
        /**
         * Without an OMDb key the input result is returned unchanged.
         */
        val s = w1.keyFor(MetadataSource.omdb) ?: return a1
        val map = mapOf("apikey" to s, "i" to a1.sourceID, "plot" to "full")
        val d1: JsonObject = requestJsonObject("https://www.omdbapi.com/", map)
        /**
         * A response that cannot be parsed leaves the input result unchanged.
         */
        val y1 = parseOmdbMedia(d1, a1.kind) ?: return a1
        val y3 = y1
        val f1 = splitGenres(asTrimmedText(d1["Director"]))
        val s1 = normalizeDate2(asTrimmedText(d1["Released"]))
        val s2 = asTrimmedText(d1["Rated"])
        val integer = asInt(d1["Runtime"])
        val list = splitGenres(asTrimmedText(d1["Genre"]))
        /**
         * For a series with no listed director, the writers are used as creators instead.
         */
        val list1 = if (f1.isEmpty() && a1.kind == MediaKind2.series) {
            splitGenres(asTrimmedText(d1["Writer"]))
        } else {
            f1
        }
        val actors = splitGenres(asTrimmedText(d1["Actors"]))
        val list2 = actors.map { CastMember(it) }
        val s3 = asTrimmedText(d1["Plot"])
        val d2 = asDouble(d1["imdbRating"])
        var e1 = y3.copy(
            creators = list1,
            date = s1,
            genres = list,
            publisher = asTrimmedText(d1["Production"]),
            summary = s3,
            rating = d2,
            cast = list2,
            detail = s2,
            runtime = integer,
        )
        val g1 = asInt(d1["totalSeasons"])
        if (a1.kind != MediaKind2.series || g1 == null) {
            return mergeMetadata(a1, e1)
        }
        val h1 = ArrayList<MediaMetadataTrack>()
        /**
         * Clamps the season count to 1..30: 0 or a negative value still requests season 1, and 45
         * requests only 30.
         */
        val j1 = maxOf(1, minOf(g1, 30))
        for (i1 in 1..j1) {
            // A season whose request fails is skipped.
            val object1 = try {
                requestJsonObject(
                    "https://www.omdbapi.com/",
                    mapOf("apikey" to s, "i" to a1.sourceID, "Season" to i1.toString())
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so that cancelling the
                // coroutine stops the loop instead of being treated as a failed season and
                // skipped.
                throw e
            } catch (e: Exception) {
                continue
            }
            for (object2 in asObjectList(object1["Episodes"])) {
                // An episode without a title is still kept, with an empty title.
                val title = asTrimmedText(object2["Title"]) ?: ""
                h1.add(
                    MediaMetadataTrack(
                        title = title,
                        number = asInt(object2["Episode"]),
                        season = i1,
                        date = normalizeDate2(asTrimmedText(object2["Released"]))
                    )
                )
            }
        }
        /**
         * When no season yields episodes, the existing tracks and season count are left unchanged.
         */
        if (h1.isNotEmpty()) {
            e1 = e1.copy(
                totalSeasons = h1.size,
                tracks = h1,
            )
        }
        return mergeMetadata(a1, e1)
    }
}
