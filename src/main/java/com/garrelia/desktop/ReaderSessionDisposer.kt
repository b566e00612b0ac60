package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Unregisters the playlist entry from the controller when the reader leaves composition.
 *
 * When the entry is active and has a current chapter, its position is handed to the
 * controller's playback queue, except when:
 *  - the reader handle is loaded while the controller has a current item,
 *  - the controller's current book is this reader's book, or
 *  - read-aloud is active.
 *
 * The entry is released in every case.
 */
class ReaderSessionDisposer(private val controller: LibraryController, private val entry: PlaylistEntry, private val session: BookSession, private val state: State<ReaderHandle?>) : DisposableEffectResult {
    override fun dispose() {
        // The entry is unregistered first, so it is gone even when nothing is queued.
        controller.playlistEntries.remove(entry)
        val chapter = entry.currentChapter
        // A null handle or an unloaded record both count as not loaded.
        val loaded = readRecord(state)?.isLoaded == true
        val blocked = loaded && controller.currentItem != null
        if (entry.isActive && chapter != null && !blocked) {
            val focused = controller.currentItem?.book?.key
            // With no current item the key is null, so queuing is skipped only when this book's
            // key is also null.
            if (focused != session.book.key && !controller.isReadAloudActive) {
                controller.playbackQueue.add(
                    book = session.book,
                    file = session.file,
                    format = session.localFile,
                    chapter = entry.chapterIndex,
                    offset = chapter.offset,
                    contentId = entry.speaking,
                    piece = entry.resumePosition,
                    mode = entry.isPaused,
                )
            }
        }
        // Release comes last, after the entry's chapter and position have been read for the queue.
        entry.release()
    }
}
