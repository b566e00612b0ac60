package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class MediaMetadataParser {
    private val client: HttpClient = createClient()

    companion object {
        // Matches "-.5e3" and "1.", but not "." or "1e".
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        // Matches a trailing " (2)", including its leading whitespace.
        private val trailingIndexSuffix = RegexFactory.compile("\\s*\\(\\d+\\)$")
        // "CD2-05" gives disc 2 and track 5; the prefix is optional and case-insensitive, and
        // "3.7" also matches.
        private val discTrackPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)

        fun parseSearchTarget(target: JsonObject, mediaType: MediaType2): MediaMetadataResult? {
            val targetType = target["target_type"].asTrimmedText().orEmpty()
            // A search hit only counts when its Douban target type matches the requested media type.
            if (mediaType == MediaType2.movie && targetType != "movie") return null
            if (mediaType == MediaType2.series && targetType != "tv") return null
            if (mediaType == MediaType2.album && targetType != "music") return null

            // A hit without a target object, id or title yields null instead of a partial result.
            val subject = target["target"].asJsonObject() ?: return null
            val subjectId = subject["id"].asTrimmedText() ?: return null
            val title = subject["title"].asTrimmedText() ?: return null
            // For albums, the first " / " part of card_subtitle is taken as the artist, and the
            // first part that parses as a year fills a missing year.
            val subtitleParts = subject["card_subtitle"].asTrimmedText()?.split(" / ").orEmpty()
            val artists = if (mediaType == MediaType2.album) {
                listOfNotNull(subtitleParts.firstOrNull())
            } else {
                emptyList()
            }
            val year = subject["year"].asInt() ?: if (mediaType == MediaType2.album) {
                subtitleParts.firstNotNullOfOrNull { parseYear(it) }
            } else {
                null
            }
            // Series also use the movie subdomain; only albums use music.
            val prefix = if (mediaType == MediaType2.album) "music" else "movie"
            return MediaMetadataResult(
                source = MetadataSource.douban,
                sourceId = subjectId,
                mediaType = mediaType,
                title = title,
                artists = artists,
                year = year,
                coverUrl = subject["cover_url"].asUrl(),
                externalIds = mapOf("douban" to subjectId),
                rating = subject["rating"].asJsonObject()?.get("value").asDouble()?.takeIf { it > 0 },
                sourceUrl = "https://$prefix.douban.com/subject/$subjectId/",
                doubanTargetType = targetType
            )
        }

        fun parseSubject(subject: JsonObject, mediaType: MediaType2): MediaMetadataResult? {
            val subjectId = subject["id"].asTrimmedText() ?: return null
            val title = subject["title"].asTrimmedText() ?: return null
            // The first non-blank pubdate entry feeds both the year fallback and releaseDate.
            val rawDate = (subject["pubdate"] as? JsonArray)?.firstNotNullOfOrNull { it.asTrimmedText() }
            val originalTitle = subject["original_title"].asTrimmedText()
            // originalTitle is dropped when it equals title.
            val base = MediaMetadataResult(
                source = MetadataSource.douban,
                sourceId = subjectId,
                mediaType = mediaType,
                title = title,
                originalTitle = originalTitle.takeIf { it != title },
                year = subject["year"].asInt() ?: parseYear(rawDate),
                releaseDate = normalizeDate(rawDate),
                genres = subject["genres"].asStringList().orEmpty(),
                summary = subject["intro"].asTrimmedText(),
                coverUrl = subject["pic"].asJsonObject()?.get("large").asUrl()
                    ?: subject["pic"].asJsonObject()?.get("normal").asUrl(),
                externalIds = mapOf("douban" to subjectId),
                rating = subject["rating"].asJsonObject()?.get("value").asDouble()?.takeIf { it > 0 },
                sourceUrl = subject["sharing_url"].asUrl()
            )
            return if (mediaType == MediaType2.album) {
                // A song without track_number gets its 1-based position, so the third song becomes
                // track 3.
                val discs = subject["songs"].asObjectList().mapIndexed { index, song ->
                    MediaMetadataTrack(
                        title = song["title"].asTrimmedText().orEmpty(),
                        artists = song["artist_names"].asStringList().orEmpty(),
                        trackNumber = song["track_number"].asInt() ?: index + 1,
                        durationMs = song["duration"].asDouble()?.takeIf { it > 0 }
                    )
                }
                // With no songs, totalTracks and tracks stay null rather than zero or empty.
                base.copy(
                    artists = collectFieldValues(subject["singer"]),
                    label = (subject["publisher"] as? JsonArray)
                        ?.firstNotNullOfOrNull { it.asTrimmedText() },
                    totalTracks = discs.size.takeIf { it > 0 },
                    tracks = discs.takeIf { it.isNotEmpty() }
                )
            } else {
                // Only the first 10 actors are kept, and a zero or negative episodes_count leaves
                // totalTracks null.
                base.copy(
                    artists = collectFieldValues(subject["directors"]),
                    cast = collectFieldValues(subject["actors"])
                        .take(10)
                        .map { CastMember(it) },
                    durationMinutes = (subject["durations"] as? JsonArray)
                        ?.firstNotNullOfOrNull { it.asInt() },
                    totalTracks = subject["episodes_count"].asInt()?.takeIf { it > 0 }
                )
            }
        }

        // Higher score first; equal scores keep the lower rank first.
        private fun compareRanked(left: Triple<Int, *, Double>, right: Triple<Int, *, Double>): Int {
            if (left.third != right.third) return right.third.compareTo(left.third)
            return left.first.compareTo(right.first)
        }

        private fun invokeComparator(function: (Any?, Any?) -> Int, left: Any?, right: Any?): Int =
            function(left, right)

        // The limit applies before the name lookup, so values missing from nameMap are dropped and
        // the result can be shorter than limit.
        private fun mapTopValues(
            claims: JsonObject,
            nameMap: Map<String, String>,
            property: String,
            limit: Int
        ): List<String> = collectFieldValues(claims, property)
            .take(limit)
            .mapNotNull { nameMap[it] }
    }

    private class HttpStatusException(val status: Int) : Exception()

    data class SourceOutcome(
        private val source: MetadataSource,
        val results: List<MediaMetadataResult> = emptyList(),
        val failure: String? = null
    )

    private class InvalidResponseException : Exception()
}
