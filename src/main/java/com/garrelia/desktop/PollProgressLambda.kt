/*
 * Sends a whole book to a message target through sendWholeBook and passes upload progress on. It
 * gives sendWholeBook a callback that stores the book in the selection state, so when that happens
 * depends on sendWholeBook.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage

class PollProgressLambda(
    private val controller: LibraryController,
    private val sortMode: BookToSend,
    private val target: MessageTarget,
    private val selectionState: MutableState<BookToSend?>,
) { suspend fun runSuspend(progressCallback: (Double) -> Unit): ReadersMessage? = sendWholeBook(controller, sortMode, target, { selectionState.set(sortMode) }, progressCallback) }
