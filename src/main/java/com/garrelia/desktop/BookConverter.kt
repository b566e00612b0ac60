package com.garrelia.desktop

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ConnectionState
import com.garrelia.core.client.LibrarySync
import com.garrelia.core.djvu.Pixmap as DjVuPicture
import com.garrelia.core.djvu.DjvuPageRenderer
import com.garrelia.core.djvu.RgbImage
import com.garrelia.core.epub.ConversionPlanner
import com.garrelia.core.epub.EpubWriter
import com.garrelia.core.epub.HtmlBook
import com.garrelia.core.epub.PdfWriter
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- Publications with text (PDF) ----------------------------------

/**
 * The urls of [record]'s PDF files that are stored on this computer and
 * are not image-only. A PDF that cannot be opened does not count.
 */
suspend fun pdfTextFileNames(controller: LibraryController, record: BookRecord): Set<String> =
    withContext(Dispatchers.IO) {
        record.files.filter { it.format == BookFormat.pdf }.mapNotNull { file ->
            val local = controller.findLocalFile(record, file) ?: return@mapNotNull null
            // Any failure while opening or inspecting the PDF counts as image-only, so that file
            // is left out rather than failing the whole call.
            val textual = runCatching {
                PdfLoader.openDocument(local).use {
                    HtmlBook.hasExtractableText(PdfPageSource(it))
                }
            }.getOrDefault(false)
            if (textual) file.url else null
        }.toSet()
    }

// ---- File I/O -----------------------------------------------------

/** Whether [record] is a local book, a storage-service book, or a book
 *  with a calibre id. */
fun isLocallyAvailable(controller: LibraryController, record: BookRecord): Boolean =
    record.isLocal || record.isStorage || record.calibreId != null

/** Whether a file of [record] can be put back where the book lives: always
 *  for local and storage-service books, otherwise as the controller decides. */
fun canSync(controller: LibraryController, record: BookRecord): Boolean =
    record.isLocal || record.isStorage || controller.needsSync(record)

/** Puts [file] where [record] lives via [uploadBookFile], when
 *  [isLocallyAvailable] and [canSync] allow it; otherwise returns null.
 *  Failures other than cancellation are shown as an error and give null. */
private suspend fun saveBookFile(controller: LibraryController, record: BookRecord, file: File): BookRecord? {
    // When the book cannot take the file, null is returned without showing any error.
    if (!(isLocallyAvailable(controller, record) && canSync(controller, record))) return null
    return try {
        val uploaded = uploadBookFile(controller, file, record)
        uploaded ?: record
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it stops the coroutine instead of showing up as a
        // server error.
        throw e
    } catch (e: Exception) {
        val ext = file.extension.uppercase()
        controller.showError(Localizer.localize("The server did not take the %1\$@: %2\$@", ext, e.errorMessage()))
        null
    }
}


/** Puts the [file] in the place this [record] lives: in this computer's
 *  own library when it is a local book, in the storage service when it lives
 *  there, otherwise on the calibre server belonging to the record. Throws
 *  when no server is connected for the record. */
suspend fun uploadBookFile(controller: LibraryController, file: File, record: BookRecord): BookRecord? {
    if (record.isLocal) {
        return attachToLibrary(controller, record, file)
    }
    val updated = if (record.isStorage) {
        controller.storageLibraries.replaceFormat(record, formatPath = file)
    } else {
        // Without a library for the record, this throws instead of returning null.
        val library = controller.libraryFor(record) ?: throw CalibreClientException.ServerError(
            Localizer.localize("Not connected to a server."),
        )
        withContext(Dispatchers.IO) {
            LibrarySync.syncBook(
                book = record,
                fileName = file.name,
                data = file.readBytes(),
                client = library.catalogClient,
                uploader = library.deviceClient,
                format = library.account.calibreLibrary.orEmpty(),
                syncer = library.syncer,
            )
        }
    }
    // Only storage and server uploads reach this line. Local books return earlier without bumping
    // the revision.
    controller.bumpRevision()
    return updated
}

