package com.garrelia.desktop

import com.garrelia.core.archive.ArchiveReader
import com.garrelia.core.archive.ImportActions
import com.garrelia.core.archive.ImportUse
import com.garrelia.core.export.BookBundler
import com.garrelia.core.export.ImportPlanner
import com.garrelia.core.export.ImportSummary
import com.garrelia.core.export.ImportedBook
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.export.LibraryScanner
import com.garrelia.core.export.LibraryStore
import com.garrelia.core.export.OpfCodec
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.ImportDetector
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.storage.HttpClientFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import okhttp3.Request

/**
 * Brings files from outside into this computer's library: book files with the cover picture and
 * metadata.opf beside them, folders of them, calibre libraries (a folder holding metadata.db), and
 * the files waiting in Imported Files. Books go to the library [LibraryController.loadedPath] names.
 */
object BookImporter {

    /** Adds the books found in [files] (folders are searched through) and reports what was done. */
    suspend fun scanFiles(controller: LibraryController, files: List<File>): ImportSummary = withContext(Dispatchers.IO) {
        val summary = ImportSummary().apply { controller.deviceLibraryStore.findLocal(controller.loadedPath)?.let { library = "“${it.name}”" } }
        val loose = mutableListOf<File>()
        for (file in files) {
            val root = if (file.isDirectory) LibraryScanner.findLibraryRoot(file) else null
            when {
                root != null -> importCalibreLibrary(controller, root, summary)
                file.isDirectory -> loose += BookBundler.listFilesRecursive(file)
                file.extension.lowercase() in ImportUse.archiveExtensions -> importArchive(controller, file, summary, loose)
                else -> loose += file
            }
        }
        val plan = ImportPlanner.planByFolder(loose, BookBundler::isBookFile, BookBundler::isImageFile)
        // Pictures whose place is not plain (the cover of which book, a book of their own, left out) are asked about.
        val answers = if (plan.questions.isEmpty()) emptyMap() else withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation -> controller.readingState = PageStyleParams(plan, MapResumeCallback(controller, continuation)::resume) }
        }
        for (book in plan.resolveBooks(answers)) {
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
        // Fonts, themes, notes and subtitles wait in Imported Files, with the steps that fit them.
        val (waiting, rest) = split.rest.partition { file ->
            file.exists() && ImportUse.forFileName(file.name).actions.any { it is ImportUse.Action.Fonts || it is ImportUse.Action.Themes || it == ImportUse.Action.Notes || it == ImportUse.Action.Subtitles }
        }
        waiting.forEach { controller.libraryRepository.importFile(it) }
        if (rest.isEmpty()) return
        controller.scope.launch {
            val summary = controller.storageRepository.run(Localizer.localize("Adding books…")) { task ->
                scanFiles(controller, rest).also { task.summary = it.buildMessage() }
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

    /** Adds [item]'s file (the files of a folder or an archive) to [record] as another of its formats, or as its recording; the book as it is now. */
    suspend fun importBook(controller: LibraryController, item: ImportedItem, record: BookRecord): BookRecord? =
        controller.addFilesToBook(filesOf(controller, item), record).book

    /** [item]'s file, or the files of the folder or archive it is. */
    suspend fun filesOf(controller: LibraryController, item: ImportedItem): List<File> = withContext(Dispatchers.IO) {
        if (item.file.isDirectory) BookBundler.listFilesRecursive(item.file)
        else if (item.file.extension.lowercase() in ImportUse.archiveExtensions) controller.extractArchive(item.file, File(controller.store.store.tempDir, UUID.randomUUID().toString()))
        else listOf(item.file)
    }

    /** What [file] brings, judged by its name, or by its entries when it is a folder or an archive. */
    fun importUse(file: File): ImportUse {
        val byName = ImportUse.forFileName(file.name)
        return when {
            // A sound file is tracks, as in an archive, to be taken as an audiobook, an album or music.
            file.extension.lowercase() in BookFormat.audioExtensions -> ImportUse.forPaths(listOf(file.name))
            file.isDirectory -> ImportUse.forPaths(BookBundler.listFilesRecursive(file).map { it.relativeTo(file).invariantSeparatorsPath })
            byName.needsLooking -> runCatching { ImportUse.forPaths(ArchiveReader(file).entries.map { it.path }) }.getOrDefault(ImportUse(emptyList()))
            else -> byName
        }
    }

    /** Adds [item] (a sound file, a folder or an archive of them) as one audiobook or album; its title. */
    suspend fun importAudiobook(controller: LibraryController, item: ImportedItem, kind: MediaKind2): String = withContext(Dispatchers.IO) {
        val files = filesOf(controller, item)
        val plan = MediaScanner.readBook(files, kind)
        if (plan.files.isEmpty() || controller.addMediaPlans(listOf(plan)) == 0) {
            throw IllegalStateException(Localizer.localize("%1\$@: not a sound or film file the app can read.", item.displayName))
        }
        plan.title
    }

    /**
     * Takes [step] for [item] with the code that does each: adding its books (to the library of
     * [libraries], by the step's index), adding its tracks as an audiobook, an album or music,
     * adding it to [record] as another format, its recording or a film's subtitles, installing its
     * fonts, opening its theme, bringing in its notes, uploading it. What came of it, for the user.
     */
    suspend fun takeStep(controller: LibraryController, item: ImportedItem, step: ImportActions.Step, record: BookRecord?, libraries: List<String>): String {
        val added = Localizer.localize("“%1\$@” is in the library.", item.displayName)
        when (step) {
            is ImportActions.Step.AddToLibrary -> {
                controller.loadedPath = libraries[step.library]
                syncItem(controller, item)
                return added
            }
            ImportActions.Step.Upload -> {
                uploadBook(controller, item)
                return Localizer.localize("“%1\$@” is uploaded.", item.displayName)
            }
            is ImportActions.Step.StepIn -> step.library?.let { controller.loadedPath = libraries[it] }
            else -> return ""
        }
        return when (step.step) {
            ImportActions.Option.addToLibrary -> if (step.action is ImportUse.Action.Audiobook) {
                val files = filesOf(controller, item)
                val count = withContext(Dispatchers.IO) { MediaConversionTask(ImportDetector.MediaKind.music, controller, files, item.file, item.file).invoke() }
                if (count == 1) Localizer.localize("1 book added to the Local Library.") else Localizer.localize("%1\$@ books added to the Local Library.", count)
            } else {
                syncItem(controller, item)
                added
            }
            ImportActions.Option.addAsAudiobook -> Localizer.localize("“%1\$@” is in the library as an audiobook.", importAudiobook(controller, item, MediaKind2.audiobook))
            ImportActions.Option.addAsAlbum -> Localizer.localize("“%1\$@” is in the library as an album.", importAudiobook(controller, item, MediaKind2.album))
            ImportActions.Option.addAsFormat, ImportActions.Option.addTracksToBook -> {
                val book = record ?: return ""
                // A book inside an archive is taken out of it first.
                val target = (step.action as? ImportUse.Action.Book)?.inArchive?.let { path ->
                    withContext(Dispatchers.IO) { ArchiveReader.extractMatching(item.file, File(controller.store.store.tempDir, UUID.randomUUID().toString())) { it == path } }
                        .firstOrNull()?.let { item.copy(file = it) }
                } ?: item
                val message = Ref.ObjectRef<String>().apply { element = "" }
                controller.storageRepository.run(Localizer.localize("Adding “%1\$@”…", item.displayName)) { task ->
                    AddBookRecordJob(controller, target, book, message, if (step.step == ImportActions.Option.addTracksToBook) 0 else null, Ref.BooleanRef()).runWith(task)
                }
                message.element
            }
            ImportActions.Option.installFonts -> {
                val fonts = filesOf(controller, item).filter { it.extension.lowercase() in ImportUse.fontExtensions }
                Localizer.localize("%1\$@ fonts added to your fonts.", withContext(Dispatchers.IO) { controller.bookmarkStore.importFiles(fonts) })
            }
            ImportActions.Option.openThemes -> {
                filesOf(controller, item).firstOrNull { it.extension.equals("crtheme", true) }?.let { withContext(Dispatchers.Main) { importTheme(controller, it) } }
                ""
            }
            ImportActions.Option.openNotes ->
                if (withContext(Dispatchers.Main) { importAnnotations(controller, item.file) }) ""
                else Localizer.localize("That file holds no highlights or notes this app can read.")
            ImportActions.Option.addSubtitles -> {
                val book = record ?: return ""
                val film = book.files.firstNotNullOfOrNull { file -> controller.findLocalFile(book, file)?.takeIf { it.extension.lowercase() in BookFormat.videoExtensions } }
                    ?: return Localizer.localize("“%1\$@” has no film on this computer.", book.title)
                val subtitles = controller.playbackController.subtitleCache
                subtitles.switchFile(film)
                subtitles.importFile(item.file)
                Localizer.localize("Added as subtitles to “%1\$@”.", book.title)
            }
        }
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

    /**
     * An archive's books are added as a folder's are. One of sound files only is asked about
     * first: an audiobook, an album or music; cancelled, it adds nothing.
     */
    private suspend fun importArchive(controller: LibraryController, archive: File, summary: ImportSummary, loose: MutableList<File>) {
        val folder = File(controller.store.store.tempDir, UUID.randomUUID().toString())
        val files = controller.extractArchive(archive, folder)
        val tracks = ImportDetector.countAudioFilesIn(folder, files)
        if (tracks == null) {
            LibraryScanner.findLibraryRoot(folder)?.let { importCalibreLibrary(controller, it, summary) } ?: loose.addAll(files)
            return
        }
        val kind = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<ImportDetector.MediaKind?> { continuation ->
                controller.deferredTask = ImportStep(archive.nameWithoutExtension, tracks) { kind ->
                    controller.deferredTask = null
                    if (continuation.isActive) continuation.resume(kind)
                }
            }
        } ?: return
        summary.booksAdded += MediaConversionTask(kind, controller, files, folder, archive).invoke()
        summary.filesAdded += tracks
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
            val opfPath = read("META-INF/container.xml")?.let { com.garrelia.core.epub.EpubBook.XmlParser.findRootPath(it) }
            val opf = opfPath?.let { read(it) }
            val coverHref = opf?.let { com.garrelia.core.epub.EpubBook.OpfData.parse(it).coverHref }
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
