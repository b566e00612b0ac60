package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.garrelia.core.assistant.BookAssistant
import com.garrelia.core.assistant.ReadingPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Invoked with each KeyEvent; Enter pressed without Shift submits the input.
 */
internal class EnterKeyHandler(
    private val exchanges: SnapshotStateList<AssistantExchange>,
    private val scope: CoroutineScope,
    private val inputState: MutableState<String>,
    private val stateHolder: State<BookAssistant.AssistantState>,
    private val assistant: BookAssistant,
    private val answerLoader: suspend (() -> ReadingPoint),
    private val jobState: MutableState<Job?>
): (KeyEvent) -> Boolean {
 override fun invoke(event: KeyEvent): Boolean {
    // Only KeyDown counts, so one press submits once and not again on KeyUp; Enter with Shift
    // falls through to false.
    return if (event.type == KeyEventType.KeyDown &&
        event.key == Key.Enter &&
        !event.isShiftPressed) {

        observeModelState(
            exchanges,
            scope,
            inputState,
            stateHolder,
            assistant,
            answerLoader,
            jobState
        )
        // Returning true marks the event as handled, so it is not passed on.
        true
    } else {
        // Other keys, KeyUp and Shift+Enter are left for other handlers.
        false
    }
 }
}
