package com.garrelia.core.media

import com.garrelia.core.client.BookIdentifier
import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.client.MetadataResult
import com.garrelia.core.client.htmlToParagraphs

/*
 * Mapping between media metadata results and the client and media models:
 * field-by-field fills from a picked result, and matching of tracks.
 */

/**
 * The client book model built from a media metadata result.
 */
public fun toClientBook(result: MediaMetadataResult): MetadataResult {
    val summary = result.summary.orEmpty().trim()
    // A blank or whitespace-only summary gives a null description, not empty paragraphs.
    val description = if (summary.isEmpty()) null else HtmlHelper.htmlToParagraphs(summary)
    // Sorted by key so identifier order is stable whatever the map's iteration order.
    val identifiers = result.identifiers.entries
        .sortedBy { it.key }
        .map { BookIdentifier(type = it.key, value = it.value) }
    // The full date wins; the year is used as text only when no date is given.
    val published = result.date ?: result.year?.toString()
    // Half the result's rating, clamped to 0-5 stars.
    val rating = result.rating?.let { Math.round(it / 2.0).toInt().coerceIn(0, 5) } ?: 0
    return MetadataResult(
        id = result.key,
        title = result.title,
        authors = result.creators,
        url = result.link,
        sourceName = result.source.name,
        coverURL = result.coverURL,
        rating = rating,
        description = description,
        publisher = result.publisher,
        publishedDate = published,
        identifiers = identifiers,
        tags = result.genres,
    )
}

/**
 * Pair the media's tracks with catalog entries, keyed by season and number
 * for series and by disc and number otherwise. When that leaves tracks
 * unpaired and both lists have the same length, the tracks are paired with
 * the ordered catalog by position instead.
 */
public fun matchTracks(media: MediaInfo, catalog: List<MediaMetadataTrack>): List<TrackMatch> {
    val files = media.sortedTracks
    // An empty list on either side yields no matches, so presentFields then omits tracks.
    if (files.isEmpty() || catalog.isEmpty()) return emptyList()
    val seriesKind = media.kind == MediaKind2.series
    val byKey = mutableMapOf<List<Int>, MediaMetadataTrack>()
    // getOrPut keeps the first catalog entry for each key and ignores later duplicates. Entries
    // without a number get no key and can pair only by position.
    catalog.forEach { t -> trackKey(if (seriesKind) t.season else t.disc, t.number)?.let { byKey.getOrPut(it) { t } } }
    val paired = files.mapNotNull { f ->
        trackKey(if (seriesKind) f.season else f.disc, f.number)?.let { byKey[it]?.let { t -> TrackMatch(f, t) } }
    }
    // The positional fallback replaces every key-based pair, not just the missing ones. In the
    // sort, a missing season counts as 0, a missing disc as 1, and a missing number sorts last.
    return if (paired.size < files.size && files.size == catalog.size) {
        // Catalog ordered by season, disc and number, then by original position.
        files.zip(catalog.withIndex().sortedWith(
            compareBy<IndexedValue<MediaMetadataTrack>>(
                { it.value.season ?: 0 }, { it.value.disc ?: 1 },
                { it.value.number ?: Int.MAX_VALUE }, { it.index },
            )
        ).map { it.value }) { f, t -> TrackMatch(f, t) }
    } else {
        paired
    }
}

/**
 * The optional fields [result] carries values for.
 */
public fun presentFields(media: MediaInfo, result: MediaMetadataResult): List<MediaBookField> {
    return MediaBookField.entries.filter { field ->
        when (field) {
            MediaBookField.originalTitle -> result.originalTitle.orEmpty().trim().isNotEmpty()
            MediaBookField.cast -> result.cast.isNotEmpty()
            MediaBookField.ageRating -> result.ageRating.orEmpty().trim().isNotEmpty()
            // Present only if at least one track pairs.
            MediaBookField.tracks -> matchTracks(media, result.tracks.orEmpty()).isNotEmpty()
        }
    }
}

public fun String.stripExtension(): String {
    val dot = lastIndexOf('.')
    val slash = lastIndexOf('/')
    // For example, "a/b.mp3" becomes "a/b". ".hidden" and "dir.x/file" are unchanged, because the
    // dot must come after the first character of the last path segment.
    return if (dot > slash + 1) substring(0, dot) else this
}

/**
 * The edited book with [selection]'s fields taken from [result] —
 * existing values win per field under [keepExisting].
 */
public fun mergeMetadata(
    media: MediaInfo,
    result: MediaMetadataResult,
    selection: Set<MediaBookField>,
    keepExisting: Boolean,
): MediaInfo {
    var out = media
    // A blank result value never overwrites. keepExisting blocks only fields the media already
    // has.
    if (MediaBookField.originalTitle in selection &&
        hasText(result.originalTitle) &&
        !(keepExisting && hasText(media.originalTitle))
    ) {
        out = out.copy(originalTitle = result.originalTitle)
    }
    if (MediaBookField.cast in selection &&
        result.cast.isNotEmpty() &&
        !(keepExisting && media.cast.isNotEmpty())
    ) {
        out = out.copy(cast = result.cast)
    }
    if (MediaBookField.ageRating in selection &&
        hasText(result.ageRating) &&
        !(keepExisting && hasText(media.ageRating))
    ) {
        out = out.copy(ageRating = result.ageRating)
    }
    val catalog = result.tracks
    if (MediaBookField.tracks in selection && catalog != null) {
        val byFile = mutableMapOf<String, MediaMetadataTrack>()
        for (m in matchTracks(media, catalog)) {
            // If a file is matched more than once, its first match wins.
            if (m.track.file !in byFile) byFile[m.track.file] = m.found
        }
        val tracks = media.tracks.map { track ->
            val f = byFile[track.file] ?: return@map track
            // A title equal to the file name without its extension counts as no title.
            val titledReal = hasText(track.title) && track.title != track.file.stripExtension()
            var t = track
            if (hasText(f.title) && !(keepExisting && titledReal)) t = t.copy(title = f.title)
            if (f.artists.isNotEmpty() && !(keepExisting && track.artists.isNotEmpty())) t = t.copy(artists = f.artists)
            val date = f.date
            if (date != null && hasText(date) && !(keepExisting && hasText(track.date))) {
                t = t.copy(date = date)
                // The year comes from a numeric four-character prefix, so "2019-05-01" gives 2019.
                // Otherwise the year is left as it was.
                date.take(4).toIntOrNull()?.let { t = t.copy(year = it) }
            }
            if (hasText(f.summary) && !(keepExisting && hasText(track.summary))) {
                t = t.copy(summary = f.summary)
            }
            f.number?.let {
                // Number, disc and season are filled only when the track has no number, whatever
                // keepExisting is.
                if (track.number == null) {
                    t = t.copy(number = it)
                    if (track.disc == null) t = t.copy(disc = f.disc)
                    if (track.season == null) t = t.copy(season = f.season)
                }
            }
            t
        }
        out = out.copy(tracks = tracks)
    }
    return out
}

/** The pairing key of a track: its disc or season (default 1) and its number. */
private fun trackKey(position: Int?, number: Int?): List<Int>? {
    if (number == null) return null
    // A missing disc or season defaults to 1, so it pairs with an explicit 1.
    return listOf(position ?: 1, number)
}

/**
 * Whitespace-only strings count as empty.
 */
private fun hasText(s: String?): Boolean = s.orEmpty().trim().isNotEmpty()
