package com.garrelia.desktop

import com.garrelia.core.export.BookBundler
import com.garrelia.core.export.ImportPlanner
import com.garrelia.core.export.ImportSummary
import com.garrelia.core.export.ImportedBook
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.export.LibraryScanner
import com.garrelia.core.export.LibraryStore
import com.garrelia.core.export.OpfCodec
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.storage.HttpClientFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Brings files from outside into this computer's library: book files with the cover picture and
 * metadata.opf beside them, folders of them, calibre libraries (a folder holding metadata.db), and
 * the files waiting in Imported Files. Books go to the library [LibraryController.loadedPath] names.
 */
object BookImporter {

    /** Adds the books found in [files] (folders are searched through) and reports what was done. */
    suspend fun scanFiles(controller: LibraryController, files: List<File>): ImportSummary = withContext(Dispatchers.IO) {
        val summary = ImportSummary().apply { controller.store3.findLocal(controller.loadedPath)?.let { library = "“${it.name}”" } }
        val loose = mutableListOf<File>()
        for (file in files) {
            val root = if (file.isDirectory) LibraryScanner.findLibraryRoot(file) else null
            when {
                root != null -> importCalibreLibrary(controller, root, summary)
                file.isDirectory -> loose += BookBundler.listFilesRecursive(file)
                else -> loose += file
            }
        }
        val plan = ImportPlanner.planByFolder(loose, BookBundler::isBookFile, BookBundler::isImageFile)
        for (book in plan.resolveBooks()) {
            // A book kept only as its details picture has no file to read.
            if (book.files.isEmpty()) continue
            try {
                // A book with its metadata.opf and cover (a calibre library's) needs nothing read from its file.
                val own = if (book.metadata != null && book.cover != null) Triple(null, emptyList(), null) else readOwnDetails(book.files.first())
                val epubCover = book.files.firstOrNull { BookFormat.fromExtension(it.extension) == BookFormat.epub }?.let { readEpubPackage(it).second }
                addBook(controller, book.files, templateFor(book, own), book.cover?.readBytes() ?: epubCover ?: own.third)
                summary.booksAdded++
                summary.filesAdded += book.files.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                summary.notAdded += "${book.files.first().name}: ${e.errorMessage().ifEmpty { e.toString() }}"
            }
        }
        // Files that are neither books, pictures nor metadata are named in the report.
        loose.filter { !it.name.startsWith(".") && !it.extension.equals("opf", true) && !BookBundler.isBookFile(it) && !BookBundler.isImageFile(it) }
            .forEach { summary.notAdded += it.name }
        summary
    }

    /** Adds [files] as a task shown under Tasks, and shows what was done when it ends. */
    fun addFiles(controller: LibraryController, files: List<File>) {
        // Sound and film files go to the media import's review; the rest are books.
        val split = com.garrelia.core.media.MediaScanner.splitFiles(files)
        controller.importFiles(split.media + split.pictures + split.nfos)
        if (split.rest.isEmpty()) return
        controller.scope.launch {
            val summary = controller.storageRepository.run(Localizer.localize("Adding books…")) { task ->
                scanFiles(controller, split.rest).also { task.summary = it.buildMessage() }
            }
            controller.showMessage(summary.buildMessage())
        }
    }

    /** Adds the file waiting in Imported Files to the library, and takes it out of Imported Files. */
    suspend fun syncItem(controller: LibraryController, item: ImportedItem) {
        val summary = scanFiles(controller, listOf(item.file))
        if (summary.booksAdded == 0) throw IllegalStateException(summary.buildMessage())
        controller.libraryRepository.deleteItem(item)
    }

    /** Sends the file waiting in Imported Files to the server library shown, as a new book. */
    suspend fun uploadBook(controller: LibraryController, item: ImportedItem) {
        controller.uploadFile(item.file)?.let { throw IllegalStateException(it) }
        controller.loadLibraries()
    }

    /** Adds [item]'s file to [record] as another of its formats; the book as it is now. */
    suspend fun importBook(controller: LibraryController, item: ImportedItem, record: BookRecord): BookRecord? =
        controller.addFilesToBook(listOf(item.file), record).book

    /** Adds [item] (a sound file, a folder or an archive of them) as one audiobook or album; its title. */
    suspend fun importAudiobook(controller: LibraryController, item: ImportedItem, kind: MediaKind2): String = withContext(Dispatchers.IO) {
        val files = if (item.file.isDirectory) BookBundler.listFilesRecursive(item.file)
        else if (item.file.extension.equals("zip", true)) controller.extractArchive(item.file, File(controller.store.store.tempDir, UUID.randomUUID().toString()))
        else listOf(item.file)
        val plan = MediaScanner.readBook(files, kind)
        if (plan.files.isEmpty() || controller.addMediaPlans(listOf(plan)) == 0) {
            throw IllegalStateException(Localizer.localize("%1\$@: not a sound or film file the app can read.", item.displayName))
        }
        plan.title
    }

