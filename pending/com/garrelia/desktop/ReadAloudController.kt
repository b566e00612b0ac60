package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderPosition
import com.garrelia.core.voices.VoiceDescriptor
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
    val tts = ReadAloudController2(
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

    private var pages: PageTextCache? = null
    private var opening: Job? = null

    /** The line under the book's title: the chapter read, paused or not, or what went wrong. */
    val statusText: String
        get() = tts.statusText
            ?: tts.currentChapter?.let { pausedStatusText(tts.isSpeaking, Localizer.localize("Chapter %1\$@", tts.chapterIndex + 1)) }
            ?: Localizer.localize("Getting ready…")

    /** Whether [record] has a text of its own on this computer to be read aloud. */
    fun canReadAloud(record: BookRecord): Boolean = textFile(record) != null

    fun isReadingAloud(record: BookRecord): Boolean = book?.id == record.id

    /** Starts reading [record] aloud from where it was left, or from its beginning. */
    fun beginAtThePage(record: BookRecord, position: ReaderPosition) {
        val (file, local) = textFile(record) ?: run {
            problem = Localizer.localize("“%1\$@” has no text on this computer to read aloud.", record.title)
            return
        }
        stop()
        // The player is stopped, so only one thing is heard.
        app.playbackController.reset()
        book = record
        isPreparing = true
        opening = app.scope.launch {
            val opened = withContext(Dispatchers.IO) {
                runCatching { openReader(local, file.format ?: BookFormat.epub, "UTF-8") }.getOrNull()
                    ?.let { PageTextCache(it, record.languages) }
            }
            isPreparing = false
            if (opened == null || opened.pageCount == 0) {
                problem = Localizer.localize("“%1\$@” could not be opened to be read aloud.", record.title)
                book = null
                return@launch
            }
            pages = opened
            tts.currentTitle = record.title
            val chapter = when (position) {
                is ReaderPosition.Place -> position.chapter
                ReaderPosition.WhereStopped -> app.getReadingPlace(record)?.takeIf { it.fraction < 1.0 }?.chapter ?: 0
                ReaderPosition.Beginning -> 0
            }
            openChapter(chapter.coerceIn(0, opened.pageCount - 1), false, true)
        }
    }

    /** Lays out the text of [chapter] and hands it to the cursor, at its start or at its end. */
    private fun openChapter(chapter: Int, fromEnd: Boolean, speak: Boolean) {
        val pages = pages ?: return
        if (chapter !in 0 until pages.pageCount) {
            finish()
            return
        }
        app.scope.launch {
            val pieces = withContext(Dispatchers.IO) { pages.loadPage(chapter).layout(pages.resolvedKey) }
            // A chapter without words (a cover, a picture) is passed over in the reading direction.
            if (pieces.isEmpty()) {
                openChapter(if (fromEnd) chapter - 1 else chapter + 1, fromEnd, speak)
                return@launch
            }
            tts.loadChapters(
                pieces,
                if (fromEnd) pieces.size - 1 else 0,
                null,
                chapter,
                book?.title,
                speak,
                pages.resolvedKey,
            )
        }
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
        book = null
        isPreparing = false
    }

    private fun finish() {
        tts.finishBook()
        pages = null
        book = null
    }

    fun acknowledgeProblem() {
        problem = null
    }

    fun dispose() = stop()

    /** The file of [record] this computer reads aloud, and where it is; null when there is none. */
    private fun textFile(record: BookRecord) =
        record.files.firstOrNull { it.format in readableFormats }
            ?.let { file -> app.findLocalFile(record, file)?.let { file to it } }

    private companion object {
        val readableFormats = setOf(BookFormat.epub, BookFormat.kepub, BookFormat.mobi, BookFormat.azw3, BookFormat.txt)
    }
}
