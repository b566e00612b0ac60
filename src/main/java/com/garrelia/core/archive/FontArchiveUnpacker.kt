package com.garrelia.core.archive

import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontFile
import java.io.File
import java.util.zip.ZipFile

/**
 * Turns ZIP archives into usable fonts, and lists the fonts an archive holds.
 */
object FontArchiveUnpacker {

    /** Font file types the app accepts, judged by name. */
    private val FONT_EXTENSIONS: Set<String> = setOf("ttf", "otf", "ttc")

    /** A file in an archive, with the sizes the archive itself declares. */
    data class Entry(
        val path: String,
        /** Bytes the entry takes inside the archive. */
        val compressedSize: Long,
        /** Bytes its contents unpack to (-1 if the archive does not say). */
        val uncompressedSize: Long,
    )

    /** A font file kept out of an archive, and why. */
    sealed class UnpackProblem {
        /** A name that is absolute, holds a backslash, or has a `..` segment: unpacking such
         * a file could write outside the destination folder (Zip Slip). */
        data class UnsafePath(val path: String) : UnpackProblem()

        /** One font larger than the per-font ceiling. */
        data class TooLarge(val path: String) : UnpackProblem()

        /** The archive holds more files than the entry ceiling allows. */
        data class TooManyFiles(val count: Int) : UnpackProblem()

        /** The fonts in it would take more room unpacked than the total ceiling allows. */
        data object TooLargeInAll : UnpackProblem()

        /** The problem in words for the user. */
        fun describe(): String = when (this) {
            is UnsafePath -> Localizer.localize("%1\$@: its path leads out of the archive's folder", path)
            is TooLarge -> Localizer.localize("%1\$@: too large for a font", path)
            is TooManyFiles -> Localizer.localize("The archive holds %1\$@ files, too many to look through", count)
            TooLargeInAll -> Localizer.localize("The fonts in it would take too much room unpacked")
        }
    }

    /**
     * Caps that run before anything is unpacked.
     *
     * The per-font bound is checked against both sizes the archive declares, the total bound
     * against the declared uncompressed sizes, so an archive whose "font" unpacks to gigabytes
     * is refused instead of being unpacked first.
     */
    data class Limits(
        val maxEntries: Int = 2000,
        val maxFontBytes: Long = 50L * 1024 * 1024,
        val maxTotalBytes: Long = 300L * 1024 * 1024,
    )

    /** The result of looking through an archive before anything is unpacked. */
    data class Inspection(
        /** The files to unpack, in archive order. */
        val fonts: List<Entry> = emptyList(),
        /** Paths of files the archive holds but that are not fonts, for the user to see. */
        val skipped: List<String> = emptyList(),
        /** Archive files dropped because unzipping them would step outside the folder, or
         * because a font in it unpacks to more than the per-font ceiling or would pile up past
         * the per-archive ceiling. */
        val problems: List<UnpackProblem> = emptyList(),
    )

