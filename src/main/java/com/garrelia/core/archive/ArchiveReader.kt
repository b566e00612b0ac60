/*
 * Reads zip, RAR (both header styles), 7z, tar, gzipped tar and plain gzip archives: the format is
 * picked from the file's leading bytes, and one per-format loop hands each regular entry to a
 * callback. Listing, full extraction and filtered extraction all go through that loop. The
 * callback gets the entry and an opener that copies the entry's bytes into a given stream, and it
 * returns false to stop early. During full extraction a progress tracker turns bytes into progress
 * against the archive's on-disk size. For tar and gzip it counts raw bytes read; for the other
 * formats it scales bytes written by the ratio of compressed to uncompressed size.
 */
package com.garrelia.core.archive

import com.garrelia.core.export.ProgressContext
import com.garrelia.core.localization.Localizer
import com.github.junrar.Archive
import com.github.junrar.rarfile.FileHeader
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.UUID
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/** Lists the entries of an archive, whatever its format. */
class ArchiveReader(private val archiveFile: File) {

    private enum class ArchiveFormat { zip, rar, rar5, sevenZ, tar, tgz, gz }

    /** A regular file inside the archive. [size] is the uncompressed size, or -1 when unknown. */
    data class ArchiveEntry(val path: String, val size: Long, val index: Int) {
        override fun toString() = "Entry(path=$path, size=$size, index=$index)"
    }

    class ArchiveException(message: String) : Exception(message)

    /**
     * This must stay above entries: property initializers run in order, and entries reads format.
     */
    private val format: ArchiveFormat = Extractor.detectFormat(archiveFile)

    /**
     * Built eagerly in the constructor, so a file that cannot be read fails here with
     * ArchiveException. The opener is never called, so only entry metadata is walked. A plain gzip
     * file yields one entry of size -1.
     */
    val entries: List<ArchiveEntry> = mutableListOf<ArchiveEntry>().apply {
        Extractor.forEachEntry(archiveFile, format, null) { entry, _ ->
            add(entry)
            true
        }
    }

    /**
     * A named companion, so extract and extractMatching are called on the class, while its private
     * helpers stay reachable from the instance initializers.
     */
    companion object Extractor {

        private fun detectFormat(file: File): ArchiveFormat {
            // 263 bytes covers the five-character tar marker at offset 257, which ends at byte
            // 262.
            val header = ByteArray(263)
            // An unreadable file gives n = 0, so no signature matches. It then also fails the tar
            // fallback and ends in the exception.
            val n = runCatching { file.inputStream().use { it.readNBytes(header, 0, header.size) } }
                .getOrDefault(0)
            fun matches(signature: List<Int>, offset: Int) =
                n >= offset + signature.size && signature.indices.all { header[offset + it] == signature[it].toByte() }
            fun matches(signature: String, offset: Int) = matches(signature.map { it.code }, offset)

            // The first match wins, so the eight-byte rar5 signature must be tried before the
            // four-character one.
            return when {
                matches(listOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00), 0) -> ArchiveFormat.rar5
                matches("Rar!", 0) -> ArchiveFormat.rar
                matches(listOf(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C), 0) -> ArchiveFormat.sevenZ
                matches("PK", 0) -> ArchiveFormat.zip
                matches(listOf(0x1F, 0x8B), 0) -> if (isGzippedTar(file)) ArchiveFormat.tgz else ArchiveFormat.gz
                matches("ustar", 257) -> ArchiveFormat.tar
                else -> {
                    // A file with a tar or cbt extension but no marker is still taken as tar,
                    // provided it has at least a full 263-byte header.
                    if (file.extension.lowercase() in setOf("tar", "cbt") && n >= 263) ArchiveFormat.tar
                    else throw ArchiveException(
                        Localizer.localize("\u201c%1\$@\u201d is not an archive the app can open.", file.name)
                    )
                }
            }
        }

        private fun isGzippedTar(file: File): Boolean {
            // The first 263 decompressed bytes are checked for the tar marker. Any failure,
            // including a short or corrupt stream, yields false, so the file is treated as plain
            // gzip.
            return runCatching {
                gzipOrClose(BufferedInputStream(file.inputStream())).use { gz ->
                    val probe = gz.readNBytes(263)
                    probe.size >= 262 &&
                        "ustar".indices.all { probe[257 + it] == "ustar"[it].code.toByte() }
                }
            }.getOrDefault(false)
        }

        // -- Extract --

        fun extract(archive: File, dest: File) {
            val format = detectFormat(archive)
            // This computes the uncompressed size for the progress ratio by opening and listing
            // the archive a second time.
            val progress = ProgressTracker(archive.length(), uncompressedSize(archive, format))
            forEachEntry(archive, format, progress) { entry, open ->
                val relPath = EntryPaths.normalizePath(entry.path) ?: return@forEachEntry true
                val out = File(dest, relPath)
                // This creates any missing directories for nested entry paths.
                out.parentFile?.mkdirs()
                // Wrapping with the tracker lets bytes written drive progress. Closing the wrapper
                // closes the buffered file stream too.
                out.outputStream().buffered().use { open(progress.wrap(it)) }
                true
            }
            // This pushes any remainder so the report ends at the full archive size.
            progress.finish()
        }

