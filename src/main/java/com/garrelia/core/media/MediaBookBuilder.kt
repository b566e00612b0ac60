package com.garrelia.core.media

import java.io.File

/**
 * Turns described sound and film files into book plans: an album per album folder (or album
 * tag), an audiobook per folder, a series per show, a film per title (its parts together). Names
 * come from the files' tags first, then from their NFO files, then from the file and folder names.
 */
object MediaBookBuilder {

    /** Image names taken as the cover of the folder they lie in, best first. */
    private val coverNames = listOf("cover", "folder", "poster", "front", "album", "thumb")

    /** Genres that mark sound files as an audiobook. */
    private val audiobookGenres = setOf("audiobook", "audiobooks", "hörbuch", "hörbücher", "livre audio", "audiolibro", "有声书")

    /**
     * The folder a media file belongs to: its own folder, or the one above it when that is a disc
     * folder ("CD1", "Disc 2"), so the discs of one album share a folder.
     */
    fun skipDiscDir(file: File): File {
        val dir = file.absoluteFile.parentFile ?: return file.absoluteFile
        return if (MediaNameParser.parseDiscNumber(dir.name) != null) dir.parentFile ?: dir else dir
    }

    /**
     * The plans for [files], each kind grouped its own way; [types] forces one kind on every file,
     * null lets each file's tags and name decide. [pictures] give covers and [details] the NFO
     * files read beside the media. Plans come in the order of their first file.
     */
    fun buildAll(
        files: List<MediaFile>,
        pictures: List<File>,
        details: Map<File, MediaNFO>,
        types: MediaType?,
    ): List<MediaBookPlan> {
        val groups = LinkedHashMap<Pair<MediaType, String>, MutableList<MediaFile>>()
        for (file in files) {
            val kind = types ?: kindOf(file)
            groups.getOrPut(kind to groupKey(kind, file)) { mutableListOf() } += file
        }
        return groups.map { (key, members) -> buildPlan(key.first, members, pictures, details) }
    }

    /** The kind a file's tags and name point to. */
    private fun kindOf(file: MediaFile): MediaType {
        val tags = file.tags
        if (file.isVideo) {
            val episode = tags.episodeNumber() != null || tags.show() != null ||
                MediaNameParser.parseEpisode(file.file.path) != null
            return if (episode) MediaType.series else MediaType.movie
        }
        val audiobook = file.file.extension.equals("m4b", ignoreCase = true) ||
            tags.genres().any { it.lowercase() in audiobookGenres }
        return if (audiobook) MediaType.audiobook else MediaType.album
    }

    /** What files of one plan share. */
    private fun groupKey(kind: MediaType, file: MediaFile): String {
        val folder = skipDiscDir(file.file).path
        return when (kind) {
            MediaType.series -> (showName(file) ?: folder).lowercase()
            MediaType.movie -> {
                val film = MediaNameParser.parseFilm(file.file.path)
                // Parts of one film ("Film.cd1", "Film.cd2") share a plan; other films stand alone.
                if (film?.part != null) "$folder|${film.title.lowercase()}|${film.year}" else file.file.path
            }
            // Albums split by their album tag inside a folder; audiobooks keep a folder together.
            MediaType.album -> "$folder|${file.tags.album()?.lowercase().orEmpty()}"
            MediaType.audiobook -> folder
        }
    }

    /** The show an episode belongs to: its tag, else its file and folder names. */
    private fun showName(file: MediaFile): String? =
        file.tags.show() ?: MediaNameParser.parseEpisode(file.file.path)?.show

    private fun buildPlan(
        kind: MediaType,
        members: List<MediaFile>,
        pictures: List<File>,
        details: Map<File, MediaNFO>,
    ): MediaBookPlan {
        val first = members.first()
        val folder = skipDiscDir(first.file)
        val nfo = planNfo(kind, members, folder, details)
        val tracks = members.map { trackOf(kind, it, details) }
        val ordered = MediaInfo(kind, tracks).sortedTracks
        val byPath = members.associateBy { it.file.path }
        val files = ordered.mapNotNull { byPath[it.file]?.file }
        val tags = first.tags

        val title: String
        val authors: List<String>
        var year: Int? = tags.year()
        when (kind) {
            MediaType.series -> {
                val episode = MediaNameParser.parseEpisode(first.file.path)
                title = nfo?.title ?: showName(first) ?: folder.name
                authors = nfo?.directors.orEmpty().ifEmpty { tags.directors() }
                year = nfo?.year ?: episode?.year ?: year
            }
            MediaType.movie -> {
                val film = MediaNameParser.parseFilm(first.file.path)
                title = nfo?.title ?: tags.title()?.takeIf { members.size == 1 } ?: film?.title ?: first.file.nameWithoutExtension
                authors = nfo?.directors.orEmpty().ifEmpty { tags.directors() }
                year = nfo?.year ?: year ?: film?.year
            }
            MediaType.album -> {
                val album = MediaNameParser.parseAlbum(first.file.path)
                title = tags.album() ?: nfo?.title ?: album.title.ifEmpty { folder.name }
                authors = tags.albumArtists().ifEmpty { nfo?.artists.orEmpty() }.ifEmpty { tags.artists() }
                    .ifEmpty { listOfNotNull(album.artist) }
                year = year ?: nfo?.year ?: album.year
            }
            MediaType.audiobook -> {
                title = tags.album() ?: nfo?.title ?: folder.name
                authors = tags.albumArtists().ifEmpty { tags.artists() }.ifEmpty { nfo?.writers.orEmpty() }
                year = year ?: nfo?.year
            }
        }
        val cover = coverFor(folder, first.file, pictures)
        return MediaBookPlan(
            kind = kind,
            title = title,
            authors = authors,
            year = year,
            genres = nfo?.genres.orEmpty().ifEmpty { tags.genres() },
            publisher = nfo?.studios?.firstOrNull() ?: nfo?.label ?: tags.publisher(),
            summary = nfo?.plot ?: tags.description(),
            identifiers = tags.externalIds() + nfo?.identifiers.orEmpty(),
            files = files,
            tracks = ordered,
            cover = cover,
            coverFromFile = if (cover == null) members.firstOrNull { it.hasPicture }?.file else null,
            cast = nfo?.cast.orEmpty(),
            originalTitle = nfo?.originalTitle,
            ageRating = nfo?.ageRating,
            rating = nfo?.rating,
            isCompilation = kind == MediaType.album && members.any { it.tags.isCompilation() },
        )
    }

