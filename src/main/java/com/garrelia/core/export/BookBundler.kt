package com.garrelia.core.export

import com.garrelia.core.media.MediaInfo
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.FontFile
import java.io.File
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Book file bundling, export planning and directory scanning operations.
 */
object BookBundler {

    val skippedExtensions: Set<String> =
        setOf("calibre_highlights", "crtheme", "ttf", "otf", "ttc", "woff", "woff2")

    private val imageExtensions = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "tif", "tiff"
    )

    val documentExtensions: Set<String> = setOf(
        "fb2", "fbz", "odt", "rtf", "htmlz", "txtz", "pmlz", "tcr"
    )

    private fun File.getLowerExtension(): String = extension.lowercase()

    /** A file of the device library that is gone from the disk; a server's file is never missing. */
    private val BookFile.isMissing: Boolean
        get() = url.startsWith("file:") && runCatching { !File(URI(url)).exists() }.getOrDefault(false)

    fun isImageFile(file: File): Boolean =
        file.getLowerExtension() in imageExtensions

    fun isBookFile(file: File): Boolean {
        val ext = file.getLowerExtension()
        // Hidden files, metadata.opf, sidecar, font and image files are never books, even if
        // BookFormat knows the extension.
        if (file.name.startsWith(".") ||
            ext == "opf" ||
            ext in skippedExtensions ||
            ext in imageExtensions
        ) return false

        return ext in documentExtensions ||
                BookFormat.fromExtension(ext) != null
    }

    /**
     * Copy a book's files into `<root>/book/<base>/`, then optionally zip the directory
     * into `<root>/zip/<base>.zip` and delete the source directory.
     *
     * @param root root export directory
     * @param base file base name (without extension)
     * @param parts which files to copy
     * @param zip whether to zip the output
     * @param includeOpf whether to write metadata.opf and cover.jpg
     * @return list of produced files (the zip file if zip=true, otherwise the individual files)
     */
    fun bundleBook(
        record: BookRecord,
        base: String,
        parts: List<Part>,
        root: File,
        zip: Boolean,
        includeOpf: Boolean = true,
        cover: ByteArray? = null,
        highlights: ByteArray? = null,
        themeFile: File? = null,
        fontFiles: List<File> = emptyList(),
        media: MediaInfo? = null
    ): List<File> {
        val bookDir = File(File(root, "book"), base)
        // mkdirs returns false for an existing directory, which is fine since copies below
        // overwrite.
        if (!bookDir.mkdirs()) { /* directory may already exist, proceed */ }

        val producedFiles = mutableListOf<File>()
        for (part in parts) {
            val outFile = File(bookDir, part.name)
            part.file.copyTo(outFile, overwrite = true)
            producedFiles.add(outFile)
        }

        if (includeOpf) {
            // The cover is written before the OPF, which refers to it by name only when cover
            // bytes were given.
            cover?.let { bytes ->
                val coverFile = File(bookDir, "cover.jpg")
                coverFile.writeBytes(bytes)
                producedFiles.add(coverFile)
            }

            val opf = OpfCodec.buildOpf(
                record = record,
                calibreId = record.calibreId,
                coverHref = if (cover != null) "cover.jpg" else null,
                info = media
            )
            val opfFile = File(bookDir, "metadata.opf")
            opfFile.writeText(opf)
            producedFiles.add(opfFile)
        }

        highlights?.let { bytes ->
            val hiliteFile = File(bookDir, "$base.calibre_highlights")
            hiliteFile.writeBytes(bytes)
            producedFiles.add(hiliteFile)
        }

        themeFile?.let { src ->
            val themeOut = File(bookDir, "$base.crtheme")
            src.copyTo(themeOut, overwrite = true)
            producedFiles.add(themeOut)
        }

        for (fontFile in fontFiles) {
            val fontOut = File(bookDir, fontFile.name)
            // A font is copied only if no file of that name exists in the book directory yet, so
            // the first font with a given name is kept.
            if (!fontOut.exists()) {
                fontFile.copyTo(fontOut)
                producedFiles.add(fontOut)
            }
        }

        // Without zipping, the book directory stays and its files are returned.
        if (!zip) return producedFiles

        val zipFile = File(File(root, "zip"), "$base.zip")
        writeZip(producedFiles, base, zipFile)
        // The directory is removed only after the zip is fully written.
        bookDir.deleteRecursively()
        return listOf(zipFile)
    }

    data class Part(val file: File, val name: String)

    // ---------- Format listing ----------

    /** Formats of a book's present files with their file counts, preferred formats first. */
    fun formatCounts(record: BookRecord): List<Pair<String, Int>> {
        val preferred = listOf(
            BookFormat.epub, BookFormat.kepub, BookFormat.azw3, BookFormat.mobi,
            BookFormat.pdf, BookFormat.cbz, BookFormat.djvu, BookFormat.txt
        )
        val files = record.files.filter { !it.isMissing }
        /**
         * withIndex records first-seen order, which breaks ties between formats of equal rank, so
         * unknown formats keep their order from the record.
         */
        return files.map { it.formatName.uppercase() }
            .distinct()
            .withIndex()
            .sortedWith(compareBy<IndexedValue<String>>({ formatRank(files, preferred, it.value) }, { it.index }))
            .map { (_, format) ->
                val first = files.first { it.formatName.equals(format, ignoreCase = true) }
                // The format string comes from the first matching file, so its original case is
                // returned, not the uppercased key.
                first.formatName to files.count { it.formatName.equals(format, ignoreCase = true) }
            }
    }

    /** Position of a format in the preferred list; unknown formats sort after all preferred ones. */
    private fun formatRank(files: List<BookFile>, preferred: List<BookFormat>, format: String): Int {
        val file = files.first { it.formatName.equals(format, ignoreCase = true) }
        // Formats with no BookFormat, or one outside the preferred list, all rank as
        // preferred.size.
        return file.format?.let { type -> preferred.indexOf(type).takeIf { it >= 0 } } ?: preferred.size
    }

    // ---------- Export planning ----------

    /**
     * Plan the output names for the requested formats of a book and, optionally, of a second book.
     * Formats without any present file are reported as missing.
     */
    fun planExport(
        record: BookRecord,
        formats: List<String>,
        omitBasePrefix: Boolean,
        extraRecord: BookRecord? = null,
        extraFormats: List<String> = emptyList()
    ): ExportPlan {
        val namer = FileNameBuilder()
        val base = namer.buildFileName(record, "")
        val planned = mutableListOf<Planned>()
        val missing = mutableListOf<String>()
        for (format in formats) {
            addPlanned(missing, planned, namer, record, base, record, format, !omitBasePrefix)
        }
        if (extraRecord != null) {
            for (format in extraFormats) {
                // Extra formats are always prefixed with the main book's base and named from the
                // main record, so they sit beside the main files.
                addPlanned(missing, planned, namer, record, base, extraRecord, format, true)
            }
        }
        return ExportPlan(base, planned, missing)
    }

    private fun addPlanned(
        missing: MutableList<String>,
        planned: MutableList<Planned>,
        namer: FileNameBuilder,
        record: BookRecord,
        base: String,
        source: BookRecord,
        format: String,
        prefixBase: Boolean
    ) {
        val files = source.files.filter { !it.isMissing && it.formatName.equals(format, ignoreCase = true) }
        if (files.isEmpty()) {
            missing.add(format)
            return
        }
        if (files.size == 1) {
            // A single file takes the plain base name for its format; numbered track names apply
            // only to two or more files.
            planned.add(Planned(source, files[0], namer.buildFileName(record, files[0].formatName)))
            return
        }
        // Several files of one format: name them as numbered tracks
        val tracks = matchTracks(files, source.media)
        tracks.forEachIndexed { index, (file, title) ->
            val extension = file.fileName.substringAfterLast('.', "")
            planned.add(
                Planned(
                    source,
                    file,
                    (if (prefixBase) "$base " else "") + formatFileName(index + 1, tracks.size, title, extension)
                )
            )
        }
    }

    class ExportPlan(
        val base: String,
        val files: List<Planned>,
        val missing: List<String>
    ) {
        /** The media block of a book with its tracks renamed to their planned names. */
        fun exportMedia(record: BookRecord, extraRecord: BookRecord?): MediaInfo? {
            // Keys pair the book id with the file name, so same-named files in the main and extra
            // book map to different planned names.
            val names = files.associate { (it.book.id to it.file.fileName) to it.name }
            return mediaWithNames(names, record)
                ?: extraRecord?.takeIf { extra -> files.any { it.book.id == extra.id } }
                    ?.let { mediaWithNames(names, it) }
        }

        private fun mediaWithNames(names: Map<Pair<String, String>, String>, record: BookRecord): MediaInfo? {
            val media = record.media ?: return null
            val tracks = media.tracks.mapNotNull { track ->
                names[record.id to track.file]?.let { track.copy(file = it) }
            }
            // Tracks without a planned file are dropped; a block left with no tracks gives null.
            return media.copy(tracks = tracks).takeIf { it.tracks.isNotEmpty() }
        }
    }

    data class Planned(val book: BookRecord, val file: BookFile, val name: String)

    /** Walk a directory tree and return all regular files, sorted by path. */
    fun listFilesRecursive(dir: File): List<File> =
        dir.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.path }
            .toList()

    /** Find a sibling file with a specific extension: prefer exact stem match, else sole sibling. */
    fun findSiblingWithExtension(file: File, extension: String): File? {
        val folder = file.parentFile ?: return null
        val siblings = folder.listFiles()
            ?.filter { it.isFile && it.extension.equals(extension, ignoreCase = true) }
            ?.sortedBy { it.name }
            ?: return null

        // Sorting by name makes the exact-stem pick deterministic; without one, a sibling is
        // returned only if exactly one matches.
        return siblings.firstOrNull {
            it.nameWithoutExtension.equals(file.nameWithoutExtension, ignoreCase = true)
        } ?: siblings.singleOrNull()
    }

    /** List the files in the same directory as the given file whose extension is in the reader's supported set. */
    fun listReaderFiles(file: File): List<File> {
        val folder = file.parentFile ?: return emptyList()
        return folder.listFiles()
            ?.filter { it.isFile && it.getLowerExtension() in FontFile.supportedExtensions }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    // ---------- Recording detection ----------

    /**
     * A folder grouped as an audiobook / podcast recording.
     *
     * @property folder the folder path containing the tracks
     * @property tracks audio/video tracks in playback order
     * @property media the parsed media block (null if detected from file listing alone)
     */
    data class Recording(
        val folder: String,
        val tracks: List<File>,
        val media: MediaInfo?
    )

    fun groupRecordings(allFiles: List<File>): Map<String, Recording> {
        val result = mutableMapOf<String, Recording>()

        // Filter out hidden files and __MACOSX
        val candidates = allFiles.filter { f ->
            !f.name.startsWith(".") && !f.path.contains("__MACOSX")
        }

        // Group by parent folder path
        val folders = candidates.groupBy { it.parentFile?.path ?: "" }

        for ((folder, folderFiles) in folders) {
            val hasOpf = folderFiles.any { it.name.equals("metadata.opf", ignoreCase = true) }
            val opfMedia = if (hasOpf) {
                val opfFile = folderFiles.first { it.name.equals("metadata.opf", ignoreCase = true) }
                // A read or parse failure gives null and the folder goes through the listing-based
                // detection below.
                runCatching {
                    OpfCodec.parseOpf(opfFile.readBytes())?.media
                }.getOrNull()
            } else null

            if (opfMedia != null) {
                // Recording via OPF
                val trackIndex = opfMedia.sortedTracks.withIndex().associate { (i, t) -> t.file to i }
                val tracks = folderFiles.filter { f ->
                    f.getLowerExtension() in BookFormat.audioExtensions ||
                    f.getLowerExtension() in BookFormat.videoExtensions
                }.sortedWith(compareBy<File> { f ->
                    trackIndex[f.name] ?: Int.MAX_VALUE
                }.thenComparator { a, b -> compareNatural(a.name, b.name) }) // name tiebreak

                if (tracks.isNotEmpty()) {
                    result[folder] = Recording(folder, tracks, opfMedia)
                }
            } else {
                // Fallback: OPF-less detection
                val audios = folderFiles.filter { f ->
                    f.getLowerExtension() in BookFormat.audioExtensions
                }
                // Without usable OPF media, at least two audio files are needed to count as a
                // recording.
                if (audios.size < 2) continue

                val hasVideo = folderFiles.any { f ->
                    f.getLowerExtension() in BookFormat.videoExtensions
                }
                if (hasVideo) continue

                // Check book content: set of non-audio file stems
                val allBooks = folderFiles.filter { f ->
                    f.getLowerExtension() !in BookFormat.audioExtensions && isBookFile(f)
                }
                val bookStems = allBooks.map { f -> f.nameWithoutExtension.lowercase() }.toSet()

                // Files of two or more distinct book names mean the audio cannot be tied to one
                // book.
                if (bookStems.size > 1) continue // multiple distinct book basenames

                val stem = bookStems.firstOrNull() ?: ""
                // Without an OPF, every audio file must be named after the single book
                if (!hasOpf) {
                    if (stem.isEmpty()) continue
                    if (!audios.all { f -> f.nameWithoutExtension.lowercase().startsWith(stem) }) continue
                }

                // Tracks order by the numbers after the shared stem, so "book 2" comes before
                // "book 10".
                val sorted = audios.sortedWith { a, b -> compareTrackNames(stem, a, b) }

                result[folder] = Recording(folder, sorted, null)
            }
        }

        return result
    }

    // ---------- Track matching ----------

    /**
     * Matches a book format's source files to their title-bearing tracks.
     *
     * @return list of (file, title) pairs, tracked first then in natural name order
     */
    fun matchTracks(
        formatFiles: List<BookFile>,
        media: MediaInfo?
    ): List<Pair<BookFile, String>> {
        val fileLookup = formatFiles.associateBy { it.fileName }
        val result = mutableListOf<Pair<BookFile, String>>()

        for (track in media?.sortedTracks ?: emptyList()) {
            val f = fileLookup[track.file]
            if (f != null) {
                result.add(f to track.title)
            }
        }

        // Distinct by file name
        val distinct = result.distinctBy { it.first.fileName }

        val usedNames = distinct.map { it.first.fileName }.toSet()

        val remaining = formatFiles.filter { it.fileName !in usedNames }
            .sortedWith(Comparator { a, b -> compareNatural(a.fileName, b.fileName) })
            .map { file ->
                file to file.fileName.substringBeforeLast('.')
            }

        return distinct + remaining
    }

    // ---------- Naming ----------

    /**
     * Generate a zero-padded name with title.
     *
     * @param position 1-based position of the track
     * @param count total number of tracks (determines zero-padding width, at least 2)
     * @param title track title (may be empty)
     * @param extension file extension without leading dot (may be empty)
     * @return e.g. "02 - Introduction.mp3" (count=10)
     */
    fun formatFileName(position: Int, count: Int, title: String, extension: String): String {
        // Padding width grows with the track count but never drops below two: count=9 gives "07",
        // count=150 gives "007".
        val width = maxOf(2, count.toString().length)
        val prefix = position.toString().padStart(width, '0')

        // Path separators, wildcard and quote characters and control whitespace become spaces so
        // the title can sit in one file name; the result is trimmed and then cut to 80 characters.
        val safeTitle = title.map { c ->
            if (c in "/\\:?%*|\"<>\n\r\t") ' ' else c
        }.joinToString("").trim()

        val base = if (safeTitle.isEmpty()) {
            prefix
        } else {
            prefix + " - " + safeTitle.take(80)
        }

        return if (extension.isEmpty()) base else "$base.$extension"
    }

    // ---------- Natural ordering ----------

    /** Natural string comparison: digit runs compared numerically, rest case-insensitive. */
    fun compareNatural(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            if (a[i].isDigit() && b[j].isDigit()) {
                var ea = i
                while (ea < a.length && a[ea].isDigit()) ea++
                var eb = j
                while (eb < b.length && b[eb].isDigit()) eb++

                val na = a.substring(i, ea).trimStart('0')
                val nb = b.substring(j, eb).trimStart('0')
                // Digit runs of different length differ in value, so the longer run is the larger
                // number: "track10" sorts after "track2".
                if (na.length != nb.length) return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0) return c

                i = ea
                j = eb
            } else {
                val ca = a[i].lowercaseChar()
                val cb = b[j].lowercaseChar()
                val c = ca.compareTo(cb)
                if (c != 0) return c
                i++
                j++
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return (a.length - i) - (b.length - j)
    }

    // ---------- Zip ----------

    /** Write a list of files into a ZIP under a prefixed directory name. */
    fun writeZip(files: List<File>, dirName: String, out: File) {
        val parent = out.parentFile
        parent?.mkdirs()
        ZipOutputStream(out.outputStream().buffered()).use { zip ->
            for (file in files) {
                // Entries are flat under dirName and named after each file, so names in the list
                // must be unique.
                val entry = ZipEntry("$dirName/${file.name}")
                zip.putNextEntry(entry)
                file.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    // ---------- Comparator helpers ----------

    /** Orders tracks by the numbers in their names after the book stem, then naturally by full name. */
    private fun compareTrackNames(stem: String, a: File, b: File): Int {
        val numbersA = extractNumbers(a.nameWithoutExtension.lowercase(), stem)
        val numbersB = extractNumbers(b.nameWithoutExtension.lowercase(), stem)
        // Names with the same number sequence fall back to natural order of the full name, so the
        // ordering stays total.
        return compareNumbers(numbersA, numbersB).takeIf { it != 0 } ?: compareNatural(a.name, b.name)
    }

    private fun extractNumbers(name: String, stem: String): List<Int> {
        // The stem is removed first so digits inside the book name do not take part in ordering.
        val sans = if (stem.isNotEmpty() && name.startsWith(stem)) {
            name.substring(stem.length)
        } else {
            name
        }
        return Regex("[0-9]+").findAll(sans)
            .map { it.value.take(9).toInt() }
            .toList()
    }

    private fun compareNumbers(a: List<Int>, b: List<Int>): Int {
        val len = minOf(a.size, b.size)
        for (i in 0 until len) {
            if (a[i] != b[i]) return a[i].compareTo(b[i])
        }
        // When all shared numbers match, the name with fewer numbers sorts first.
        return a.size.compareTo(b.size)
    }
}
