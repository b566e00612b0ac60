package com.garrelia.core.media

/**
 * Normalized, format-independent view of a media file's embedded tags and
 * metadata, built from a raw key/value metadata map.
 *
 * Each field looks up the common spellings of its key across tag formats
 * (e.g. ID3 frames such as TIT2, Vorbis comments, MP4 atoms). Lookups are
 * exact, so the keys are expected in lowercase.
 */
data class MediaTags(private val values: Map<String, String> = emptyMap()) {

    // First non-empty value among the given keys, in order.
    private fun firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { values[it]?.takeIf(String::isNotEmpty) }

    // --- Common fields ------------------------------------------------------

    fun title(): String? = firstNonBlank("title", "tit2")

    /**
     * A value such as "A feat. B / C" yields [A, B, C].
     */
    fun artists(): List<String> =
        splitArtists(firstNonBlank("artist", "artists", "performer", "tpe1"))

    fun album(): String? = firstNonBlank("album", "talb")

    fun albumArtists(): List<String> =
        splitArtists(firstNonBlank("album_artist", "albumartist", "album artist", "tpe2", "band"))

    fun composers(): List<String> =
        splitArtists(firstNonBlank("composer", "tcom"))

    fun directors(): List<String> =
        splitArtists(firstNonBlank("director", "directors", "directed_by"))

    fun genres(): List<String> =
        splitArtists(firstNonBlank("genre", "tcon"))

    /**
     * Only the current number is kept: "3/12" and "03" both give 3.
     */
    fun trackNumber(): Int? = parseNumberPair(firstNonBlank("track", "tracknumber", "trck", "part_number")).first

    fun discNumber(): Int? = parseNumberPair(firstNonBlank("disc", "discnumber", "disk", "tpos")).first

    /** Leading date component (up to 10 characters), only when it starts with a four-digit year. */
    fun date(): String? {
        val raw = firstNonBlank("date", "date_released", "year", "originaldate", "tdrc", "tyer") ?: return null
        // Keep only the leading date/year component, drop any time suffix.
        val head = raw.take(10)
        // The first four characters must be digits: "2019-05-03T10:00" gives "2019-05-03", while
        // "May 2019" gives null.
        return if (head.length >= 4 && head.take(4).all(Char::isDigit)) head else null
    }

    fun year(): Int? = date()?.take(4)?.toIntOrNull()

    fun description(): String? = firstNonBlank("synopsis", "description", "summary", "comment", "comments", "longdesc")

    /** Embedded lyrics (lyrics/unsyncedlyrics/uslt), else the first key starting with `lyrics-`. */
    fun lyrics(): String? =
        firstNonBlank("lyrics", "unsyncedlyrics", "uslt")
            ?: values.entries.firstOrNull { it.key.startsWith("lyrics-") }?.value

    fun isCompilation(): Boolean {
        val flag = firstNonBlank("compilation", "tcmp", "cpil")
        // Flag values are compared case-insensitively, so "True" and "YES" both count.
        if (flag != null && flag.lowercase() in setOf("1", "true", "yes")) return true
        // Without a flag, a "Various Artists" album artist, in any case and after splitting, marks
        // a compilation.
        return albumArtists().any { it.equals("Various Artists", ignoreCase = true) }
    }

    // --- TV ------------------------------------------------------------------

    fun show(): String? = firstNonBlank("show", "tvshow", "series", "tvsh")

    fun seasonNumber(): Int? = parseNumberPair(firstNonBlank("season_number", "season", "tvsn")).first

    fun episodeNumber(): Int? = parseNumberPair(firstNonBlank("episode_sort", "episode_number", "episode", "tves")).first

    fun publisher(): String? = firstNonBlank("network", "tvnn", "publisher", "label", "organization")

    // --- External IDs -------------------------------------------------------

    fun externalIds(): Map<String, String> = buildMap {
        // For each ID the first key present wins, so the release group ID is used only when no
        // album ID is set.
        firstNonBlank("musicbrainz_albumid", "musicbrainz album id", "musicbrainz_releasegroupid")?.let { put("musicbrainz", it) }
        firstNonBlank("imdb", "imdb_id", "imdbid")?.let { put("imdb", it) }
        firstNonBlank("tmdb", "tmdb_id", "tmdbid")?.let { put("tmdb", it) }
    }

    companion object {
        /** Splits names joined with the separators tag editors commonly use. */
        fun splitArtists(raw: String?): List<String> {
            // A missing tag gives an empty list, never a list holding one empty name.
            if (raw == null) return emptyList()
            // Every separator is first turned into ';', then the value is split on it.
            return raw.replace(" / ", ";")
                .replace(" feat. ", ";")
                .replace(" feat ", ";")
                .replace(" ft. ", ";")
                .replace(" featuring ", ";")
                .replace(" Feat. ", ";")
                .replace(" Ft. ", ";")
                .replace("\u3001", ";")
                .replace("\u0000", ";")
                .split(';')
                .map(String::trim)
                .filter(String::isNotEmpty)
        }

        /** Parses "3/12"-style `current/total` numbers; a side is null when missing or not numeric. */
        fun parseNumberPair(raw: String?): Pair<Int?, Int?> {
            if (raw == null) return null to null
            // With limit = 2, anything after a second slash stays in the total side, so "1/2/3"
            // yields (1, 2).
            val parts = raw.split('/', limit = 2).map(String::trim)
            val first = parts.firstOrNull()?.let(::leadingNumber)
            val second = if (parts.size > 1) leadingNumber(parts[1]) else null
            return first to second
        }

        /**
         * Digits are read only up to the first non-digit: "03a" gives 3, while "-1", "" and values
         * too large for Int give null.
         */
        private fun leadingNumber(value: String): Int? = value.takeWhile(Char::isDigit).toIntOrNull()
    }
}
