package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.net.URI
import kotlinx.serialization.json.JsonObject

// ===== Exceptions =====

private class HttpStatusException(val status: Int) : Exception()

private class InvalidResponseException : Exception()

class MediaMetadataParser internal constructor(private val noteStore: HttpClient?) {
    companion object {

        private val numberPattern = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")
    private val duplicateSuffixPattern = RegexFactory.compile("""\s*\(\d+\)$""")

    /**
     * Anchored to the whole position with an optional CD/DVD prefix in any case, so "cd2.05"
     * matches but "A1" does not.
     */
    private val discPattern = Regex("""^(?:CD|DVD)?(\d+)[-.](\d+)$""", RegexOption.IGNORE_CASE)

        fun parseAppleAlbum(json: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            // Without an id or a title no result is built.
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

        // Swaps the size token to ask for 1000x1000 artwork. The URL is dropped if it no longer
        // parses as a URI.
        val coverUrl = asTrimmedText(json["artworkUrl100"])?.let { urlStr ->
            urlStr.replace("100x100bb", "1000x1000bb")
                .takeIf { runCatching { URI(it) }.isSuccess }
        }

        val trackCount = asInt(json["trackCount"])

        return MediaMetadataResult(
            source = MetadataSource.apple,
            sourceId = sourceId,
            mediaKind = kind,
            title = title,
            artists = artists,
            releaseYear = year,
            releaseDate = date,
            genres = genres,
            label = copyright,
            about = about,
            coverUrl = coverUrl,
            externalIds = mapOf("apple" to sourceId),
            trackCount = trackCount,
            sourceUrl = asUrl(json["collectionViewUrl"]),
        )
    }

        fun parseAppleTrack(json: JsonObject): MediaMetadataTrack {
            // A missing title becomes an empty string, so the track is still kept.
            val title = asTrimmedText(json["trackName"]) ?: ""

        val artists = listOfNotNull(asTrimmedText(json["artistName"]))

        val discNumber = asInt(json["discNumber"])
        val trackNumber = asInt(json["trackNumber"])
        // Converts milliseconds to seconds, so 215000 becomes 215.0.
        val durationSeconds = asDouble(json["trackTimeMillis"])?.let { it / 1000.0 }

        return MediaMetadataTrack(
            title = title,
            artists = artists,
            discNumber = discNumber,
            trackNumber = trackNumber,
            durationSeconds = durationSeconds,
        )
    }

        fun parseDeezerAlbum(json: JsonObject): MediaMetadataResult? {
            val sourceId = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null
        val dateStr = asTrimmedText(json["release_date"])

        // Tracks
        val tracksJson = asObjectList(
            asJsonObject(json["tracks"])?.get("data")
        )
        val tracks = tracksJson.mapIndexed { index, trackJson ->
            val trackTitle = asTrimmedText(trackJson["title"]) ?: ""
            val artists = listOfNotNull(asTrimmedText(asJsonObject(trackJson["artist"])?.get("name")))
            MediaMetadataTrack(
                title = trackTitle,
                artists = artists,
                discNumber = asInt(trackJson["disk_number"]),
                trackNumber = asInt(trackJson["track_position"]) ?: (index + 1),
                durationSeconds = asDouble(trackJson["duration"]),
            )
        }

        val artists = listOfNotNull(asTrimmedText(asJsonObject(json["artist"])?.get("name")))

        val year = parseYear(dateStr)
        val date = normalizeDate(dateStr)

        val label = asTrimmedText(json["label"])
        val genreNames = collectFieldValues(asJsonObject(json["genres"])?.get("data"))
        val genres: List<String>? = genreNames

        // The larger "cover_xl" is preferred, with "cover_big" as the fallback.
        val coverUrl = asUrl(json["cover_xl"]) ?: asUrl(json["cover_big"])

        return MediaMetadataResult(
            source = MetadataSource.deezer,
            sourceId = sourceId,
            mediaKind = MediaKind.album,
            title = title,
            artists = artists,
            releaseYear = year,
            releaseDate = date,
            genres = genres,
            label = label,
            coverUrl = coverUrl,
            externalIds = mapOf("deezer" to sourceId),
            trackCount = asInt(json["nb_tracks"]),
            tracks = tracks.takeIf { it.isNotEmpty() },
            sourceUrl = asUrl(json["link"]),
        )
    }

        // ===== Discogs =====

        fun cleanName(s: String): String {
            return s.replace(yearSuffixPattern, "")
        }

        fun parseDiscogsSearchResult(json: JsonObject): MediaMetadataResult? {
            val id = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null

        // Search titles come as "Artist - Title"
        val parts = title.split(" - ")
        var artist = ""
        var cleanTitle = title
        if (parts.size > 1) {
            artist = parts[0]
            cleanTitle = parts.drop(1).joinToString(" - ")
        }

        val year = asInt(json["year"])
        val labels = asStringList(json["label"])
        val label = labels?.firstOrNull()
        // Genres come before styles. Duplicates between the two lists are kept.
        val genres = (asStringList(json["genre"]) ?: emptyList()) +
                (asStringList(json["style"]) ?: emptyList())

        val coverUrl = asUrl(json["cover_image"])

        // Relative paths get the Discogs host prefixed. A result that is not a parsable URI
        // becomes null.
        val uri = asTrimmedText(json["uri"])?.let { u ->
            if (u.startsWith("http")) u else "https://www.discogs.com$u"
        }?.takeIf { runCatching { URI(it) }.isSuccess }

        return MediaMetadataResult(
            source = MetadataSource.discogs,
            sourceId = id,
            mediaKind = MediaKind.album,
            title = cleanTitle,
            artists = if (parts.size > 1) listOf(cleanName(artist)) else emptyList(),
            releaseYear = year,
            genres = genres,
            label = label,
            coverUrl = coverUrl,
            externalIds = mapOf("discogs" to id),
            sourceUrl = uri,
        )
    }

        fun parseDiscogsRelease(json: JsonObject): MediaMetadataResult? {
            val id = asTrimmedText(json["id"]) ?: return null
        val title = asTrimmedText(json["title"]) ?: return null

        val dateStr = asTrimmedText(json["released"])
        val images = asObjectList(json["images"])

        // Tracks
        var tracks: MutableList<MediaMetadataTrack> = mutableListOf()
        // This counts only entries whose type is "track", so headings do not use up numbers. An
        // entry without "type_" counts as a track.
        var trackCounter = 0

        for (trackJson in asObjectList(json["tracklist"])) {
            val type = asTrimmedText(trackJson["type_"]) ?: "track"
            if (type != "track") continue

            trackCounter++
            val positionStr = asTrimmedText(trackJson["position"]) ?: ""
            var discNum: Int? = null
            var trackNum = trackCounter

            // Positions like "CD1-2" or "1.3" carry both disc and track number
            val posMatch = discPattern.find(positionStr)
            if (posMatch != null) {
                // Splitting on runs of non-digits turns "CD1-2" into "", "1", "2". The empty piece
                // is dropped, leaving disc 1, track 2.
                val values = posMatch.value
                    .split(Regex("[^0-9]+"))
                    .mapNotNull { it.takeIf { s -> s.isNotEmpty() }?.toIntOrNull() }
                if (values.size == 2) {
                    discNum = values[0]
                    trackNum = values[1]
                }
            } else if (positionStr.isNotEmpty()) {
                // A position containing letters keeps the running counter. A signed or unparsable
                // value such as "+" also falls back to it, through toIntOrNull.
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
                // Parts that are empty or fail numberPattern are dropped before folding.
                val parts = duration.split(":").mapNotNull { part ->
                    val clean = part.takeIf { s -> s.isNotEmpty() }
                    if (clean != null && numberPattern.matches(clean)) clean.toDoubleOrNull() else null
                }
                // Each part is multiplied into the next unit, so "1:02:03" gives (1*60+2)*60+3 =
                // 3723 seconds and "4:15" gives 255.
                durationSeconds = if (parts.isEmpty()) null else {
                    var result = 0.0
                    for (part in parts) {
                        result = result * 60.0 + part
                    }
                    result
                }
            }

            val artistNames = collectFieldValues(trackJson["artists"]).map { cleanName(it) }
            val trackTitle = asTrimmedText(trackJson["title"]) ?: ""

            tracks.add(MediaMetadataTrack(
                title = trackTitle,
                artists = artistNames,
                discNumber = discNum,
                trackNumber = trackNum,
                durationSeconds = durationSeconds,
            ))
        }

        val artistNames = collectFieldValues(json["artists"]).map { cleanName(it) }
        var year = asInt(json["year"])
        // The explicit "year" field wins. The date string is parsed only when it is absent.
        if (year == null) year = parseYear(dateStr)

        val date = normalizeDate(dateStr)

        val labels = asObjectList(json["labels"]).mapNotNull { asTrimmedText(it["name"]) }
        // Only the first label name is used, cleaned the same way as artist names.
        val label = labels.firstOrNull()?.let { cleanName(it) }
        val genres = (asStringList(json["genres"]) ?: emptyList()) +
                (asStringList(json["styles"]) ?: emptyList())

        val about = asTrimmedText(json["notes"])
        // Uses the image typed "primary", or else the first image. A release with no images gets a
        // null cover.
        val coverImage = images.firstOrNull { asTrimmedText(it["type"]) == "primary" } ?: images.firstOrNull()
        val coverUrl = asUrl(coverImage?.get("uri"))

        return MediaMetadataResult(
            source = MetadataSource.discogs,
            sourceId = id,
            mediaKind = MediaKind.album,
            title = title,
            artists = artistNames,
            releaseYear = year,
            releaseDate = date,
            genres = genres,
            label = label,
            about = about,
            coverUrl = coverUrl,
            externalIds = mapOf("discogs" to id),
            trackCount = if (tracks.isNotEmpty()) tracks.size else null,
            tracks = tracks.takeIf { it.isNotEmpty() },
            sourceUrl = asUrl(json["uri"]),
        )
    }
    }
}
