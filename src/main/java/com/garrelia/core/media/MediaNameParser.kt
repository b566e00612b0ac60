/*
 * Turns media file paths into episode, film, music track and album records using only the file
 * name and the names of its parent folders. Each parser splits the path with File and runs an
 * ordered list of regular expressions through matchGroups. It then cleans the captured text with
 * helpers such as normalizeSeparators, stripQualityTags and parseTitleAndYear. Folder names act as
 * fallbacks: a season folder supplies the season and show, a film folder can supply the year, and
 * a disc folder supplies the disc number and is skipped when looking for the album folder.
 */
package com.garrelia.core.media

import java.io.File

object MediaNameParser {

    data class Episode(
        val show: String?,
        val year: Int?,
        val season: Int?,
        val number: Int,
        val title: String?,
    )

    data class Film(
        val title: String,
        val year: Int?,
        val part: Int?,
    )

    data class Track(
        val number: Int?,
        val disc: Int?,
        val title: String,
        val artist: String?,
    )

    data class Album(
        val title: String,
        val artist: String?,
        val year: Int?,
    )

    /**
     * The first pattern that matches decides the result, and null means nothing matched. For
     * example "Show.Name.S01E02.Title.720p" gives prefix "Show.Name", season 1, number 2 and rest
     * ".Title.720p"; the rest is cleaned to the title "Title". Extra episode markers such as "E03"
     * after the first are consumed but dropped.
     */
    fun parseEpisode(path: String): Episode? {
        val file = File(path)
        val nameWithoutExtension = file.nameWithoutExtension
        val parentName = file.parentFile?.name.orEmpty()
        val dirSeason = parseSeasonNumber(parentName)
        /**
         * The grandparent folder is read as the show only when the parent folder is a season
         * folder.
         */
        val dirShow = if (dirSeason != null) file.parentFile?.parentFile?.name else null

        // Patterns are tried in order: S01E02, 1x02, 第N集, "episode N", and a bare eNN inside a season folder.
        val match = matchGroups(
            "^(.*?)[\\s._\\-\\[]*[Ss](\\d{1,2})[\\s._-]*[Ee](\\d{1,3})(?:[\\s._-]*[Ee]?\\d{1,3}(?=[\\s._\\-\\]]|$))*(.*)$",
            nameWithoutExtension,
        )?.let {
            EpisodeMatch(it[1], it[2].toIntOrNull(), it[3].toIntOrNull() ?: 0, it[4])
        } ?: matchGroups(
            "^(.*?)[\\s._-]+(\\d{1,2})x(\\d{2,3})(?=[\\s._-]|\$)(.*)\$",
            nameWithoutExtension,
        )?.let {
            EpisodeMatch(it[1], it[2].toIntOrNull(), it[3].toIntOrNull() ?: 0, it[4])
        } ?: matchGroups(
            "^(.*?)\\s*第\\s*(\\d+)\\s*[集话話回](.*)\$",
            nameWithoutExtension,
        )?.let {
            // A "第N季" season marker inside the prefix supplies the season and is then removed so
            // it does not end up in the show name.
            val season = matchGroups("第\\s*(\\d+)\\s*季", it[1])?.let { season -> season[1].toIntOrNull() }
            EpisodeMatch(it[1].replace(Regex("第\\s*\\d+\\s*季"), ""), season, it[2].toIntOrNull() ?: 0, it[3])
        } ?: matchGroups(
            "(?i)^(.*?)(?:^|[\\s._-])(?:episode|ep)[\\s._-]*(\\d{1,3})(?=[\\s._-]|\$)(.*)\$",
            nameWithoutExtension,
        )?.let {
            EpisodeMatch(it[1], null, it[2].toIntOrNull() ?: 0, it[3])
        } ?: (if (dirSeason != null) {
            matchGroups(
                "(?i)^(.*?)(?:^|[\\s._-])e(\\d{2,3})(?=[\\s._-]|\$)(.*)\$",
                nameWithoutExtension,
            )?.let { EpisodeMatch(it[1], null, it[2].toIntOrNull() ?: 0, it[3]) }
        } else {
            null
        }) ?: return null

        /**
         * Number 0 only comes from the fallback for unparsable digits, and it is accepted only if
         * a season was found.
         */
        if (match.number <= 0 && match.season == null) return null

        val fromDir = dirShow?.let(::parseTitleAndYear)
        val fromPrefix = parseTitleAndYear(normalizeSeparators(match.prefix))
        /**
         * The show name from the folder wins over the one from the file name, and empty names fall
         * through; if both are empty the show is null.
         */
        val show = fromDir?.first?.takeIf(String::isNotEmpty) ?: fromPrefix.first.takeIf(String::isNotEmpty)
        val title = normalizeSeparators(stripQualityTags(match.rest)).trim(' ', '-', '–', '—', ':', '.')
        return Episode(
            show = show,
            year = fromDir?.second ?: fromPrefix.second,
            season = match.season ?: dirSeason,
            number = match.number,
            title = title.takeIf(String::isNotEmpty),
        )
    }

