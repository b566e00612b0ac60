/*
 * After a 700 ms pause, starts reading aloud from the current place if the book entry is ready. It
 * asks PlaybackChooser for an action, with no audio and nothing already active, and calls
 * refreshReader only when the answer is readAloudFromHere. Read-aloud counts as available only
 * while the entry is active and speaking.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.media.PlaybackChooser
import com.garrelia.core.reader.PageNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReadAloudDelayedStartContinuation(
    private val bookEntry: BookEntry,
    private val navigator: PageNavigator,
    private val readerSession: State<ReaderSessionEntry?>,
    private val pageTextRead: State<PageTextCache?>,
    private val markupLoader: MarkupLoader,
    private val lazyListState: LazyListState,
    private val readAlongState: State<Boolean>,
    private val appState: AppState,
    private val scope: CoroutineScope,
    private val chapterState: MutableState<Int?>,
    private val readAloudState: MutableState<Boolean>,
    private val displayState: DisplayState,
    private val bookSession: BookSession,
) {
    suspend fun run() {
        if (!bookEntry.isReady) return
        // Readiness is passed again as canStart after the pause, because the entry can change
        // while this coroutine is suspended. Cancelling the coroutine during the delay skips the
        // start.
        delay(700)
        val action = PlaybackChooser.chooseAction(
            canStart = bookEntry.isReady,
            alreadyActive = false,
            audioAvailable = false,
            readAloudAvailable = bookEntry.isActive && bookEntry.isSpeaking,
        )
        // Any other action leaves playback as it is.
        if (action == PlaybackChooser.PlaybackAction.readAloudFromHere) {
            refreshReader(navigator, readerSession, pageTextRead, markupLoader, lazyListState, readAlongState, bookEntry, appState, scope, chapterState, readAloudState, displayState, bookSession)
        }
    }
}
