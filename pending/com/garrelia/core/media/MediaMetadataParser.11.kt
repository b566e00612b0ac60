package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Suppress("TooManyFunctions")
class MediaMetadataParser(private val httpClient: HttpClient) {

    private class StatusException(val status: Int) : Exception()

    private class RequestException : Exception()

    companion object {
        private val numberPattern = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")
        private val duplicateSuffixPattern = RegexFactory.create("""\s*\(\d+\)$""")
        private val discPattern = Regex("""^(?:CD|DVD)?(\d+)[-.](\d+)$""", RegexOption.IGNORE_CASE)
        private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
        private val annotationPattern = Regex("""\s*\([^)]*\)""")

        fun parseTvMazeShow(show: JsonObject): MediaMetadataResult? {
            // A show without an id or name yields no result.
            val id = asTrimmedText(show["id"]) ?: return null
            val name = asTrimmedText(show["name"]) ?: return null
            val premiered = asTrimmedText(show["premiered"])
            val identifiers = mutableMapOf("tvmaze" to id)
            asJsonObject(show["externals"])?.let { externals ->
                asTrimmedText(externals["imdb"])?.let { identifiers["imdb"] = it }
                // Stored under "tvdb" rather than the source's "thetvdb" key.
                asTrimmedText(externals["thetvdb"])?.let { identifiers["tvdb"] = it }
            }
            val embedded = asJsonObject(show["_embedded"])
            val episodes = asObjectList(embedded?.get("episodes")).map { episode ->
                MediaMetadataTrack(
                    title = asTrimmedText(episode["name"]) ?: "",
                    trackNumber = asInt(episode["number"]),
                    discNumber = asInt(episode["season"]),
                    // TV Maze reports runtimes in minutes
                    durationSeconds = asDouble(episode["runtime"])?.let { it * 60 },
                    date = asTrimmedText(episode["airdate"]),
                    description = trimToNull(asTrimmedText(episode["summary"])),
                )
            }
            val image = asJsonObject(show["image"])
            // With no embedded episodes, chapters and totalChapters both stay null rather than
            // empty or zero.
            return MediaMetadataResult(
                MetadataSource.tvMaze, id, MediaKind2.series, name,
                year = parseYear(premiered),
                publishedDate = normalizeDate(premiered),
                genres = asStringList(show["genres"]) ?: emptyList(),
                publisher = asTrimmedText(asJsonObject(show["network"])?.get("name"))
                    ?: asTrimmedText(asJsonObject(show["webChannel"])?.get("name")),
                description = trimToNull(asTrimmedText(show["summary"])),
                coverUrl = asUrl(image?.get("original")) ?: asUrl(asJsonObject(show["image"])?.get("medium")),
                identifiers = identifiers,
                rating05 = asDouble(asJsonObject(show["rating"])?.get("average")),
                runtimeMinutes = asInt(show["averageRuntime"]) ?: asInt(show["runtime"]),
                pageUrl = asUrl(show["url"]),
                chapters = episodes.ifEmpty { null },
                totalChapters = if (episodes.isEmpty()) null else episodes.size,
                cast = asObjectList(embedded?.get("cast")).mapNotNull { entry ->
                    asTrimmedText(asJsonObject(entry["person"])?.get("name"))?.let { person ->
                        CastMember(person, asTrimmedText(asJsonObject(entry["character"])?.get("name")))
                    }
                },
            )
        }

        /**
         * The poster path is appended to a fixed size-w780 base. A result that fails to parse as a
         * URI is discarded.
         */
        fun tmdbImageUrl(element: JsonElement?): String? =
            asTrimmedText(element)
                ?.let { "https://image.tmdb.org/t/p/w780$it" }
                ?.takeIf { runCatching { URI(it) }.isSuccess }

        fun parseTmdbResult(item: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            val isMovie = kind == MediaKind2.movie
            val id = asTrimmedText(item["id"]) ?: return null
            // Movies and TV results use different field names for the same data, so each key is
            // chosen by kind.
            val title = asTrimmedText(item[if (isMovie) "title" else "name"]) ?: return null
            val date = asTrimmedText(item[if (isMovie) "release_date" else "first_air_date"])
            val originalTitle = asTrimmedText(item[if (isMovie) "original_title" else "original_name"])
            return MediaMetadataResult(
                MetadataSource.tmdb, id, kind, title,
                originalTitle = if (originalTitle == title) null else originalTitle,
                year = parseYear(date),
                publishedDate = normalizeDate(date),
                description = asTrimmedText(item["overview"]),
                coverUrl = tmdbImageUrl(item["poster_path"]),
                // TMDB reports 0 for titles without votes
                rating05 = asDouble(item["vote_average"])?.takeIf { it > 0.0 },
                identifiers = mapOf("tmdb" to id),
                pageUrl = "https://www.themoviedb.org/${if (isMovie) "movie" else "tv"}/$id",
            )
        }

        fun parseOmdbResult(item: JsonObject, kind: MediaKind2): MediaMetadataResult? {
            // The IMDb id serves as both the result id and the "imdb" identifier.
            val id = asTrimmedText(item["imdbID"]) ?: return null
            val title = asTrimmedText(item["Title"]) ?: return null
            return MediaMetadataResult(
                MetadataSource.omdb, id, kind, title,
                year = parseYear(asTrimmedText(item["Year"])),
                coverUrl = asUrl(item["Poster"]),
                identifiers = mapOf("imdb" to id),
                pageUrl = "https://www.imdb.com/title/$id/",
            )
        }

        /** Returns an ISO date, passing through values that already look like yyyy-MM-dd. */
        fun toIsoDate(s: String?): String? {
            if (s == null) return null
            // A ten-character value with a dash at index 4, such as "2021-03-04", is returned
            // unchanged. Anything else must match "d MMM yyyy" in English, so "4 Mar 2021" becomes
            // "2021-03-04".
            if (s.length == 10 && parseYear(s) != null && s[4] == '-') return s
            // An unparseable date gives null instead of throwing.
            return runCatching { LocalDate.parse(s, dateFormatter).toString() }.getOrNull()
        }

        /** Splits a comma-separated list, dropping annotations, blanks and "N/A". */
        fun splitNameList(s: String?): List<String> =
            (s ?: "").split(",")
                .map { annotationPattern.replace(it, "").trim() }
                .filter { it.isNotEmpty() && it != "N/A" }

        fun claimEntityIds(entity: JsonObject, property: String): List<String> =
            asObjectList(asJsonObject(entity["claims"])?.get(property)).mapNotNull { claim ->
                val dataValue = asJsonObject(asJsonObject(claim["mainsnak"])?.get("datavalue"))
                // Claims whose value has no id are dropped, so the list can be shorter than the
                // claims.
                asTrimmedText(asJsonObject(dataValue?.get("value"))?.get("id"))
            }

        fun claimValues(entity: JsonObject, property: String): List<JsonElement> =
            asObjectList(asJsonObject(entity["claims"])?.get(property)).mapNotNull { claim ->
                asJsonObject(asJsonObject(claim["mainsnak"])?.get("datavalue"))?.get("value")
            }

        /** Looks up a label in the given language, falling back to English and "mul". */
        fun entityLabel(entity: JsonObject?, language: String): String? {
            val labels = asJsonObject(entity?.get("labels"))
            // Languages are tried in this order, and the first one with a value wins. Only "mul"
            // covers labels that are not tied to a language.
            return listOf(language, "en", "mul").firstNotNullOfOrNull { code ->
                asTrimmedText(asJsonObject(labels?.get(code))?.get("value"))
            }
        }

        /** Percent-encodes every UTF-8 byte outside the unreserved and sub-delimiter characters. */
        private fun percentEncode(s: String): String {
            val builder = StringBuilder()
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                // Bytes are signed, so without the mask a byte such as 0xC3 would become -61.
                // Masking gives 195, which is emitted as "%C3".
                val value = byte.toInt() and 0xff
                val c = value.toChar()
                if (value < 128 && (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || "!\$&'()*+,-./:;=@_~".contains(c))) {
                    builder.append(c)
                } else {
                    // The format writes a literal percent sign followed by two uppercase hex
                    // digits, so "é" becomes "%C3%A9" and a space becomes "%20".
                    builder.append("%%%02X".format(value))
                }
            }
            return builder.toString()
        }
    }
}
