/*
 * Lists the catalogues that media metadata can come from, with each one's display name, a
 * localized description and whether it needs the user's own API key or token. sourcesFor fixes
 * which sources each media kind offers and in what order. supportedKinds is derived from it by
 * reverse lookup, so that table is the single place to change availability.
 */
package com.garrelia.core.media

import com.garrelia.core.localization.Localizer

/** One metadata source for media items. */
enum class MetadataSource {
    musicBrainz,
    apple,
    deezer,
    discogs,
    tvMaze,
    tmdb,
    omdb,
    wikidata,
    bangumi,
    /**
     * The semicolon ends the constant list and is required because members follow.
     */
    douban;

    /**
     * Fixed brand names that are not passed through Localizer, unlike description.
     */
    val displayName: String
        get() = when (this) {
            musicBrainz -> "MusicBrainz"
            apple -> "Apple"
            deezer -> "Deezer"
            discogs -> "Discogs"
            tvMaze -> "TVmaze"
            tmdb -> "TMDB"
            omdb -> "OMDb"
            wikidata -> "Wikidata"
            bangumi -> "Bangumi"
            douban -> "Douban"
        }

    /**
     * Computed on each access, so the result follows whatever Localizer.localize returns at that
     * time.
     */
    val description: String
        get() = when (this) {
            musicBrainz -> Localizer.localize("The open music encyclopedia: releases, discs and tracks, labels; covers from the Cover Art Archive.")
            apple -> Localizer.localize("Apple Music's and Apple Books' catalogue: large covers, track lists, genres; audiobooks.")
            deezer -> Localizer.localize("Albums with their tracks, labels, genres and large covers.")
            discogs -> Localizer.localize("Records as they were issued: vinyl, CD, editions, labels. Needs your own token.")
            tvMaze -> Localizer.localize("Series with every episode, season by season, air dates, plots, cast and network.")
            tmdb -> Localizer.localize("The Movie Database: films and series, posters, cast and crew, seasons. Needs your own API key.")
            omdb -> Localizer.localize("IMDb's details of films and series, with ratings. Needs your own API key.")
            wikidata -> Localizer.localize("The open knowledge base: titles in many languages, directors, studios, links to the other catalogues.")
            bangumi -> Localizer.localize("Bangumi (番组计划): anime, Chinese and Japanese series and films, their music.")
            douban -> Localizer.localize("豆瓣: Chinese films, series and music, ratings and plots.")
        }

    /** Sources that need the user's own API key or token. */
    val requiresApiKey: Boolean
        get() = this == tmdb || this == omdb || this == discogs

    /**
     * The when in sourcesFor has no else branch, so a new MediaType value fails to compile until
     * it gets a list here; supportedKinds reads these lists back.
     */
    companion object {
        /** Sources offered for one kind of media, in order. */
        fun sourcesFor(kind: MediaType): List<MetadataSource> = when (kind) {
            MediaType.album -> listOf(musicBrainz, apple, deezer, discogs, douban, wikidata, bangumi)
            // Audiobooks get only two sources, so apple's supportedKinds includes audiobook while
            // deezer's does not.
            MediaType.audiobook -> listOf(apple, musicBrainz)
            MediaType.series -> listOf(tvMaze, tmdb, omdb, bangumi, douban, wikidata)
            MediaType.movie -> listOf(tmdb, omdb, douban, wikidata, bangumi)
        }
    }

    /** The kinds of media this source is offered for. */
    val supportedKinds: List<MediaType>
        get() = MediaType.values().filter { sourcesFor(it).contains(this) }
}
