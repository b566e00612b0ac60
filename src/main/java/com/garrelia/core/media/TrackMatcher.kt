package com.garrelia.core.media

import java.text.Normalizer

/**
 * Matches playlist entries against a list of track candidates. A resolved entry becomes
 * a [PlaylistItem]; unresolved entries are reported in [Found.missing].
 *
 * A filename match when multiple candidates share a filename is disambiguated by the
 * album from the entry's parent directories; by the title as a fallback. Title+artist
 * matching is a separate pass for entries with no filename match at all.
 */
object TrackMatcher {

    data class Candidate(
        val book: String,
        val file: String,
        val title: String,
        val artists: List<String>,
        val album: String?,
        val duration: Double?,
    ) {
        fun toPlaylistItem() = PlaylistItem(
            book = book,
            file = file,
            title = title,
            artists = artists,
            album = album,
            duration = duration,
        )
    }

    /** Lowercase, strip diacritics, and keep only letters/digits — for loose name compare. */
    fun normalizeName(s: String): String {
        // NFKD splits accented letters into base letter plus combining mark so the marks can be
        // dropped, e.g. "Café Noir!" becomes "cafenoir".
        val stripped = Normalizer.normalize(s, Normalizer.Form.NFKD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .lowercase()
        return stripped.filter { it.isLetterOrDigit() }
    }

    data class Found(
        val items: List<PlaylistItem>,
        val missing: List<M3uPlaylistCodec.PlaylistEntry>,
    )

    fun matchTracks(
        entries: List<M3uPlaylistCodec.PlaylistEntry>,
        candidates: List<Candidate>,
    ): Found {
        val byFileLower = candidates.groupBy { it.file.lowercase() }
        val items = mutableListOf<PlaylistItem>()
        val missing = mutableListOf<M3uPlaylistCodec.PlaylistEntry>()

        for (entry in entries) {
            // Filenames compare case-insensitively; an unknown filename yields an empty pool
            // rather than null.
            var pool = byFileLower[entry.fileName.lowercase()] ?: emptyList()
            if (pool.size > 1) {
                val dirNorms = entry.parentDirectories.map(::normalizeName)
                val albumMatches = pool.filter { c ->
                    val album = c.album ?: return@filter false
                    // Substring match, so an album name embedded in a longer directory name still
                    // counts. Candidates without an album never pass this filter.
                    dirNorms.any { it.contains(normalizeName(album)) }
                }
                // Narrowing only applies when something matched, so a failed filter never empties
                // a non-empty pool.
                if (albumMatches.isNotEmpty()) pool = albumMatches
                if (pool.size > 1 && entry.title != null) {
                    val tn = normalizeName(entry.title)
                    val titleMatches = pool.filter { normalizeName(it.title) == tn }
                    if (titleMatches.isNotEmpty()) pool = titleMatches
                }
            }
            // Runs only when no filename matched. The artist check is skipped when the entry has
            // no artist.
            if (pool.isEmpty() && entry.title != null) {
                val tn = normalizeName(entry.title)
                val an = entry.artist?.let(::normalizeName)
                pool = candidates.filter { c ->
                    normalizeName(c.title) == tn &&
                        (an == null || c.artists.any { normalizeName(it) == an })
                }
            }
            // Remaining ties resolve to the earliest candidate in input order.
            val hit = pool.firstOrNull()
            if (hit != null) items.add(hit.toPlaylistItem()) else missing.add(entry)
        }
        return Found(items, missing)
    }
}