/** Turns the [file] into the file content of the [book]: a copy in a
 *  folder of its own in this computer's library, registered in place of
 *  the file with the same format name. The book does not need to be
 *  among the recent books. */
private fun attachToLibrary(controller: LibraryController, book: BookRecord, file: File): BookRecord {
    val dir = File(AppDirectories.localDir, book.id).apply { mkdirs() }
    val target = File(dir, file.name)
    file.copyTo(target, overwrite = true)
    // A file with no extension is registered under the format name "FILE".
    val ext = file.extension.uppercase().ifEmpty { "FILE" }
    // The copy in recentBooks is preferred when present, so the files list is built on that record
    // rather than on the one passed in.
    val base = controller.recentBooks.find { it.id == book.id } ?: book
    val newFile = BookFile(
        formatName = ext,
        format = BookFormat.fromExtension(file.extension),
        url = target.toURI().toString(),
        sizeBytes = target.length(),
    )
    // Any file with the same format name, ignoring case, is replaced, so attaching "book.epub"
    // drops an older "EPUB" entry and keeps the others.
    val updated = base.copy(files = base.files.filterNot { it.formatName.equals(ext, ignoreCase = true) } + newFile)
    controller.updateBook(updated)
    return updated
}

// ---- Conversion ---------------------------------------------------

/** Converts [file] of [record] to [format] in a temporary folder, then
 *  puts the result on the book's server or stores it as a local book.
 *  The temporary folder is removed afterwards in every case. */
suspend fun convertBook(
    controller: LibraryController,
    record: BookRecord,
    file: BookFile,
    format: BookFormat,
    onProgress: (Double) -> Unit,
): BookRecord {
    val source = controller.findLocalFile(record, file)
        ?: throw ConversionPlanner.ConversionException(Localizer.localize("Save the %1\$@ on this computer first.", file.formatName))
    // A random folder name keeps parallel conversions from sharing files.
    val workDir = File(AppDirectories.dataDir, "Convert-${UUID.randomUUID()}").apply { mkdirs() }
    // Only covers with a file: url are read. An unreadable cover gives no cover rather than an
    // error.
    val cover = record.coverURL?.takeIf { it.startsWith("file:") }?.let { url ->
        runCatching { File(URI(url)).readBytes() }.getOrNull()
    }
    // "und" when the book has no language.
    val language = record.languages.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "und"
    val metadata = EpubWriter.Metadata(record.title, record.authors, language, cover = cover)
    // Title "Dune", first author "Frank Herbert" and format epub give "Dune - Frank Herbert"
    // before sanitizing, followed by ".epub".
    val fileName = sanitizeFileName(
        if (record.authors.isEmpty()) record.title else "${record.title} - ${record.authors[0]}",
    ) + "." + format.name
    try {
        val output = File(workDir, fileName)
        withContext(Dispatchers.IO) {
            when (file.format) {
                BookFormat.djvu -> {
                    PdfWriter.writePdf(
                        document = DjvuPageRenderer(source, ::djvuPicture),
                        file = output,
                        title = record.title,
                        author = record.authors.firstOrNull(),
                        imageEncoder = { picture: RgbImage ->
                            val image = BufferedImage(picture.width, picture.height, BufferedImage.TYPE_INT_RGB)
                            image.setRGB(0, 0, picture.width, picture.height, picture.toArgb(), 0, picture.width)
                            encodeJpeg(image, 0.72f)
                        },
                        progress = onProgress,
                    )
                }
                BookFormat.pdf -> {
                    PdfLoader.openDocument(source).use { doc ->
                        ConversionPlanner.convertPdf(
                            book = PdfPageSource(doc),
                            metadata = metadata,
                            destination = output,
                            scratchDir = File(workDir, "pages"),
                            onProgress = onProgress,
                        )
                    }
                }
                else -> {
                    // A file with no known format, or one no reader can open, ends the conversion
                    // with this message.
                    val book = file.format?.let { openReader(source, it, record.title) }
                        ?: throw ConversionPlanner.ConversionException(
                            Localizer.localize("The file could not be read."),
                        )
                    try {
                        ConversionPlanner.convertSource(book, metadata, output, onProgress)
                    } finally {
                        book.close()
                    }
                }
            }
        }

        // A book that is not local first tries to take the result as a new
        // file; otherwise the result becomes a local book.
        if (!record.isLocal) {
            // A non-null result ends the conversion. Null means saving was not allowed or failed
            // (the error has already been shown), and the result then becomes a local book.
            saveBookFile(controller, record, output)?.let { return it }
        }
        // The new or updated record is handed to the controller on the main dispatcher.
        return withContext(Dispatchers.Main) {
            storeLocalBook(controller, record, output, format, cover)
        }
    } finally {
        // This runs on success, failure and cancellation alike. storeLocalBook has already copied
        // the output out of this folder, so deleting it loses nothing that was kept.
        withContext(Dispatchers.IO) { workDir.deleteRecursively() }
    }
}

