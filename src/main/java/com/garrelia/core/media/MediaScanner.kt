package com.garrelia.core.media

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import java.io.File

/**
 * Scans opened files and folders into a [MediaScan], grouping the sound and
 * film files it finds.
 *
 * Reading each file's tags is handed in as a callback ([describe]); which
 * files are media, how the sidecars split between covers and notes, and how
 * the library is listed is worked out here.
 */
object MediaScanner {

    /** Image formats that can serve as cover art. */
    val imageExtensions: Set<String> = setOf("jpg", "jpeg", "png", "webp", "gif", "heic")

    /**
     * Sidecar files kept alongside media: images, NFOs, playlists, rip
     * cue/log files, checksums and subtitles.
     */
    private val supportingExtensions: Set<String> =
        imageExtensions + setOf(
            "nfo", "cue", "log", "m3u", "m3u8", "pls", "txt", "md5", "sfv", "ffp",
            "accurip", "url", "ini", "db", "sfk",
            // Subtitles
            "srt", "ass", "ssa", "sub", "idx",
        )

    /** Is `file` a sound or film file, judged by its extension? */
    fun isMediaFile(file: File): Boolean {
        val ext = file.extension.lowercase()
        if (BookFormat.audioExtensions.contains(ext)) return true
        if (BookFormat.videoExtensions.contains(ext)) return true
        return false
    }

    /** Opened items split into media, their sidecars and everything else. */
    data class Split(
        /** The media files. */
        val media: List<File>,
        /** Images lying under a media file's folder. */
        val pictures: List<File>,
        /** NFO files lying under a media file's folder. */
        val nfos: List<File>,
        /** Everything else. */
        val rest: List<File>,
    )

    /**
     * Split picked [files] into media, sidecars and the rest. Supporting files
     * under a media file's folder are taken as sidecars; images and NFOs among
     * them are listed, the others are dropped.
     */
    fun splitFiles(files: List<File>): Split {
        // A media file sharing its folder and name with a file that is neither
        // media nor a sidecar is not treated as media.
        val unsupported = files.filter { !isMediaFile(it) && it.extension.lowercase() !in supportingExtensions }
        /**
         * Keys are the lowercased parent path plus the name without extension, so "dir/B.x" and
         * "dir/b.y" share the key "dir/b".
         */
        val unsupportedStems = unsupported.map { pathKey(it) }.toSet()
        /**
         * A media file dropped here is also not in grouped, so it ends up in rest.
         */
        val media = files.filter { isMediaFile(it) && pathKey(it) !in unsupportedStems }
        /**
         * With no media at all, images and NFOs stay in rest as well.
         */
        if (media.isEmpty()) return Split(media = emptyList(), pictures = emptyList(), nfos = emptyList(), rest = files)
        // Folder prefixes under which sidecars are claimed.
        val bounds = media.map { MediaBookBuilder.skipDiscDir(it).path + File.separator }.toSet()
        val grouped = media.toSet()
        val pictures = mutableListOf<File>()
        val nfos = mutableListOf<File>()
        val rest = files.filter { file ->
            if (file in grouped) return@filter false
            val ext = file.extension.lowercase()
            // Bounds end with a separator, so a bound "/a/b/" does not claim "/a/bc/x.jpg". The
            // prefix test is case-sensitive, unlike pathKey. A sidecar outside every bound stays
            // in rest.
            val once = ext in supportingExtensions && isUnderAnyPrefix(bounds, file)
            if (once) {
                if (ext in imageExtensions) pictures += file
                if (ext == "nfo") nfos += file
                // Claimed sidecars that are neither images nor NFOs appear in no list of the
                // result.
                return@filter false
            }
            true
        }
        return Split(media = media, pictures = pictures, nfos = nfos, rest = rest)
    }

    /** Describe [files], parse [nfos] and build a [MediaScan] for [kind]. */
    fun buildLibrary(
        files: List<File>,
        pictures: List<File>,
        nfos: List<File>,
        kind: MediaGroup?,
        describe: (File) -> MediaFile?,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): MediaScan {
        val failures = mutableListOf<String>()
        val resolved = mutableListOf<MediaFile>()

        files.forEachIndexed { index, url ->
            progress(index, files.size)
            val described = describe(url)
            if (described != null) {
                resolved += described
            } else {
                // A file that cannot be described adds a warning but does not stop the scan.
                failures += Localizer.localize("%1$@: not a sound or film file the app can read.", url.name)
            }
        }
        progress(files.size, files.size)

        // An NFO that fails to read or parse is left out.
        val parsedNfos = nfos.mapNotNull { nfo ->
            runCatching { MediaNFO.parse(nfo.readBytes()) }.getOrNull()?.let { info -> nfo to info }
        }.toMap()

        val scan = MediaScan(
            failures = failures,
            files = resolved,
            pictures = pictures,
            details = parsedNfos,
        )
        // Plans are derived from the assembled scan, and copy keeps the other fields.
        return scan.copy(plans = scan.filterPlans(kind))
    }

