package com.garrelia.core.epub

import com.github.junrar.Archive
import com.garrelia.core.archive.Rar5Reader.Rar5LockedException
import com.garrelia.core.archive.Rar5Reader
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.NaturalOrder
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * Random-access reader for a comic book archive (zip, RAR, RAR5, 7z or tar).
 *
 * [openArchive] detects the real format from the file's magic bytes and consults
 * the extension only when no magic matches. Zip and tar pages are read on demand
 * from an open handle; RAR, RAR5 and 7z pages are extracted to a temp directory
 * that [close] removes. Images are returned in natural (page1, page2, …, page10)
 * order.
 */
class ComicArchive private constructor(
    private val reader: (String) -> ByteArray?,
    names: List<String>,
    private val closer: () -> Unit,
) : Closeable {

    class UnsupportedComicException(message: String) : Exception(message)

    /** Image member names in natural page order. */
    private val pageNames: List<String> = names
        .filter { isImageName(it) && !it.substringAfterLast('/').startsWith(".") }
        .sortedWith { a, b -> compareNames(a, b) }

    val pageCount: Int get() = pageNames.size

    /** Raw bytes of the page at [index], or null when there is no such page. */
    fun readPage(index: Int): ByteArray? {
        // An out-of-range index gives null instead of throwing.
        val name = pageNames.getOrNull(index) ?: return null
        return reader(name)
    }

    override fun close() = closer()

    companion object {
        private val imageExtensions = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "avif",
        )

        // A name with no '.' is compared whole against the extensions.
        fun isImageName(name: String): Boolean =
            name.substringAfterLast('.').lowercase() in imageExtensions

        /**
         * Opens [file] as a comic using its real format — detected from the file's
         * magic bytes, with the extension consulted only as a tiebreaker. See the
         * class doc.
         */
        fun openArchive(file: File): ComicArchive {
            val header = ByteArray(HEADER_PEEK)
            // n can be less than HEADER_PEEK for a short file, so every check below is bounded by
            // n.
            val n = file.inputStream().use { it.readNBytes(header, 0, header.size) }
            // Detection from the magic bytes first, so a comic whose bytes don't
            // match its filename (a `.cbz` holding a RAR/7z payload, a `.cbr`
            // holding plain zip, …) still opens in the format it really is.
            return when {
                // RAR5 shares the `Rar!` prefix with RAR4 but continues with
                // `\x1A\x07\x01\x00`, so it is checked first.
                header.startsWithBytes(n, "Rar!") && n >= 8 && header[4] == 0x1A.toByte() &&
                    header[5] == 0x07.toByte() && header[6] == 0x01.toByte() &&
                    header[7] == 0x00.toByte() -> openRar5(file)
                header.startsWithBytes(n, "Rar!") -> openRar(file)
                // The length guard covers the six-byte signature.
                n >= 6 && SEVEN_Z_SIGNATURE.indices.all { header[it] == SEVEN_Z_SIGNATURE[it] } ->
                    openSevenZ(file)
                // The magic at offset 257 needs n of at least 262; HEADER_PEEK of 263 covers it.
                header.startsWithBytes(n, "ustar", offset = 257) -> openTar(file)
                header.startsWithBytes(n, "PK") -> openZip(file)
                // No recognised magic: `.cbt` / `.tar` open as tar, anything else as zip.
                else -> when (file.extension.lowercase()) {
                    "cbt", "tar" -> openTar(file)
                    else -> openZip(file) // `.cbz`, `.zip`, and anything unknown
                }
            }
        }

        /** True when the first [count] bytes read hold [ascii] at [offset]. */
        private fun ByteArray.startsWithBytes(count: Int, ascii: String, offset: Int = 0): Boolean =
            count >= offset + ascii.length &&
                ascii.indices.all { this[offset + it] == ascii[it].code.toByte() }

        /** Natural-order comparison, case-insensitive: page2 < page10. */
        private fun compareNames(a: String, b: String): Int =
            NaturalOrder.compareNatural(a.lowercase(), b.lowercase())

        private fun openZip(file: File): ComicArchive {
            val zip = ZipFile(file)
            val names = zip.entries().asSequence().filter { !it.isDirectory }.map { it.name }.toList()
            return ComicArchive(
                reader = { name -> synchronized(zip) { zip.getEntry(name)?.let { zip.getInputStream(it).use { s -> s.readBytes() } } } },
                names = names,
                closer = { runCatching { zip.close() } },
            )
        }

        /**
         * Opens a TAR / CBT file as a comic by scanning its 512-byte headers with a
         * RandomAccessFile. Only regular-file entries are indexed; each page is read
         * by seeking to its recorded data offset.
         */
        private fun openTar(file: File): ComicArchive {
            val entries = mutableMapOf<String, Pair<Long, Long>>()
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(TAR_HEADER_SIZE)
                var pos = 0L
                // Fewer than 512 bytes left cannot hold a header, so the scan stops there.
                while (pos + TAR_HEADER_SIZE <= raf.length()) {
                    raf.seek(pos)
                    raf.readFully(header)
                    // An all-zero header block marks the end of the archive.
                    if (header.all { it == 0.toByte() }) break

                    val name = String(header, 0, 100, Charsets.UTF_8).trimEnd('\u0000')
                    // The ustar prefix field holds the leading path of long names and is joined to
                    // the name with '/'.
                    val prefix = String(header, 345, 155, Charsets.UTF_8).trimEnd('\u0000')
                    val fullName = if (prefix.isNotEmpty()) "$prefix/$name" else name
                    val sizeStr = String(header, 124, 12, Charsets.US_ASCII).trim('\u0000', ' ')
                    // The size field is octal, so "1750" is 1000 bytes. That entry takes two data
                    // blocks (1024 bytes), and the next header sits at pos + 512 + 1024. A field
                    // that does not parse counts as 0.
                    val size = sizeStr.toLongOrNull(8) ?: 0L
                    // A size that is negative or runs past the end of the file marks a
                    // damaged header; nothing after it can be located reliably.
                    if (size < 0 || size > raf.length() - (pos + TAR_HEADER_SIZE)) break
                    val typeFlag = header[156].toInt().toChar()

                    // Only type '0' and the NUL type are regular files, so directories, links and
                    // other types are not indexed. A repeated name keeps the last offset.
                    if (typeFlag == '0' || typeFlag == '\u0000') entries[fullName] = pos + TAR_HEADER_SIZE to size

                    // Advance past data blocks (512-byte aligned).
                    pos += TAR_HEADER_SIZE + ((size + TAR_HEADER_SIZE - 1) / TAR_HEADER_SIZE) * TAR_HEADER_SIZE
                }
            }
            // The scan's handle is already closed; this second handle stays open for page reads
            // until the closer runs.
            val raf = RandomAccessFile(file, "r")
            return ComicArchive(
                reader = { name -> readTarEntry(entries, raf, name) },
                names = entries.keys.toList(),
                closer = { runCatching { raf.close() } },
            )
        }

        /**
         * Opens a 7-Zip file and extracts every image entry to a temp directory,
         * returning a [ComicArchive] whose closer wipes that directory. The
         * directory is also removed when extraction fails.
         */
        private fun openSevenZ(file: File): ComicArchive {
            // The nanoTime suffix gives each open its own directory.
            val tmp = File(System.getProperty("java.io.tmpdir"), "comic-" + System.nanoTime())
            tmp.mkdirs()
            val map = mutableMapOf<String, File>() // name → extracted file

            try {
                SevenZFile.builder().setFile(file).get().use { zf ->
                    var entry = zf.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory && entry.hasStream() && isImageName(entry.name)) {
                            // The temp file is named by its index, so a member's path never
                            // becomes a path on disk.
                            val out = File(tmp, "${map.size}.page")
                            out.outputStream().use { zf.getInputStream(entry).copyTo(it) }
                            // Backslashes become '/' so lookups and sorting see one separator.
                            map[entry.name.replace('\\', '/')] = out
                        }
                        entry = zf.nextEntry
                    }
                }
            } catch (e: Exception) {
                // The partial extraction is removed before the original error propagates.
                tmp.deleteRecursively()
                throw e
            }
            return ComicArchive(
                reader = { name -> map[name]?.readBytes() },
                names = map.keys.toList(),
                closer = { tmp.deleteRecursively() },
            )
        }

        /** The 7z header signature `7z\xBC\xAF\x27\x1C`. */
        private val SEVEN_Z_SIGNATURE = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)

        /**
         * Opens a RAR4 archive with junrar and extracts every file member to a temp
         * directory. Encrypted archives are rejected as unsupported; on any failure
         * the temp directory is removed.
         */
        private fun openRar(file: File): ComicArchive {
            val tmp = File(System.getProperty("java.io.tmpdir"), "comic-" + System.nanoTime())
            tmp.mkdirs()
            val map = mutableMapOf<String, File>()

            try {
                Archive(file).use { rar ->
                    if (rar.isEncrypted) {
                        throw UnsupportedComicException(
                            Localizer.localize("This comic is a RAR archive (CBR), which cannot be opened on the device."),
                        )
                    }
                    // Every file member is extracted, not only images; non-image names are dropped
                    // later by pageNames.
                    for (header in rar.fileHeaders) {
                        if (header.isDirectory) continue
                        val fname = header.fileName.replace('\\', '/')
                        val out = File(tmp, "${map.size}.page")
                        out.outputStream().use { rar.extractFile(header, it) }
                        map[fname] = out
                    }
                }
            } catch (e: Exception) {
                tmp.deleteRecursively()
                throw e
            }

            return ComicArchive(
                reader = { name -> map[name]?.readBytes() },
                names = map.keys.toList(),
                closer = { tmp.deleteRecursively() },
            )
        }

        /**
         * Eager extraction for RAR5 through [Rar5Reader].
         *
         * Every image member is streamed from [Rar5Reader] straight to a temp file,
         * so the bytes of a page are never accumulated in a heap buffer.
         *
         * A locked archive, or a failure before any page was extracted, throws
         * [UnsupportedComicException]; pages extracted before a later failure are kept.
         */
        private fun openRar5(file: File): ComicArchive {
            val tmp = File(System.getProperty("java.io.tmpdir"), "comic-" + System.nanoTime())
            tmp.mkdirs()
            val map = mutableMapOf<String, File>()

            try {
                Rar5Reader(file).use { reader ->
                    while (true) {
                        val header = reader.nextHeader() ?: break

                        if (header.isEncrypted) {
                            // Throwing here sends a locked archive to the catch below, which
                            // discards it even when pages were already extracted.
                            throw Rar5LockedException("locked")
                        }

                        if (!header.isFile || !isImageName(header.name)) continue

                        // The temp file is named by its index, so a member's path never becomes a
                        // path on disk.
                        val out = File(tmp, "${map.size}.page")
                        // Stream the member straight to disk through a buffer.
                        out.outputStream().buffered().use { reader.extract(it) }
                        map[header.name.replace('\\', '/')] = out
                    }
                }
            } catch (e: Exception) {
                // Keep the pages read before the error; a locked archive or one
                // with no readable page is reported as unsupported.
                if (map.isEmpty() || e is Rar5LockedException) {
                    tmp.deleteRecursively()
                    throw UnsupportedComicException(
                        Localizer.localize("This comic is a RAR archive (CBR), which cannot be opened on the device."),
                    )
                }
            }

            return ComicArchive(
                reader = { name -> map[name]?.readBytes() },
                names = map.keys.toList(),
                closer = { tmp.deleteRecursively() },
            )
        }

        private fun readTarEntry(
            entries: Map<String, Pair<Long, Long>>,
            raf: RandomAccessFile,
            name: String,
        ): ByteArray? {
            val (off, size) = entries[name] ?: return null
            // A ByteArray holds at most Int.MAX_VALUE bytes, so a larger entry is reported as
            // missing rather than truncated.
            if (size < 0 || size > Int.MAX_VALUE) return null
            // Seek and read share the handle's single file pointer, so both run under one lock.
            // Without it, concurrent page reads could seek over each other and return the wrong
            // bytes.
            return synchronized(raf) {
                raf.seek(off)
                ByteArray(size.toInt()).also { raf.readFully(it) }
            }
        }

        private const val TAR_HEADER_SIZE = 512
        /**
         * Bytes to peek for magic-byte detection — a superset of what every branch
         * inspects (RAR5's 8 bytes, and the tar `ustar` magic at offset 257).
         */
        private const val HEADER_PEEK = 263

        /** The image extensions this reader treats as pages. */
        val imageExtensionSet: Set<String> get() = imageExtensions
    }
}
