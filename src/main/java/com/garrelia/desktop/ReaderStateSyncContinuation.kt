/*
 * Copies the read page text and the app's read-along setting into local states. When either one
 * has changed and the book entry is active, it restarts speech from the entry's current chapter
 * offset through speakFromIndex.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.media.PageTextCache
import kotlinx.coroutines.CoroutineScope

internal class ReaderStateSyncContinuation(
    private val appState: AppState,
    private val bookEntry: BookEntry,
    private val pageTextState: MutableState<PageTextCache?>,
    private val pageTextRead: State<PageTextCache?>,
    private val readAlongState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val chapterState: MutableState<Int?>,
    private val readAloudState: MutableState<Boolean>,
    private val displayState: DisplayState,
    private val bookSession: BookSession,
) {
    fun run() {
        // This is read before setMedia overwrites it, so the old instance can be compared with the
        // new one.
        val previousPageText = readMediaState(pageTextState)
        setMedia(pageTextState, readMedia(pageTextRead))
        // The page text counts as changed only when it is a different instance.
        val readAlongStateChanged = previousPageText != null &&
            readMedia(pageTextRead) != null &&
            previousPageText !== readMedia(pageTextRead) ||
            isReadAloud(readAlongState) != appState.isReadAlongEnabled
        // This is written after the check, which needs the old flag. In that check, && binds
        // tighter than ||, so a read-along toggle alone counts as a change. A new page text counts
        // only when old and new are both non-null, so the first load from null restarts nothing.
        setReadAloud(readAlongState, appState.isReadAlongEnabled)
        if (readAlongStateChanged && bookEntry.isActive) {
            val bookEntry = this.bookEntry
            val appState = this.appState
            val scope = this.scope
            val pageTextRead = this.pageTextRead
            val chapterState = this.chapterState
            val readAloudState = this.readAloudState
            val displayState = this.displayState
            val bookSession = this.bookSession
            val chapterIndex = bookEntry.chapterIndex
            val isSpeaking = bookEntry.isSpeaking
            val currentChapter = bookEntry.currentChapter
            // A null currentChapter passes a null offset.
            speakFromIndex(bookEntry, appState, scope, pageTextRead, chapterState, readAloudState, displayState, bookSession, chapterIndex, isSpeaking, currentChapter?.offset)
        }
    }
}