    /**
     * Collect media, images and NFOs from [folders] (walking directories in
     * path order) and build a [MediaScan]; any other file is only counted.
     */
    fun scanFolders(
        folders: List<File>,
        kind: MediaGroup?,
        describe: (File) -> MediaFile?,
        progress: (done: Int, total: Int) -> Unit,
    ): MediaScan {
        val files = mutableListOf<File>()
        val pictures = mutableListOf<File>()
        val nfos = mutableListOf<File>()
        var otherTotal = 0
        for (folder in folders) {
            // Visible files of the whole subtree, in path order.
            val items = if (folder.isDirectory) {
                // Only a file's own name is checked for a leading dot, so files inside dot-named
                // directories are still listed. Order is by path within one folder and follows
                // folders between them.
                folder.walkTopDown().filter { isVisibleFile(it) }.sortedBy { it.path }.toList()
            } else {
                // A path that is not a directory is taken as is, without the visibility check.
                listOf(folder)
            }
            for (item in items) {
                val ext = item.extension.lowercase()
                when {
                    isMediaFile(item) -> files += item
                    // Unlike splitFiles, every image and NFO is kept, whether or not it lies near
                    // media.
                    ext in imageExtensions -> pictures += item
                    ext == "nfo" -> nfos += item
                    else -> otherTotal++
                }
            }
        }
        val built = buildLibrary(files, pictures, nfos, kind, describe, progress)
        return built.copy(others = otherTotal)
    }

    /** An audiobook's chapters: the chapter marks of its one file (an M4B's), else its [tracks]. */
    fun countChapters(files: List<File>, tracks: Int): Int =
        files.singleOrNull()?.let { ChapterReader.readChapters(it).size }?.takeIf { it > 1 } ?: tracks

    /** One-line summary of a plan: authors, year, counts and running time. */
    fun describeMedia(plan: MediaBookPlan, format: (Double) -> String): String {
        val parts = mutableListOf<String>()
        if (plan.authors.isNotEmpty()) parts += plan.authors.joinToString(", ")
        plan.year?.let { parts += it.toString() }
        when (plan.kind) {
            MediaGroup.album -> {
                val count = plan.tracks.size
                parts += if (count == 1) Localizer.localize("1 track") else Localizer.localize("%1$@ tracks", count)
            }
            MediaGroup.audiobook -> {
                val count = countChapters(plan.files, plan.tracks.size)
                parts += if (count == 1) Localizer.localize("1 chapter") else Localizer.localize("%1$@ chapters", count)
            }
            MediaGroup.series -> {
                // Episodes without a season are not counted. The season count appears only when
                // there is more than one.
                val seasons = plan.tracks.mapNotNull { it.season }.toSet().size
                if (seasons > 1) parts += Localizer.localize("%1$@ seasons", seasons)
                val count = plan.tracks.size
                parts += if (count == 1) Localizer.localize("1 episode") else Localizer.localize("%1$@ episodes", count)
            }
            MediaGroup.movie -> {
                // A single-part movie adds no count.
                if (plan.tracks.size > 1) parts += Localizer.localize("%1$@ parts", plan.tracks.size)
            }
        }
        plan.toMediaInfo().totalRating?.let { parts += format(it) }
        return parts.joinToString(" \u00b7 ")
    }

    /** "1 h 23 min" — compact runtime for tracks and books. */
    fun formatDuration(seconds: Double): String {
        // Anything under a minute, including negative values, is shown in seconds. 59.6 s still
        // reads "60 sec".
        if (seconds < 60) return Localizer.localize("%1$@ sec", Math.round(seconds))
        // Rounded to whole minutes, so 5000 s is 83.3, which gives 83 min and "1 h 23 min". 3599 s
        // rounds to 60 min and gives "1 h".
        val minutes = Math.round(seconds / 60).toInt()
        val hours = minutes / 60
        val rest = minutes % 60
        return when {
            hours > 0 && rest > 0 -> Localizer.localize("%1$@ h %2$@ min", hours, rest)
            hours > 0 -> Localizer.localize("%1$@ h", hours)
            else -> Localizer.localize("%1$@ min", rest)
        }
    }

    /**
     * Wrap each non-empty, trimmed line of [text] in `<p>` tags, escaping
     * `&`, `<` and `>`.
     */
    fun normalizeLines(text: String): String =
        text.split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("") { toHtmlParagraph(it) }

    private fun toHtmlParagraph(text: String): String {
        // The ampersand is escaped first. Otherwise the "&" of "&lt;" and "&gt;" would be escaped
        // again.
        val escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<p>$escaped</p>"
    }

    /** A regular file whose name does not start with a dot. */
    private fun isVisibleFile(file: File): Boolean = file.isFile && !file.name.startsWith(".")

    /** Bucket key for the unsupported-file test: where a file sits, what it is called. */
    private fun pathKey(file: File): String =
        File(file.parentFile, file.nameWithoutExtension).path.lowercase()

    /** True iff the file's path starts with any prefix in `bounds`. */
    private fun isUnderAnyPrefix(bounds: Set<String>, file: File): Boolean =
        bounds.any { file.path.startsWith(it) }
}