    /** One file as a track: numbers and titles from its tags, else from its name. */
    private fun trackOf(kind: MediaType, file: MediaFile, details: Map<File, MediaNFO>): MediaTrack {
        val tags = file.tags
        val path = file.file.path
        val own = details[File(file.file.absoluteFile.parentFile, file.file.nameWithoutExtension + ".nfo")]
            ?: details.entries.firstOrNull { it.key.nameWithoutExtension == file.file.nameWithoutExtension && it.key.parentFile == file.file.parentFile }?.value
        return when (kind) {
            MediaType.series -> {
                val episode = MediaNameParser.parseEpisode(path)
                MediaTrack(
                    file = path,
                    title = own?.title ?: tags.title() ?: episode?.title.orEmpty(),
                    season = tags.seasonNumber() ?: own?.season ?: episode?.season,
                    number = tags.episodeNumber() ?: own?.episode ?: episode?.number,
                    duration = file.duration,
                    date = own?.aired ?: tags.date(),
                    year = tags.year(),
                    summary = own?.plot ?: tags.description(),
                )
            }
            MediaType.movie -> MediaTrack(
                file = path,
                title = tags.title() ?: file.file.nameWithoutExtension,
                number = MediaNameParser.parseFilm(path)?.part,
                duration = file.duration,
                year = tags.year(),
                date = tags.date(),
            )
            MediaType.album, MediaType.audiobook -> {
                val named = MediaNameParser.parseTrack(path)
                MediaTrack(
                    file = path,
                    title = tags.title() ?: named.title,
                    artists = tags.artists().ifEmpty { listOfNotNull(named.artist) },
                    composers = tags.composers(),
                    disc = tags.discNumber() ?: named.disc,
                    number = tags.trackNumber() ?: named.number,
                    duration = file.duration,
                    year = tags.year(),
                    date = tags.date(),
                    genres = tags.genres(),
                    lyrics = tags.lyrics(),
                )
            }
        }
    }

    /**
     * The NFO describing a whole plan: one named for the kind ("tvshow.nfo", "movie.nfo",
     * "album.nfo") in the plan's folder or the one above it, else one beside a single film.
     */
    private fun planNfo(kind: MediaType, members: List<MediaFile>, folder: File, details: Map<File, MediaNFO>): MediaNFO? {
        val rootName = when (kind) {
            MediaType.series -> "tvshow"
            MediaType.movie -> "movie"
            MediaType.album -> "album"
            MediaType.audiobook -> "book"
        }
        val places = listOfNotNull(folder, folder.parentFile).map { it.absoluteFile }
        details.entries.firstOrNull { (file, nfo) ->
            file.absoluteFile.parentFile in places && (file.nameWithoutExtension.equals(rootName, true) || nfo.kind == rootName)
        }?.let { return it.value }
        if (kind == MediaType.movie) {
            val stems = members.map { it.file.nameWithoutExtension.lowercase() }.toSet()
            return details.entries.firstOrNull { (file, _) ->
                file.absoluteFile.parentFile == folder && file.nameWithoutExtension.lowercase() in stems
            }?.value
        }
        return null
    }

    /**
     * The cover picture: an image named like a cover in the plan's folder (or the file's own
     * folder), else one named like the first file, else the only image there.
     */
    private fun coverFor(folder: File, file: File, pictures: List<File>): File? {
        val dirs = setOf(folder.absoluteFile, file.absoluteFile.parentFile)
        val near = pictures.filter { it.absoluteFile.parentFile in dirs }
        if (near.isEmpty()) return null
        for (name in coverNames) {
            near.firstOrNull { it.nameWithoutExtension.equals(name, ignoreCase = true) }?.let { return it }
        }
        near.firstOrNull { it.nameWithoutExtension.equals(file.nameWithoutExtension, ignoreCase = true) }?.let { return it }
        return near.singleOrNull()
    }
}