        /** Extract only entries matching [filter] into [dest]. Returns extracted files. */
        fun extractMatching(archive: File, dest: File, filter: (String) -> Boolean): List<File> {
            val format = detectFormat(archive)
            dest.mkdirs()
            val collected = mutableListOf<File>()
            forEachEntry(archive, format, null) { entry, open ->
                val name = entry.path
                // Entries under __MACOSX, or whose file name starts with a dot, are skipped before
                // the filter is consulted.
                if (name.contains("__MACOSX/") || name.substringAfterLast('/').startsWith(".")) return@forEachEntry true
                // The filter sees the raw entry path, not the normalized one.
                if (EntryPaths.normalizePath(name) == null || !filter(name)) return@forEachEntry true

                // Output is flattened to the last path segment, so entries from different folders
                // can collide.
                var out = File(dest, name.substringAfterLast('/'))
                // On a collision a four-character prefix taken from a random UUID is added, for
                // example "3f2a-page.jpg". A second collision with that new name is not checked.
                if (out.exists()) out = File(dest, "${UUID.randomUUID().toString().take(4)}-${name.substringAfterLast('/')}")
                out.outputStream().buffered().use { open(it) }
                collected.add(out)
                true
            }
            return collected
        }

        private fun uncompressedSize(file: File, format: ArchiveFormat): Long {
            return when (format) {
                // Only these formats store per-entry sizes up front. Summing them takes a full
                // listing, and any failure gives 0, which turns off write-based progress in wrap.
                ArchiveFormat.zip, ArchiveFormat.rar, ArchiveFormat.rar5, ArchiveFormat.sevenZ ->
                    runCatching { ArchiveReader(file).entries.sumOf { it.size } }.getOrDefault(0L)
                else -> 0L
            }
        }

        // -- Per-format iteration --

        private fun forEachEntry(archive: File, format: ArchiveFormat,
                                 progress: ProgressTracker?,
                                 onEntry: (ArchiveEntry, (OutputStream) -> Unit) -> Boolean) {
            // Every failure is surfaced as ArchiveException with a localized message.
            try {
                when (format) {
                    ArchiveFormat.zip -> ZipFile.builder().setFile(archive).get().use { zip ->
                        var i = 0
                        for (entry in Collections.list(zip.entries)) {
                            // Symbolic links are skipped along with directories, so only regular
                            // file data is extracted.
                            if (entry.isDirectory || entry.isUnixSymlink) continue
                            val cont = onEntry(ArchiveEntry(entry.name, entry.size, i++)) { out ->
                                copyZipEntry(zip, entry, out)
                            }
                            if (!cont) return
                        }
                    }
                    ArchiveFormat.sevenZ -> SevenZFile.builder().setFile(archive).get().use { sz ->
                        var i = 0
                        while (true) {
                            val entry = sz.nextEntry ?: break
                            // Entries with no data stream are skipped as well as directories.
                            if (entry.isDirectory || !entry.hasStream()) continue
                            val cont = onEntry(ArchiveEntry(entry.name, entry.size, i++)) { out ->
                                copySevenZEntry(sz, entry, out)
                            }
                            if (!cont) return
                        }
                    }
                    ArchiveFormat.rar -> Archive(archive).use { rar ->
                        if (rar.isEncrypted) throw ArchiveException(
                            Localizer.localize("\u201c%1\$@\u201d is locked with a password.", archive.name)
                        )
                        var i = 0
                        for (header in rar.fileHeaders) {
                            if (header.isDirectory) continue
                            // Backslash separators are turned into '/' so later path checks and
                            // the split on '/' work the same as for other formats.
                            val name = header.fileName.replace('\\', '/')
                            val cont = onEntry(ArchiveEntry(name, header.fullUnpackSize, i++)) { out ->
                                copyRarEntry(rar, header, out)
                            }
                            if (!cont) return
                        }
                    }
                    ArchiveFormat.rar5 -> Rar5Reader(archive).use { rar ->
                        var i = 0
                        while (true) {
                            val header = rar.nextHeader() ?: break
                            // This is mapped to the localized password message in the catch below.
                            if (header.isEncrypted) throw Rar5Reader.Rar5LockedException("locked")
                            if (!header.isFile) continue
                            val cont = onEntry(ArchiveEntry(header.name, header.size, i++)) { out ->
                                copyRar5Entry(rar, out)
                            }
                            if (!cont) return
                        }
                    }
                    ArchiveFormat.tar, ArchiveFormat.tgz -> {
                        // For tar formats progress comes from raw bytes read here, compressed
                        // bytes for tgz, because uncompressedSize returns 0 and wrap adds nothing.
                        val counted = CountingInputStream(BufferedInputStream(archive.inputStream()), progress)
                        val source = if (format == ArchiveFormat.tgz) gzipOrClose(counted) else counted
                        TarArchiveInputStream(source).use { tar ->
                            var i = 0
                            while (true) {
                                val entry = tar.nextEntry ?: break
                                if (!entry.isFile) continue
                                val cont = onEntry(ArchiveEntry(entry.name, entry.size, i++)) { out ->
                                    copyTarEntry(tar, out)
                                }
                                if (!cont) return
                            }
                        }
                    }
                    ArchiveFormat.gz -> {
                        val counted = CountingInputStream(BufferedInputStream(archive.inputStream()), progress)
                        gzipOrClose(counted).use { gz ->
                            // A gzip stream holds a single entry; its name comes from the gzip
                            // header when present, else from the archive's file name.
                            val fromHeader = gz.metaData.fileName?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                            // For example, "notes.txt.gz" becomes "notes.txt", and a file named
                            // just ".gz" becomes "file".
                            val name = fromHeader ?: archive.name.removeSuffix(".gz").removeSuffix(".GZ").ifEmpty { "file" }
                            // The callback's result is ignored because there is no further entry
                            // to stop before.
                            onEntry(ArchiveEntry(name, -1, 0)) { out -> copyGzipEntry(gz, out) }
                        }
                    }
                }
            } catch (error: ArchiveException) {
                // Already localized, so it is rethrown as is rather than wrapped a second time.
                throw error
            } catch (ignored: Rar5Reader.Rar5LockedException) {
                throw ArchiveException(Localizer.localize("\u201c%1\$@\u201d is locked with a password.", archive.name))
            } catch (error: Exception) {
                throw ArchiveException(
                    Localizer.localize("\u201c%1\$@\u201d could not be read: %2\$@", archive.name, error.message ?: error.javaClass.simpleName)
                )
            }
        }

