package com.garrelia.core.media

import com.garrelia.core.archive.EntryPaths
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat

/**
 * Kind of media an entry holds, with helpers to infer it from the file
 * extensions of the entry's files.
 */
enum class MediaKind {
    book,
    music,
    series,
    movie;

    val label: String
        get() = when (this) {
            book -> Localizer.localize("Book")
            music -> Localizer.localize("Music")
            series -> Localizer.localize("TV Series")
            movie -> Localizer.localize("Movie")
        }

    fun toCategory(withAudiobook: Boolean): MediaCategory? = when (this) {
        book -> if (withAudiobook) MediaCategory.audiobook else null
        music -> MediaCategory.album
        series -> MediaCategory.series
        movie -> MediaCategory.movie
    }

    /**
     * Sets this kind's category on [existing], or builds a new [MediaInfo]
     * with one track per playable entry. Returns null when no entry is
     * playable or this kind has no category for the entries.
     */
    fun applyTags(existing: MediaInfo?, entries: List<String>): MediaInfo? {
        // Playability is decided by extension alone, not by file content.
        val playableEntries = entries.filter { name ->
            val ext = getFileExtension(name)
            BookFormat.videoExtensions.contains(ext) || BookFormat.audioExtensions.contains(ext)
        }
        val containsVideo = playableEntries.any { BookFormat.videoExtensions.contains(getFileExtension(it)) }
        if (playableEntries.isEmpty()) return null
        // When any entry is a video, book has no category and null is returned; audio-only books
        // become audiobooks.
        val category = toCategory(!containsVideo) ?: return null
        // An existing info keeps its tracks; only its category is replaced.
        if (existing != null) return existing.copy(kind = category)
        return MediaInfo(
            kind = category,
            tracks = playableEntries.map { name ->
                MediaTrack(file = name, title = EntryPaths.stripExtension(name))
            },
        )
    }

    companion object {
        /**
         * Infers the possible kinds from the entries' file extensions. Any
         * extension that is neither playable nor a known sidecar file (cover
         * art, NFO, subtitles, cue sheets, lyrics, text), or no playable entry
         * at all, means a book. Otherwise video, or a [known] series/movie
         * category, gives series or movie; audio gives book or music.
         */
        fun inferKinds(entries: List<String>, known: MediaCategory?): List<MediaKind> {
            val extensions = entries.map(::getFileExtension)
            val playableExtensions = extensions.filter { extension ->
                extension in BookFormat.videoExtensions || extension in BookFormat.audioExtensions
            }
            // Entries without an extension are ignored here rather than forcing a book.
            val unknownExtensions = extensions.filter { extension ->
                extension.isNotEmpty() &&
                    extension !in playableExtensions &&
                    extension !in sidecarExtensions
            }
            // A single unrecognized file, such as an epub next to mp3s, makes the entry a book
            // only.
            if (unknownExtensions.isNotEmpty() || playableExtensions.isEmpty()) {
                return listOf(MediaKind.book)
            }

            val hasVideo = playableExtensions.any { it in BookFormat.videoExtensions }
            return when {
                // A known series or movie category keeps the video kinds even when every playable
                // file is audio.
                hasVideo || known == MediaCategory.series || known == MediaCategory.movie ->
                    listOf(MediaKind.series, MediaKind.movie)
                else -> listOf(MediaKind.book, MediaKind.music)
            }
        }

        fun fromCategory(category: MediaCategory?): MediaKind = when (category) {
            MediaCategory.album -> MediaKind.music
            // Entries with no category default to book.
            MediaCategory.audiobook, null -> MediaKind.book
            MediaCategory.series -> MediaKind.series
            MediaCategory.movie -> MediaKind.movie
        }

        private val sidecarExtensions = setOf(
            "jpg",
            "jpeg",
            "png",
            "gif",
            "webp",
            "heic",
            "nfo",
            "opf",
            "srt",
            "ass",
            "ssa",
            "vtt",
            "cue",
            "lrc",
            "txt",
        )

        fun getFileExtension(entry: String): String {
            val filename = entry.substringAfterLast('/')
            val dot = filename.lastIndexOf('.')
            // With dot > 0, hidden names like ".nfo" have no extension; "Disc1/Track.MP3" gives
            // "mp3" and "a.tar.gz" gives "gz".
            return if (dot > 0) filename.substring(dot + 1).lowercase() else ""
        }
    }
}