    /**
     * The whole name must match, so "Season 02" gives 2 but "My Show Season 2" gives null;
     * "Specials" maps to season 0.
     */
    fun parseSeasonNumber(name: String): Int? {
        if (name.equals("Specials", ignoreCase = true)) return 0
        matchGroups("(?i)^(?:season|series|saison|staffel|temporada)[\\s._-]*(\\d{1,3})$", name)?.let {
            return it[1].toIntOrNull()
        }
        matchGroups("(?i)^s(\\d{1,2})$", name)?.let {
            return it[1].toIntOrNull()
        }
        matchGroups("^第\\s*(\\d+)\\s*季$", name)?.let {
            return it[1].toIntOrNull()
        }
        return null
    }

    /**
     * For "Movie.Name.2010.1080p.cd2", the part suffix gives part 2 and base "Movie Name 2010
     * 1080p". Stripping " 1080p" leaves "Movie Name 2010", which splits into the title "Movie
     * Name" and the year 2010.
     */
    fun parseFilm(path: String): Film? {
        val file = File(path)
        val raw = normalizeSeparators(file.nameWithoutExtension)
        var base = raw
        var part: Int? = null
        matchGroups("(?i)^(.*?)[\\s._-]*(?:cd|disc|disk|part|pt)[\\s._-]*(\\d{1,2})$", raw)?.let {
            base = it[1]
            part = it[2].toIntOrNull()
        }
        val cleaned = stripQualityTags(base)
        var (title, year) = parseTitleAndYear(cleaned)
        if (year == null) {
            // Take the year from the folder only when the folder names the same film.
            val parentName = file.parentFile?.name.orEmpty()
            val dir = parseTitleAndYear(normalizeSeparators(parentName))
            if (dir.second != null && dir.first.equals(title, ignoreCase = true)) {
                year = dir.second
            }
        }
        // Returns null when cleaning leaves no title.
        if (title.isEmpty()) return null
        return Film(title, year, part)
    }

    /**
     * For "1-05 Artist - Song", the disc and track form gives disc 1 and number 5. The text before
     * the first " - " becomes the artist "Artist", and the title is "Song". A disc number in the
     * file name replaces the one from the folder.
     */
    fun parseTrack(path: String): Track {
        val file = File(path)
        val nameWithoutExtension = file.nameWithoutExtension
        val parentName = file.parentFile?.name.orEmpty()
        var number: Int? = null
        var disc = parseDiscNumber(parentName)
        var title = nameWithoutExtension

        val match = matchGroups("^(\\d{1,2})[-.](\\d{1,3})[\\s._-]+(.*)$", nameWithoutExtension)
        if (match != null) {
            disc = match[1].toIntOrNull()
            number = match[2].toIntOrNull()
            title = match[3]
        } else {
            val short = matchGroups("^(\\d{1,3})(?:[\\s._]*[-–.)][\\s._]*|[\\s_]+)(.*)$", nameWithoutExtension)
            // A remainder is required, so a name that is only a number keeps it as the title and
            // sets no track number.
            if (short != null && short[2].isNotEmpty()) {
                number = short[1].toIntOrNull()
                title = short[2]
            }
        }

        var artist: String? = null
        val splitTitle = title.split(" - ")
        if (splitTitle.size >= 2) {
            artist = splitTitle[0].trim().takeIf(String::isNotEmpty)
            // Only the first " - " splits, so later dashes stay in the title.
            title = splitTitle.drop(1).joinToString(" - ")
        }
        title = title.trim().ifEmpty { nameWithoutExtension }

        return Track(
            number = number,
            disc = disc,
            title = title,
            artist = artist,
        )
    }