    /** Reads the archive's table of entries without decompressing anything. Throws
     * [ZipException] for a file that is not a ZIP archive; the caller names the file. */
    fun inspect(file: File, limits: Limits = Limits()): Inspection {
        /**
         * Sizes come from the archive's own directory and can be -1 when it does not state them.
         */
        val entries = ZipFile(file).use { zip ->
            ArrayList<Entry>().also { out ->
                for (entry in zip.entries()) {
                    out += Entry(
                        path = entry.name,
                        compressedSize = entry.compressedSize,
                        uncompressedSize = entry.size,
                    )
                }
            }
        }

        // The count is known from the directory alone; archives with too many entries are
        // refused outright.
        if (entries.size > limits.maxEntries) {
            // The early return reports nothing as skipped and lists no fonts, whatever the entries
            // were.
            return Inspection(problems = listOf(UnpackProblem.TooManyFiles(entries.size)))
        }

        val fonts = mutableListOf<Entry>()
        val skipped = mutableListOf<String>()
        val problems = mutableListOf<UnpackProblem>()
        var totalBytes = 0L
        for (entry in entries) {
            val path = entry.path
            // Directories, macOS metadata, and AppleDouble sidecars are never fonts.
            val basename = if (path.endsWith("/")) "" else path.trimEnd('/').substringAfterLast('/')
            if (path.endsWith("/") || path.startsWith("__MACOSX/") ||
                basename.startsWith("._") || basename == ".DS_Store" || basename.isEmpty()
            ) {
                continue
            }
            // A name without a dot gives an empty extension and is skipped. The comparison ignores
            // case, so "FONT.TTF" counts as a font.
            if (basename.substringAfterLast('.', "").lowercase() !in FONT_EXTENSIONS) {
                skipped += path
                continue
            }
            // Absolute paths, backslashes, and `..` segments could lead out of the destination.
            if (path.startsWith("/") || path.contains('\\') || path.split('/').contains("..")) {
                problems += UnpackProblem.UnsafePath(path)
                continue
            }
            // One font's worth of ceiling, checked against both declared sizes.
            if (entry.compressedSize > limits.maxFontBytes || entry.uncompressedSize > limits.maxFontBytes) {
                problems += UnpackProblem.TooLarge(path)
                continue
            }
            // An unknown size (-1) adds nothing to the total.
            totalBytes += entry.uncompressedSize.coerceAtLeast(0)
            fonts += entry
        }

        // Over the total ceiling, the archive yields no fonts at all.
        if (totalBytes > limits.maxTotalBytes) {
            // The per-font problems and skipped paths are kept. Only the fonts are withheld.
            return Inspection(emptyList(), skipped, problems + UnpackProblem.TooLargeInAll)
        }
        return Inspection(fonts, skipped, problems)
    }

