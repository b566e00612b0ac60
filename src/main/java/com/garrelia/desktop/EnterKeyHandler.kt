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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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

/**
 * Asks [assistant] the question typed in [inputState] about the book as far as [answerLoader] says
 * it has been read. The exchange is added to [exchanges] at once and filled in with the answer and
 * its passages, or with why there is none. Nothing is asked for an empty question, or while the
 * assistant is still busy ([stateHolder] not idle, or the last [jobState] still running).
 */
internal fun observeModelState(
    exchanges: SnapshotStateList<AssistantExchange>,
    scope: CoroutineScope,
    inputState: MutableState<String>,
    stateHolder: State<BookAssistant.AssistantState>,
    assistant: BookAssistant,
    answerLoader: suspend () -> ReadingPoint,
    jobState: MutableState<Job?>,
) {
    val question = inputState.value.trim()
    if (question.isEmpty() || stateHolder.value != BookAssistant.AssistantState.Idle || jobState.value?.isActive == true) return
    inputState.value = ""
    exchanges.add(AssistantExchange(question))
    val index = exchanges.lastIndex
    jobState.value = scope.launch {
        val exchange = try {
            val answer = assistant.answerQuestion(question, answerLoader())
            AssistantExchange(question, answer.answer, answer.sources)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AssistantExchange(question, failure = e.message ?: e.toString())
        }
        // The list may have been cleared meanwhile; then the answer has nowhere to go.
        if (exchanges.getOrNull(index)?.question == question) exchanges[index] = exchange
    }
}
