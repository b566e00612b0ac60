package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Removes the entry, queues the session's position for playback when needed, and releases the entry. */
class PlaylistEntryDisposer(
    private val app: AppState,
    private val entry: PlaylistEntry,
    private val session: BookSession,
    private val state: State<ReaderHandle?>,
) : DisposableEffectResult {

    override fun dispose() {
        app.activePlaylists.remove(entry)
        val resume = entry.currentChapter
        val stateValue = state.value
        // Queue only if the reader state is absent or unloaded, or nothing plays online.
        val preferOnline = stateValue == null || !stateValue.isLoaded ||
                app.currentOnlineItem == null
        if (entry.isActive && resume != null && preferOnline) {
            val activeKey = app.currentOnlineItem?.book?.key
            // Skip when this book is already the online item or audio is being read.
            if (activeKey != session.book.key && !app.isReadingAudio) {
                app.playbackQueue.enqueue(
                    session.book,
                    session.file,
                    session.localFile,
                    entry.chapterIndex,
                    resume.offset,
                    entry.isSpeaking,
                    entry.resumePosition,
                    entry.isPaused,
                )
            }
        }
        // Release comes last, after chapter, offset and flags were read for the queue.
        entry.release()
    }
}