        // -- Per-format copy --

        private fun copyZipEntry(zip: ZipFile, entry: ZipArchiveEntry, out: OutputStream) {
            zip.getInputStream(entry).use { it.copyTo(out, 256 * 1024) }
        }

        private fun copySevenZEntry(sz: SevenZFile, entry: SevenZArchiveEntry, out: OutputStream) {
            // The returned stream is not closed here.
            sz.getInputStream(entry).copyTo(out, 256 * 1024)
        }

        private fun copyRarEntry(archive: Archive, header: FileHeader, out: OutputStream) {
            archive.extractFile(header, out)
        }

        private fun copyRar5Entry(rar: Rar5Reader, out: OutputStream) {
            rar.extract(out)
        }

        private fun copyTarEntry(tar: TarArchiveInputStream, out: OutputStream) {
            tar.copyTo(out, 256 * 1024)
        }

        /** A gzip stream over [input]; [input] is closed when the gzip header can't be read. */
        private fun gzipOrClose(input: InputStream): GzipCompressorInputStream =
            runCatching { GzipCompressorInputStream(input) }.onFailure { input.close() }.getOrThrow()

        private fun copyGzipEntry(gz: GzipCompressorInputStream, out: OutputStream) {
            gz.copyTo(out, 256 * 1024)
        }
    }

    private class CountingInputStream(stream: InputStream, private val progress: ProgressTracker?) : FilterInputStream(stream) {
        /**
         * At end of stream (-1), and for zero-length reads, nothing is counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) progress?.advance(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) progress?.advance(it) }
    }

    /**
     * totalSize is the archive's on-disk length, and all reports are in that unit. When
     * ProgressContext.fromCoroutine returns null, every report is skipped.
     */
    private class ProgressTracker(private val totalSize: Long, private val uncompressedSize: Long) {
        private val reporter = ProgressContext.fromCoroutine()
        private var done = 0L
        private var extractionFraction = 0.0

        init { reporter?.addTotal(totalSize) }

        /**
         * This takes a byte count from CountingInputStream and adds it to what has already been
         * reported.
         */
        fun advance(bytes: Int) { updateProgress(done + bytes) }

        fun wrap(out: OutputStream): OutputStream {
            // Without a known uncompressed size or a reporter, the stream is returned unwrapped
            // and no write-based progress is made.
            if (uncompressedSize <= 0 || reporter == null) return out
            return object : OutputStream() {
                /**
                 * Single bytes go through the array overload so they are counted too.
                 */
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len)
                    // For example, with totalSize 100 and uncompressedSize 400, writing 40 bytes
                    // adds 40 × 100 / 400 = 10. The fraction is kept as a Double so small writes
                    // are not lost to rounding.
                    extractionFraction += len.toDouble() * totalSize / uncompressedSize
                    updateProgress(extractionFraction.toLong())
                }
                override fun flush() = out.flush()
                override fun close() = out.close()
            }
        }

        private fun updateProgress(value: Long) {
            // Reports are capped at totalSize and only ever move forward, so overshooting
            // estimates never add more than the total.
            val clamped = minOf(value, totalSize)
            if (clamped > done) { reporter?.addDone(clamped - done); done = clamped }
        }

        /**
         * If done is already at totalSize, this adds 0. Otherwise the remainder is added in one
         * step, for example 10 when 90 of 100 were reported.
         */
        fun finish() { reporter?.addDone(maxOf(totalSize - done, 0)) }
    }
}
