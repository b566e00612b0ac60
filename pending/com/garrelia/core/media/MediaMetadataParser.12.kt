package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MediaMetadataParser {

    private val httpClient: HttpClient

    companion object {

        fun parseWikidata(
            obj: JsonObject,
            mediaType: MediaType,
            lang: String,
            runtimeEnum: Map<String, String>,
        ): MediaMetadataResult? {
            val id = asTrimmedText(obj["id"]) ?: return null
            val title = pickLabel(obj, lang) ?: return null
            // Both properties are pooled, the leading '+' is stripped and the strings are sorted
            // as text, so the earliest timestamp wins only while all values share one fixed-width
            // format.
            val releaseDate = (extractClaimValues(obj, "P577") + extractClaimValues(obj, "P580"))
                .mapNotNull { asTrimmedText(asJsonObject(it)?.get("time")) }
                .map { it.trimStart('+') }
                .sorted()
                .firstOrNull()

            val creators: List<String>
            val studio: String?
            when (mediaType) {
                // Every branch must assign both vals; series falls back to P57 creators and to
                // P272 for studio when the first property is empty.
                MediaType.movie -> {
                    creators = mapTopValues(obj, runtimeEnum, "P57", 3)
                    studio = mapTopValues(obj, runtimeEnum, "P272", 1).firstOrNull()
                }
                MediaType.series -> {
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

            val originalTitle = extractClaimValues(obj, "P1476")
                .mapNotNull { asTrimmedText(asJsonObject(it)?.get("text")) }
                .firstOrNull()

            val runtimeDurationClaim = extractClaimValues(obj, "P2047")
                .mapNotNull { asJsonObject(it) }
                .firstOrNull()
            // The amount must match numberPattern after every '+' is removed; a non-numeric or
            // missing amount leaves runtimeMinutes null.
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
                    // toInt truncates, so 5430 in that unit gives 90.5 and then 90 minutes;
                    // amounts in any other unit are taken as minutes.
                    if (unit.endsWith("Q11574")) (value / 60.0).toInt() else value.toInt()
                }
            }

            // Wikidata properties holding the item's identifiers on other services
            val externalIds = mutableMapOf("wikidata" to id)
            // Order matters: a source is filled by the first listed property that has a value, so
            // P4983 is read only when P4947 gives nothing for "tmdb", and the preset "wikidata"
            // entry is never overwritten.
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
                    extractClaimValues(obj, property).firstNotNullOfOrNull { asTrimmedText(it) }?.let {
                        externalIds[source] = it
                    }
                }
            }

            // P3383 values come before P18, so the first non-blank value from P3383 is preferred;
            // spaces become underscores before encoding, e.g. "My Cover.jpg" becomes
            // "My_Cover.jpg".
            val coverToken = (extractClaimValues(obj, "P3383") + extractClaimValues(obj, "P18"))
                .firstNotNullOfOrNull { asTrimmedText(it) }
            val coverUrl = coverToken?.let {
                "https://commons.wikimedia.org/wiki/Special:FilePath/" + percentEncode(it.replace(" ", "_")) + "?width=600"
            }

            // originalTitle is dropped when it equals the label, so it is only set for a distinct
            // name.
            return MediaMetadataResult(
                source = MetadataSource.wikidata,
                sourceId = id,
                mediaType = mediaType,
                title = title,
                originalTitle = originalTitle.takeIf { it != title },
                creators = creators,
                publishedYear = parseYear(releaseDate),
                publishedDate = releaseDate?.take(4),
                genres = mapTopValues(obj, runtimeEnum, "P136", 3),
                studio = studio,
                coverUrl = coverUrl,
                externalIds = externalIds,
                castMembers = mapTopValues(obj, runtimeEnum, "P161", 8).map { CastMember(name = it) },
                runtimeMinutes = runtimeMinutes,
                seasonCount = extractClaimValues(obj, "P1113").firstNotNullOfOrNull { asInt(asTrimmedText(asJsonObject(it)?.get("amount"))?.replace("+", "")?.let(::JsonPrimitive)) },
                sourceUrl = "https://www.wikidata.org/wiki/$id",
            )
        }

        fun getTypeCodes(type: MediaType): List<Int> = when (type) {
            MediaType.movie, MediaType.series -> listOf(2, 6)
            MediaType.album -> listOf(3)
            MediaType.audiobook -> emptyList()
        }

        fun isMoviePlatform(obj: JsonObject): Boolean {
            val platform = asTrimmedText(obj["platform"]).orEmpty()
            // Plain substring match; an empty or missing platform never matches.
            return listOf("剧场版", "电影", "Movie", "劇場版").any(platform::contains)
        }

        /**
         * Entries are scanned in infobox order, not in the order of keys, and the first matching
         * entry that yields something wins. A text value is split on idPattern, and blank pieces
         * are dropped. A list value uses each item's "v" field. A matching entry with neither form
         * is skipped.
         */
        fun findInfoboxValues(obj: JsonObject, keys: List<String>): List<String> {
            for (entry in asObjectList(obj["infobox"])) {
                val key = asTrimmedText(entry["key"]).orEmpty()
                if (key in keys) {
                    asTrimmedText(entry["value"])?.let { value ->
                        return value.split(idPattern)
                            .map(String::trim)
                            .filter(String::isNotEmpty)
                    }
                    val values = asObjectList(entry["value"]).mapNotNull { asTrimmedText(it["v"]) }
                    if (values.isNotEmpty()) return values
                }
            }
            return emptyList()
        }

        fun parseBangumi(obj: JsonObject, mediaType: MediaType): MediaMetadataResult? {
            val id = asTrimmedText(obj["id"]) ?: return null
            val nameJa = asTrimmedText(obj["name"])
            val nameCn = asTrimmedText(obj["name_cn"])
            // The Chinese name is preferred; with neither name present no result is returned.
            val title = nameCn ?: nameJa ?: return null
            val releaseDate = asTrimmedText(obj["date"])
            val isAudio = mediaType == MediaType.album

            // At most five tags become genres, and at most ten cast names are kept below.
            val genreList = collectFieldValues(obj["tags"]).take(5)
            val director: List<String>
            val studio: String?
            val castMembers: List<CastMember>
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
                sourceId = id,
                mediaType = mediaType,
                title = title,
                originalTitle = nameJa.takeIf { it != title },
                creators = director,
                publishedYear = parseYear(releaseDate),
                publishedDate = normalizeDate(releaseDate),
                genres = genreList,
                studio = studio,
                description = asTrimmedText(obj["summary"]),
                coverUrl = asUrl(asJsonObject(obj["images"])?.get("large")) ?: asUrl(asJsonObject(obj["images"])?.get("common")),
                externalIds = mapOf("bangumi" to id),
                rating = asDouble(asJsonObject(obj["rating"])?.get("score"))?.takeIf { it > 0.0 },
                castMembers = castMembers,
                seasonCount = asInt(obj["eps"]) ?: asInt(obj["total_episodes"]),
                sourceUrl = "https://bgm.tv/subject/$id",
            )
        }

        /**
         * Accepts forms like "12", "12.", ".5" and "1e3" with an optional sign.
         */
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val duplicateSuffixPattern = RegexFactory.toRegex("""\s*\(\d+\)$""")
        private val discPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
        private val dateFormatter: DateTimeFormatter
        private val idPattern: Regex
    }
}
