package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage

/**
 * Delegates to sendBookWithNotes, handing it a callback that calls updateSelection with this
 * sortMode, and forwards progress unchanged.
 */
class PollProgressLambda(
    private val controller: LibraryController,
    private val sortMode: ListSortMode,
    private val target: MessageTarget,
    private val selectionState: MutableState<ListSortMode?>,
) { suspend fun runSuspend(progressCallback: (Double) -> Unit): ReadersMessage = sendBookWithNotes(controller, sortMode, target, { updateSelection(selectionState, sortMode) }, progressCallback) }