    /** Extracts the given font entries of the archive into [destination] and returns the files
     * written, with filename collisions (two cuts that both call themselves `LinLibertine.ttf`,
     * say) kept apart, plus the paths that could not be unpacked. Entries that turn out larger
     * than their declared size are not kept. Throws [ZipException] when the file is not a
     * readable ZIP archive; the caller names the file in its messages. */
    fun unpack(
        inspection: Inspection,
        archive: File,
        destination: File,
    ): Pair<List<File>, List<String>> {
        // If the folder cannot be made, each font fails on its own when opened for writing and is
        // reported as unpackable.
        destination.mkdirs()
        val written = mutableListOf<File>()
        val unpackable = mutableListOf<String>()
        val usedNames = mutableSetOf<String>()
        ZipFile(archive).use { zip ->
            for (fontEntry in inspection.fonts) {
                // Flatten: only the filename matters, whatever folder the archive stores it in.
                val basename = fontEntry.path.substringAfterLast('/')
                // Every entry here passed the extension check in inspect, so the basename always
                // holds a dot and the extension is never empty.
                val stem = basename.substringBeforeLast('.', basename)
                val extension = basename.substringAfterLast('.', "")
                var target = basename
                var counter = 2
                while (target.lowercase() in usedNames) {
                    // Names are compared without regard to case. For example, "Font.ttf",
                    // "font.TTF", "Font.ttf" become "Font.ttf", "font 2.TTF", "Font 3.ttf".
                    target = "$stem $counter.$extension"
                    counter++
                }
                val output = File(destination, target)
                // One entry fails on its own: a font pack with one torn or dishonest file
                // should not cost the rest of its fonts.
                val outcome = runCatching {
                    // The entry is looked up again by path. A path this archive no longer holds
                    // fails on its own, as "missing".
                    val entry = zip.getEntry(fontEntry.path)
                        ?: error("missing")
                    // The declared size is enforced again, against the bytes actually read.
                    val ceiling = if (fontEntry.uncompressedSize >= 0) fontEntry.uncompressedSize
                        else Long.MAX_VALUE
                    // This counts the bytes actually decompressed, not the sizes the archive
                    // declares.
                    var unpacked = 0L
                    zip.getInputStream(entry).use { input ->
                        output.outputStream().use { out ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                unpacked += read
                                // The check runs before the write, so the chunk that crosses the
                                // declared size never reaches disk, and the partial file is
                                // deleted when the failure is caught.
                                if (unpacked > ceiling) error("larger than its archive says")
                                out.write(buffer, 0, read)
                            }
                        }
                    }
                    output
                }.onFailure { output.delete() }
                    .getOrNull()
                // A name is reserved only after a successful write, so a later entry with the same
                // name can still take the plain name.
                if (outcome != null) {
                    usedNames += target.lowercase()
                    written += outcome
                } else {
                    unpackable += fontEntry.path
                }
            }
        }
        return written to unpackable
    }

    /** Everything found in a batch of imported files, with the unpacked files left on disk. */
    data class Plan(
        /** The imported archives themselves, for the caller to keep and show. */
        val archives: List<String>,
        /** Files now ready to install: unpacked fonts, and fonts taken as they were. */
        val files: List<File>,
        /** Distinct family names of the ready fonts, sorted. */
        val families: List<String>,
        /** Files inside archives that were not fonts, each prefixed with its archive's name. */
        val skipped: List<String>,
        /** What went wrong, each message prefixed with the file's name. */
        val problems: List<String>,
        /** The folder holding the unpacked files; removed by [delete]. */
        val folder: File,
    )

    /**
     * Looks through imported batches: archives are unpacked into [folder] (each in its own
     * subfolder), files that are not archives are copied there as they are, and everything is
     * checked with [FontFile] before it counts as a usable font. A file that is not what its
     * name claims becomes a problem for the user to read.
     */
    fun plan(sources: List<Pair<String, File>>, folder: File): Plan {
        val archives = mutableListOf<String>()
        val files = mutableListOf<File>()
        /**
         * A sorted set keeps family names distinct and in order, however many files share one.
         */
        val families = sortedSetOf<String>()
        val skipped = mutableListOf<String>()
        val problems = mutableListOf<String>()

        fun registerFont(file: File, label: String) {
            // A file that does not parse is deleted, so the folder keeps only files listed in the
            // plan.
            val parsed = FontFile.parseFontFile(file)
            if (parsed == null) {
                problems += Localizer.localize("%1\$@: not a font this device can use", label)
                file.delete()
            } else {
                files += file
                families += parsed.family
            }
        }

        /**
         * Each source unpacks or copies into a subfolder named by its index, so two imports with
         * the same name never overwrite each other.
         */
        sources.forEachIndexed { index, (name, file) ->
            val subfolder = File(folder, index.toString())
            // Only the name decides whether a file is an archive. The ".zip" check ignores case.
            if (!name.lowercase().endsWith(".zip")) {
                runCatching {
                    subfolder.mkdirs()
                    val target = File(subfolder, name.substringAfterLast('/'))
                    file.copyTo(target, overwrite = true)
                    target
                }.onSuccess { registerFont(it, name) }
                    .onFailure { problems += "$name: ${it.message ?: it.javaClass.simpleName}" }
                return@forEachIndexed
            }
            archives += name
            // The archive file itself is compared with the total ceiling before its directory is
            // even read.
            if (file.length() > Limits().maxTotalBytes) {
                problems += Localizer.localize("%1\$@: too large to look into", name)
                return@forEachIndexed
            }
            // Any failure while reading the directory, not only a non-ZIP file, ends up as this
            // message.
            val inspection = runCatching { inspect(file, Limits()) }.getOrNull()
            if (inspection == null) {
                problems += Localizer.localize("%1\$@: not a ZIP archive that can be read", name)
                return@forEachIndexed
            }
            skipped += inspection.skipped.map { "$name: $it" }
            problems += inspection.problems.map { "$name: ${it.describe()}" }
            runCatching { unpack(inspection, file, subfolder) }
                .onSuccess { (unpacked, unpackable) ->
                    problems += unpackable.map { Localizer.localize("%1\$@: %2\$@ could not be unpacked", name, it) }
                    // Each font is labelled with its archive's name and its unpacked file name,
                    // which may carry a collision counter.
                    unpacked.forEach { registerFont(it, "$name: ${it.name}") }
                }
                .onFailure { problems += "$name: ${it.message ?: it.javaClass.simpleName}" }
        }
        return Plan(archives, files, families.toList(), skipped, problems, folder)
    }

    /** Removes the plan's folder and the files still in it. */
    fun delete(plan: Plan) {
        // Every file in the plan's files list sits under this folder, so those files are removed
        // as well.
        plan.folder.deleteRecursively()
    }
}