/** Registers a finished conversion product as a local book: for a local
 *  book it is attached to that book, otherwise it becomes a new local book
 *  with its own id, based on [book]'s record and with [coverData] as cover. */
private fun storeLocalBook(
    controller: LibraryController,
    book: BookRecord,
    output: File,
    format: BookFormat,
    coverData: ByteArray?,
): BookRecord {
    if (book.isLocal) {
        return attachToLibrary(controller, book, output)
    }
    // The new book gets a fresh id, so it never replaces the record it was converted from.
    val id = "local-${UUID.randomUUID()}"
    val dir = File(AppDirectories.localDir, id).apply { mkdirs() }
    val target = File(dir, output.name)
    output.copyTo(target, overwrite = true)
    // The format name is the upper-case enum name, for example "EPUB".
    val file = BookFile(format.name.uppercase(), format, target.toURI().toString(), target.length())
    val coverUrl = coverData?.let {
        // The cover is stored under the new id as "<id>.img".
        File(AppDirectories.coversDir, "$id.img").let { f -> f.writeBytes(it); f.toURI().toString() }
    }
    val updated = book.copy(
        id = id,
        files = listOf(file),
        coverURL = coverUrl,
        updatedAt = System.currentTimeMillis(),
        fileSizeBytes = target.length(),
        libraryID = "local:",
    )
    controller.addBook(updated)
    return updated
}

// ---- Images -------------------------------------------------------

/** Encodes [image] as JPEG with the given [quality]. */
fun encodeJpeg(image: BufferedImage, quality: Float): ByteArray {
    // next() throws when ImageIO has no JPEG writer.
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val out = ByteArrayOutputStream()
    ImageIO.createImageOutputStream(out).use { stream ->
        writer.output = stream
        val param = writer.defaultWriteParam.apply {
            // Explicit mode is required before a compression quality can be set.
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality
        }
        writer.write(null, IIOImage(image, null, null), param)
    }
    // The writer is disposed only after the stream has been closed by use.
    writer.dispose()
    return out.toByteArray()
}

/** Decodes [bytes] into packed RGB pixels, or null when no image can be read. */
private fun djvuPicture(bytes: ByteArray): DjVuPicture? {
    val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    // Three bytes per pixel in R, G, B order, so a 100 x 50 image needs 15000 bytes.
    val rgb = ByteArray(pixels.size * 3)
    for (i in pixels.indices) {
        // toByte keeps only the low 8 bits, so each shift picks one channel and alpha is dropped:
        // 0xFF112233 gives 0x11, 0x22, 0x33.
        rgb[i * 3] = (pixels[i] shr 16).toByte()
        rgb[i * 3 + 1] = (pixels[i] shr 8).toByte()
        rgb[i * 3 + 2] = pixels[i].toByte()
    }
    return DjVuPicture(image.width, image.height, rgb)
}
