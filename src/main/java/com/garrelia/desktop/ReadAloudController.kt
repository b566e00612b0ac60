package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderPosition
import com.garrelia.core.reader.ReadingPlanner
import com.garrelia.core.voices.VoiceDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a book of the library aloud without opening it: its text chapter by chapter through the
 * read-aloud cursor [tts], shown in the floating read-aloud bar of the main window.
 */
class ReadAloudController(private val app: LibraryController) {
    /** The book being read aloud, or null. */
    var book by mutableStateOf<BookRecord?>(null)
        private set

    /** True while the book is opened and its first chapter laid out. */
    var isPreparing by mutableStateOf(false)
        private set

    /** Why the book could not be read aloud, shown until acknowledged. */
    var problem by mutableStateOf<String?>(null)
        private set

    /** The read-aloud cursor speaking the book's text. */
    val tts = ReadAloudCursor(
        app.scope,
        app.voicesCenter,
        positionSupplier = { System.currentTimeMillis() },
    ).also { cursor ->
        cursor.changeSpeed(app.preferences.readAloudSpeed)
        cursor.setOnChapterChange { chapter, fromEnd, speak -> openChapter(chapter, fromEnd, speak) }
        // At the end of a chapter the next one is read on; after the last, the book is finished.
        cursor.setOnFinished {
            val pages = this.pages
            if (pages != null && cursor.chapterIndex + 1 < pages.pageCount) openChapter(cursor.chapterIndex + 1, false, true)
            else finish()
        }
    }

    /** The text of the book read aloud, page by page; a pages reader marks the spoken words by it. */
    var pages by mutableStateOf<PageTextCache?>(null)
        private set
    private var pageSource: PageSource? = null
    private var bookFile: BookFile? = null
    private var opening: Job? = null

    /** The line under the book's title: the chapter read, paused or not, or what went wrong. */
    val statusText: String
        get() = tts.statusText
            ?: tts.currentChapter?.let { pausedStatusText(tts.isSpeaking, chapterTitle) }
            ?: Localizer.localize("Getting ready…")

    /** The title of the chapter read aloud, or its number. */
    val chapterTitle: String
        get() = pages?.getPageText(tts.chapterIndex) ?: Localizer.localize("Chapter %1\$@", tts.chapterIndex + 1)

    /** Whether [record] has a text of its own on this computer to be read aloud. */
    fun canReadAloud(record: BookRecord): Boolean = textFile(record) != null

    fun isReadingAloud(record: BookRecord): Boolean = book?.id == record.id

    /** Starts reading [record] aloud from where it was left, or from its beginning. */
    fun beginAtThePage(record: BookRecord, position: ReaderPosition) {
        val (file, local) = textFile(record) ?: run {
            problem = Localizer.localize("“%1\$@” has no text on this computer to read aloud.", record.title)
            return
        }
        begin(record, file, local, position, speak = true)
    }

    /** Opens [local] (the [file] of [record]) and reads it aloud from [position], or only shows it when not [speak]. */
    private fun begin(record: BookRecord, file: BookFile, local: File, position: ReaderPosition, speak: Boolean) {
        stop()
        // The player is stopped, so only one thing is heard.
        app.playbackController.reset()
        book = record
        bookFile = file
        isPreparing = true
        opening = app.scope.launch {
            // Where it was left is the chapter and the place in it, unless the book was finished.
            val saved = app.getReadingPlace(record, file)
            var start = ReadingPlanner.toStartPosition(position, saved?.chapter, saved?.scroll, saved?.fraction)
            val opened = withContext(Dispatchers.IO) {
                val format = file.format ?: BookFormat.epub
                // Pages (PDF, comics, DjVu, scans) are read by their words, or by those recognised on their pictures.
                if (isRenderable(format)) runCatching { PageSource.open(local, file.formatName) }.getOrNull()
                    ?.also { pageSource = it }
                    ?.let { PageTextCache.create(it, record.languages, readAsLanguage(record), PageTextCache.cacheDirFor(AppDirectories.stateDir, local)) }
                else runCatching { openReader(local, format, record.title) }.getOrNull()
                    ?.also { text -> if (saved != null) start = placeInBlock(text, start, saved.item) }
                    ?.let { PageTextCache(it, record.languages, readAsLanguage(record)) }
            }
            isPreparing = false
            if (opened == null || opened.pageCount == 0) {
                problem = Localizer.localize("“%1\$@” could not be opened to be read aloud.", record.title)
                pageSource?.close()
                pageSource = null
                bookFile = null
                book = null
                return@launch
            }
            pages = opened
            tts.currentTitle = record.title
            openChapter(start.chapter.coerceIn(0, opened.pageCount - 1), false, speak, start)
        }
    }

    /**
     * Where the flow reader left [text] in [start]'s chapter, as it finds the page again
     * ([ReaderPagerState.gestureTargetPage]): [start]'s share of the chapter when that lies in the
     * page's first block [item], else that block's first words. Pages (PDF) keep whole pages.
     */
    private fun placeInBlock(text: Book, start: ReadingPlanner.StartPosition, item: Int): ReadingPlanner.StartPosition {
        if (start.isOffset) return start
        val places = (HtmlTextParser.parseBlockAt(text, start.chapter).getOrNull(item) as? TextBlock.Words)?.places?.filter { it >= 0 }
        if (places.isNullOrEmpty()) return start
        val share = (start.place * HtmlTextParser.textAt(text, start.chapter).length).toInt()
        return start.copy(place = (if (share in places.first()..places.last()) share else places.first()).toDouble(), isOffset = true)
    }