    /**
     * Accepts names such as "CD2", "Disc 1 of 2", "Album (CD1)" or "Disc 2 - Bonus", ending at a
     * bracket, a dash or colon tail, or the end of the name. Otherwise a "第N张"-style count found
     * anywhere in the name is used.
     */
    fun parseDiscNumber(name: String): Int? {
        matchGroups(
            "(?i)(?:^|[\\s._\\-\\[\\(])(?:cd|disc|disk)[\\s._-]*(\\d{1,2})(?:\\s*of\\s*\\d{1,2})?(?:[\\]\\)]|\\s*[-–:].*)?\$",
            name,
        )?.let {
            return it[1].toIntOrNull()
        }
        return matchGroups("第\\s*(\\d+)\\s*[张張碟枚]", name)?.let { it[1].toIntOrNull() }
    }

    fun parseAlbum(path: String): Album {
        val file = File(path)
        var dir = file.parentFile
        // Skip a disc folder so the album folder above it is used.
        if (dir != null && parseDiscNumber(dir.name) != null &&
            matchGroups("(?i)^[\\s._\\-\\[\\(]*(?:cd|disc|disk|第)", dir.name) != null
        ) {
            dir = dir.parentFile
        }
        val dirName = dir?.name.orEmpty()
        val cleaned = dirName
        // For "Artist - Album (2001)", this gives artist "Artist", title "Album" and year 2001;
        // the folder name is not run through normalizeSeparators.
        val (titlePart, year) = parseTitleAndYear(cleaned)
        val parts = titlePart.split(" - ")
        return if (parts.size >= 2) {
            Album(
                title = parts.drop(1).joinToString(" - ").trim(),
                artist = parts[0].trim(),
                year = year,
            )
        } else {
            Album(
                title = titlePart,
                artist = null,
                year = year,
            )
        }
    }

    /**
     * prefix holds the text before the episode marker and rest the text after it.
     */
    private data class EpisodeMatch(
        val prefix: String,
        val season: Int?,
        val number: Int,
        val rest: String,
    )

    /**
     * Removes everything from the first known tag to the end of the name, so
     * "Title.1080p.x264-GRP" becomes "Title". A tag must follow a separator and be followed by a
     * separator or the end.
     */
    private val QUALITY_TAG_REGEX = Regex(
        "(?i)[\\s._\\-\\[\\(]+(?:480p|576p|720p|1080p|1080i|2160p|4k|uhd|hdr|web[\\s._-]?dl|webrip|web|bluray|blu[\\s._-]?ray|bdrip|brrip|hdtv|dvdrip|dvd|x264|x265|h[\\s._]?264|h[\\s._]?265|hevc|xvid|divx|aac|ac3|dts|remux|proper|repack|extended|unrated)(?:[\\s._\\-\\]\\)].*)?\$",
    )

    /**
     * Keyed by pattern text, and guarded by locking on the map itself.
     */
    private val regexCache = HashMap<String, Regex>()

    /**
     * A bracketed year is tried first, and the text after the bracket is dropped. A bare year
     * needs a title before it, so "2012" alone stays a title with no year. Only years 1900 to 2099
     * are recognised.
     */
    fun parseTitleAndYear(value: String): Pair<String, Int?> {
        val bracketed = matchGroups("^(.*?)[\\s._]*[\\(\\[]((?:19|20)\\d{2})[\\)\\]](.*)\$", value)
        if (bracketed != null) {
            return bracketed[1].trim() to bracketed[2].toIntOrNull()
        }
        val bare = matchGroups("^(.+?)[\\s._]+((?:19|20)\\d{2})(?:[\\s._].*)?\$", value)
        if (bare != null) {
            return bare[1].trim() to bare[2].toIntOrNull()
        }
        return value.trim() to null
    }

    /**
     * "My_Show.Name" becomes "My Show Name", but in "My Show.Name" the dot is kept because the
     * name already has a space.
     */
    fun normalizeSeparators(value: String): String {
        // Dots and underscores count as separators only when the name has no spaces.
        val replaceDots = !value.contains(' ')
        val withSeparators = if (replaceDots) value.replace('.', ' ').replace('_', ' ') else value
        return withSeparators.trim(' ', '-', '_', '.')
    }

    fun stripQualityTags(value: String): String =
        QUALITY_TAG_REGEX.replace(value, "")

    // Compiled patterns are cached and shared across threads.
    fun matchGroups(pattern: String, input: String): List<String>? {
        val regex = synchronized(regexCache) {
            regexCache.getOrPut(pattern) { Regex(pattern) }
        }
        // The lock covers only the cache lookup, and matching runs outside it. find is unanchored
        // unless the pattern anchors itself, and index 0 of the result is the whole match.
        return regex.find(input)?.groupValues
    }
}
