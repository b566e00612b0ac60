/*
 * Turns media types, metadata sources and found results into the localized text shown to the user:
 * labels for credits, publishers, release dates and items, hints on lookup and keys, a one-line
 * summary and a track code. It also builds a lookup query from a book's title, creators and date.
 * Every label and sentence goes through Localizer.localize, with counts, plural endings and source
 * names passed as arguments.
 */
package com.garrelia.core.media

import com.garrelia.core.localization.Localizer
import java.util.Locale

fun MediaType.creditLabel(): String = when (this) {
    MediaType.album -> Localizer.localize("Artist")
    MediaType.audiobook -> Localizer.localize("Author")
    MediaType.series -> Localizer.localize("Creator")
    MediaType.movie -> Localizer.localize("Director")
}

fun MediaType.creditLabelPlural(): String = when (this) {
    MediaType.album -> Localizer.localize("Artists")
    MediaType.audiobook -> Localizer.localize("Authors")
    MediaType.series -> Localizer.localize("Creators")
    MediaType.movie -> Localizer.localize("Directors")
}

fun MediaType.publisherLabel(): String = when (this) {
    MediaType.album -> Localizer.localize("Label")
    MediaType.audiobook -> Localizer.localize("Publisher")
    MediaType.series -> Localizer.localize("Network")
    MediaType.movie -> Localizer.localize("Studio")
}

fun MediaType.releaseDateLabel(): String = when (this) {
    MediaType.album, MediaType.movie -> Localizer.localize("Released")
    MediaType.audiobook -> Localizer.localize("Published")
    MediaType.series -> Localizer.localize("First Shown")
}

fun MediaType.itemsLabel(): String = when (this) {
    MediaType.album -> Localizer.localize("Tracks")
    MediaType.audiobook -> Localizer.localize("Chapters")
    MediaType.series -> Localizer.localize("Episodes")
    MediaType.movie -> Localizer.localize("Parts")
}

fun MediaType.countLabel(count: Int): String {
    // The plural ending is chosen here in English, before localizing: a count of 1 gives "1
    // track", while 0 or 2 give "0 tracks" and "2 tracks".
    val plural = if (count == 1) "" else "s"
    return when (this) {
        MediaType.album -> Localizer.localize("%1$@ track%2\$@", count, plural)
        MediaType.audiobook -> Localizer.localize("%1$@ chapter%2\$@", count, plural)
        MediaType.series -> Localizer.localize("%1$@ episode%2\$@", count, plural)
        MediaType.movie -> Localizer.localize("%1$@ part%2\$@", count, plural)
    }
}

/** The catalogues this type searches, and how they are asked. */
val MediaType.lookupHint: String
    get() {
        // Lists the display names of the sources for this type, separated by commas. If there are
        // no sources, the list in the hint is empty.
        val sources = MetadataSource.sourcesFor(this).joinToString(", ") { it.displayName }
        return when (this) {
            MediaType.album -> Localizer.localize(
                "Looks the album up by title, artist and year in the music catalogues: %1\$@. Its tracks are matched to yours by disc and number, or in turn.",
                sources,
            )
            MediaType.audiobook -> Localizer.localize(
                "Looks the audiobook up by title, author and year in %1\$@. Its chapters are matched to yours by number, or in turn.",
                sources,
            )
            MediaType.series -> Localizer.localize(
                "Looks the series up by title and year in the TV catalogues: %1\$@. Its episodes are matched to yours by season and number.",
                sources,
            )
            MediaType.movie -> Localizer.localize(
                "Looks the film up by title, director and year in the film catalogues: %1\$@.",
                sources,
            )
        }
    }

/** How to get the key a source needs. */
val MetadataSource.keyHint: String
    get() = when (this) {
        // Only tmdb, omdb and discogs have instructions; any other source gets an empty string.
        MetadataSource.tmdb ->
            Localizer.localize("A free key: sign up at themoviedb.org, then Settings › API. Either the API key or the read access token works.")
        MetadataSource.omdb ->
            Localizer.localize("A free key: ask for one at omdbapi.com/apikey.aspx; it comes by email.")
        MetadataSource.discogs ->
            Localizer.localize("A free token: sign in at discogs.com, then Settings › Developers › Generate new token.")
        else -> ""
    }

/** A short line of what is known about a found item. */
fun MediaMetadataResult.describeItem(): String {
    // The trackCount field is preferred over the number of listed tracks. When both are null, the
    // item phrase is null and is left out.
    val items = trackCount ?: tracks?.size
    val itemsPhrase = items?.let { kind.countLabel(it) }
    val lengthPhrase = runtimeMinutes?.let { Localizer.localize("%1\$@ min", it) }
    // Locale.ROOT keeps the same decimal point in every locale.
    val ratingPhrase = rating?.let { String.format(Locale.ROOT, "★ %.1f", it) }

    // listOfNotNull drops each missing part, so a result with only a year of 1999 and a rating of
    // 7.4 reads "1999 · ★ 7.4". A result with nothing known gives an empty string.
    return listOfNotNull(year?.toString(), publisher, itemsPhrase, lengthPhrase, ratingPhrase)
        .joinToString(" · ")
}

/**
 * The code of a track: like S2E5 for a series episode, disc and number when there are several discs,
 * else just its number.
 */
fun MediaMetadataResult.episodeCode(track: MediaMetadataTrack, type: MediaType): String {
    // This needs both season and number; season 2 and number 5 give "S2E5". A series track missing
    // either falls through to the disc rule.
    if (type == MediaType.series && track.season != null && track.number != null) {
        return "S${track.season}E${track.number}"
    }

    // Only with more than one disc does the disc tell the tracks apart.
    val discNumbers = tracks.orEmpty().mapNotNull { it.disc }
    // Distinct discs are counted across all of the result's tracks, not just this one. With discs
    // 1 and 2 present, disc 2 number 3 gives "2-3"; with one disc it gives "3". With no number the
    // result is empty.
    return if (discNumbers.toSet().size > 1 && track.disc != null && track.number != null) {
        "${track.disc}-${track.number}"
    } else {
        track.number?.toString().orEmpty()
    }
}

/** Builds the lookup for a book from its title, creators, date and what is known of its contents. */
fun MediaMetadataQuery.Companion.forBook(
    type: MediaType,
    title: String,
    creators: String,
    date: String,
    fallbackYear: Int?,
    info: MediaInfo?,
): MediaMetadataQuery {
    // Only the first name is kept, so "A & B" gives "A".
    val firstCreator = creators.split(" & ").firstOrNull() ?: ""
    // A placeholder creator is left out of the lookup.
    val isPlaceholder = setOf("Unknown", "Various Artists", Localizer.localize("Various Artists")).contains(firstCreator)
    val datePrefix = date.take(4)
    // The year comes from the first four characters only when they are all digits: "2003-05-01"
    // gives 2003, but "c. 2003" uses fallbackYear. An empty date passes the digit check but fails
    // toIntOrNull, so it also falls back. A year of 101 or less becomes null.
    val year = (datePrefix.takeIf { prefix -> prefix.all { it in '0'..'9' } }?.toIntOrNull() ?: fallbackYear)
        ?.takeIf { it > 101 }
    // A track count is sent only for albums and audiobooks; series and movies get null.
    val itemCount = if (type == MediaType.album || type == MediaType.audiobook) info?.tracks?.size else null
    return MediaMetadataQuery(type, title, if (isPlaceholder) "" else firstCreator, year, itemCount)
}