    /** A reader's read-aloud place, handed to the reading in the background or taken back from it. */
    class Handover(val chapter: Int, val offset: Int?, val isPlaying: Boolean, val sleepsAt: Long?, val isSleepsAtChapterEnd: Boolean)

    /**
     * Goes on reading [book] aloud here when its reader closes while its cursor is live: from the
     * [chapter] and [offset] the cursor was at, speaking when it was speaking ([contentId]), with its
     * sleep timer ([piece]: when it stops, [mode]: at the chapter's end). [format] is the [file] on
     * this computer.
     */
    fun add(book: BookRecord, file: BookFile, format: File, chapter: Int, offset: Int?, contentId: Boolean, piece: Long?, mode: Boolean) {
        if (file.format !in readableFormats) return
        begin(book, file, format, ReaderPosition.Place(chapter, offset ?: 0), speak = contentId)
        // Applied when the first chapter is handed to the cursor.
        tts.setPendingResumeValue(piece to mode)
    }

    fun enqueue(book: BookRecord, file: BookFile, format: File, chapter: Int, offset: Int?, contentId: Boolean, piece: Long?, mode: Boolean) =
        add(book, file, format, chapter, offset, contentId, piece, mode)

    /**
     * Takes the reading of [book] in [file] back for its reader, which goes on from the returned
     * place: the reading here stops. Null when this [book] and [file] are not being read aloud here.
     */
    fun snapshotHandover(book: BookRecord, file: BookFile): Handover? {
        if (this.book?.key != book.key || bookFile != file) return null
        val handover = Handover(tts.chapterIndex, tts.currentChapter?.offset, tts.isSpeaking, tts.resumePosition(), tts.sleepsAtChapterEnd())
        stop()
        return handover
    }

    /**
     * Lays out the text of [chapter] and hands it to the cursor, at its start or at its end, or at
     * the piece holding [start].
     */
    private fun openChapter(chapter: Int, fromEnd: Boolean, speak: Boolean, start: ReadingPlanner.StartPosition? = null) {
        val pages = pages ?: return
        if (chapter !in 0 until pages.pageCount) {
            finish()
            return
        }
        app.scope.launch {
            val pieces = withContext(Dispatchers.IO) { pages.loadPage(chapter).layout(pages.resolvedKey) }
            if (this@ReadAloudController.pages !== pages) return@launch
            // A chapter without words (a cover, a picture) is passed over in the reading direction.
            if (pieces.isEmpty()) {
                openChapter(if (fromEnd) chapter - 1 else chapter + 1, fromEnd, speak)
                return@launch
            }
            tts.loadChapters(
                pieces,
                if (fromEnd) pieces.size - 1 else start?.let { ReadingPlanner.chapterForOffset(it, pieces, pieces.last().end) } ?: 0,
                // The language read in: the one chosen (Read As), else the book's.
                pages.resolvedKey,
                chapter,
                book?.title,
                speak,
                pages.resolvedKey,
            )
        }
    }

    /** The language [record] is read aloud in when one is chosen for it ("Read As"), else null: as found. */
    private fun readAsLanguage(record: BookRecord): String? = app.preferences.readAloudLanguages[record.key]

    /** Reads [record] on in [language] (null: as found) from the piece read now, and keeps the choice for it. */
    fun readAs(record: BookRecord, language: String?) {
        app.updatePreferences {
            it.copy(readAloudLanguages = if (language == null) it.readAloudLanguages - record.key else it.readAloudLanguages + (record.key to language))
        }
        val file = bookFile ?: return
        val local = app.findLocalFile(record, file) ?: return
        begin(record, file, local, ReaderPosition.Place(tts.chapterIndex, tts.currentChapter?.offset ?: 0), tts.isSpeaking)
    }

    fun togglePlayPause() {
        if (tts.isSpeaking) tts.stop() else tts.resume()
    }

    fun selectVoice(voice: VoiceDescriptor?) = tts.applyVoice(voice)

    /** Stops reading aloud and lets the book go. */
    fun stop() {
        opening?.cancel()
        opening = null
        tts.close()
        pages = null
        pageSource?.close()
        pageSource = null
        book = null
        bookFile = null
        isPreparing = false
    }

    private fun finish() {
        tts.finishBook()
        pages = null
        pageSource?.close()
        pageSource = null
        book = null
    }

    fun acknowledgeProblem() {
        problem = null
    }

    fun dispose() = stop()

    /** The file of [record] this computer reads aloud (the one it opens in, where that is read aloud here), and where it is; null when there is none. */
    private fun textFile(record: BookRecord) =
        (app.pickBestFile(record)?.takeIf { it.format in readableFormats && app.findLocalFile(record, it) != null }
            ?: record.files.firstOrNull { it.format in readableFormats && app.findLocalFile(record, it) != null })
            ?.let { file -> app.findLocalFile(record, file)?.let { file to it } }

    private companion object {
        val readableFormats = setOf(
            BookFormat.epub, BookFormat.kepub, BookFormat.mobi, BookFormat.azw3, BookFormat.txt, BookFormat.document,
            BookFormat.chm, BookFormat.docx, BookFormat.doc, BookFormat.pptx, BookFormat.xlsx,
            BookFormat.pdf, BookFormat.djvu, BookFormat.cbz, BookFormat.cbr, BookFormat.cbt, BookFormat.image,
        )
    }
}