    /** Fetches the file a web link leads to, for Imported Files; null when the link gives none. */
    suspend fun resolveBook(link: String): LibraryStore.Candidate? = withContext(Dispatchers.IO) {
        HttpClientFactory.buildClient().newCall(Request.Builder().url(link).build()).execute().use { response ->
            val body = response.body ?: return@withContext null
            if (!response.isSuccessful) return@withContext null
            val file = File.createTempFile("link-", ".download")
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            // The name the server gives the file, as in: attachment; filename="Book.epub"
            val name = response.header("Content-Disposition")?.substringAfter("filename=", "")?.trim(' ', '"', ';')
            LibraryStore.Candidate(file, name?.ifEmpty { null }, body.contentType()?.toString())
        }
    }

    /** Reads a calibre library's books from its metadata.db and adds them with their files and covers. */
    private fun importCalibreLibrary(controller: LibraryController, root: File, summary: ImportSummary) {
        val (books, check) = SqliteDatabase(File(root, "metadata.db")).use { LibraryScanner.scan(root, it) }
        summary.missingBooks += LibraryScanner.collectFailures(check)
        for (book in books) {
            if (book.files.isEmpty()) continue
            try {
                addBook(controller, book.files.map { it.file }, book.record, book.coverFile?.readBytes())
                summary.booksAdded++
                summary.filesAdded += book.files.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                summary.notAdded += "${book.record.title}: ${e.errorMessage().ifEmpty { e.toString() }}"
            }
        }
    }

    /** The details of a book found among files: from its metadata.opf, else its EPUB, else what the file holds ([own]), else its file name. */
    private fun templateFor(book: ImportedBook, own: Triple<String?, List<String>, ByteArray?>): BookRecord {
        val first = book.files.first()
        var record = BookRecord(id = "", title = own.first?.trim()?.ifEmpty { null } ?: first.nameWithoutExtension, authors = own.second)
        val epub = book.files.firstOrNull { BookFormat.fromExtension(it.extension) == BookFormat.epub }
        epub?.let { readEpubPackage(it).first }?.let { runCatching { OpfCodec.parseOpf(it) }.getOrNull() }?.takeIf { it.title.isNotBlank() }?.let { record = it.applyTo(record) }
        val metadata = book.metadata?.let { runCatching { OpfCodec.parseOpf(it.readBytes()) }.getOrNull() }
        if (metadata != null) record = metadata.applyTo(record).copy(media = metadata.media)
        return record
    }

    /** An EPUB's own package file (its details) and the cover picture the package names; null for what it lacks. */
    private fun readEpubPackage(file: File): Pair<ByteArray?, ByteArray?> = runCatching {
        java.util.zip.ZipFile(file).use { zip ->
            fun read(path: String) = zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
            val opfPath = read("META-INF/container.xml")?.let { com.garrelia.core.epub.EpubBook2.XmlParser.findRootPath(it) }
            val opf = opfPath?.let { read(it) }
            val coverHref = opf?.let { com.garrelia.core.epub.EpubBook2.OpfData.parse(it).coverHref }
            opf to coverHref?.let { read(com.garrelia.core.epub.EpubPaths.resolveHref(it, opfPath).first) }
        }
    }.getOrDefault(null to null)

    /** The title, authors and cover picture (its first page) a PDF, comic, MOBI, FB2, DOCX… file holds, read by the app's own readers; null for what it lacks. */
    private fun readOwnDetails(file: File): Triple<String?, List<String>, ByteArray?> = runCatching {
        when (val format = BookFormat.fromExtension(file.extension)) {
            null, BookFormat.epub, BookFormat.kepub -> null
            BookFormat.pdf -> PdfLoader.openDocument(file).let { pdf -> PdfPageSource(pdf).use { Triple(pdf.documentInformation.title, listOfNotNull(pdf.documentInformation.author?.trim()?.ifEmpty { null }), it.getPageBytes(0, 900)) } }
            else -> if (format.isComic) Triple(null, emptyList(), com.garrelia.core.epub.ComicArchive.openArchive(file).use { it.readPage(0) })
            else Triple(openReader(file, format, "")?.name, emptyList(), null)
        }
    }.getOrNull() ?: Triple(null, emptyList(), null)

    /** Copies [files] and adds them as one book made from [template], in the library files go to. */
    private fun addBook(controller: LibraryController, files: List<File>, template: BookRecord, cover: ByteArray?) {
        // The store moves what it is given, so it is given copies and the originals stay.
        val staging = File(controller.store.store.tempDir, "import-" + UUID.randomUUID()).apply { mkdirs() }
        try {
            val copies = files.map { file -> File(staging, file.name).also { file.copyTo(it, overwrite = true) } }
            val added = controller.store.store.addBook(copies, template, cover)
            val library = controller.loadedPath
            if (library.startsWith("local:") && library != "local:") controller.updateBook(added.copy(libraryID = library))
        } finally {
            staging.deleteRecursively()
        }
    }
}
