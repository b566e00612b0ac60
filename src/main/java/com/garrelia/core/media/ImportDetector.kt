package com.garrelia.core.media

import com.garrelia.core.export.BookBundler
import com.garrelia.core.model.BookFormat
import java.io.File

/**
 * Detects imports that consist only of audio files and renames recordings.
 */
object ImportDetector {
    /** How an audio folder or file was classified. */
    enum class MediaKind {
        audiobook, album, music;

        /** The media type for this kind; null for [music]. */
        fun toMediaType(): MediaType? = when (this) {
            audiobook -> MediaType.audiobook
            album -> MediaType.album
            music -> null
        }
    }

    /** Audio-file count for names; null when not pure audio. */
    fun countAudioFiles(names: List<String>): Int? {
        // Skips directory entries, hidden files and macOS resource entries.
        val files = names.filter {
            !it.endsWith("/") && it.substringAfterLast('/').isNotEmpty() &&
                !it.substringAfterLast('/').startsWith(".") &&
                "__MACOSX/" !in it
        }
        var audio = 0
        for (name in files) {
            val rel = name.substringAfterLast('/').lowercase()
            val ext = rel.substringAfterLast('.', "")
            when {
                // A library database or OPF file means this is not a bare audio import.
                rel == "metadata.db" || rel == "metadata.opf" -> return null
                // Audio is tested before video and book formats, so a shared extension counts as
                // audio.
                ext in BookFormat.audioExtensions -> audio += 1
                ext in BookFormat.videoExtensions -> return null
                BookBundler.isBookFile(File(rel)) -> return null
            }
        }
        // Zero audio files also gives null.
        return if (audio > 0) audio else null
    }

    /** Audio-file count of a directory; null when not pure audio. */
    fun countAudioFilesIn(root: File, files: List<File>): Int? =
        countAudioFiles(files.map { it.relativeToOrNull(root)?.invariantSeparatorsPath ?: it.name })

    /** Rename a recording to its track name via a fresh folder, so a name clash
     *  with an existing sibling cannot replace anything; the rename is
     *  best-effort and keeps the original entry on any failure. */
    fun renameRecording(entry: File, files: List<File>, name: String): Pair<File, List<File>> {
        // Example: "../x" becomes "x"; separators turn to spaces, and leading dots are dropped.
        val clean = name.replace(Regex("[/\\\\:\u0000]"), " ").trim().trimStart('.').trim()
        val safe = clean.ifEmpty { "Recording" }
        val folder = File(entry.parentFile, "${entry.name}-named")
        val target = File(folder, safe)
        // mkdirs returns false when the folder already exists, which is accepted.
        if (!folder.mkdirs() && !folder.isDirectory) return entry to files
        // Removes the empty folder so a failed rename leaves nothing behind.
        if (!entry.renameTo(target)) { folder.delete(); return entry to files }
        val mapped = files.map { file ->
            val rel = file.relativeToOrNull(entry) ?: return@map file
            File(target, rel.path)
        }
        // Returns the new parent folder, not the renamed entry.
        return folder to mapped
    }
}
