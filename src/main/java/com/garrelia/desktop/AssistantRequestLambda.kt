/*
 * Runs as a suspend callback: it sets the assistant's language from the short locale code, then,
 * unless the mode is Translation, hands the shared UI state to loadManifestAndStart.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.assistant.BookAssistant
import com.garrelia.core.assistant.ReadingPoint
import com.garrelia.core.assistant.WhoIsWho
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * lambda:
 * @core/assistant/BookAssistant.selectLanguage
 */
class AssistantRequestLambda(
    private val assistant: BookAssistant,
    private val autoSelect: Boolean,
    private val mode: AssistantMode,
    private val scope: CoroutineScope,
    private val jobState: MutableState<Job?>,
    private val inputState: MutableState<String>,
    private val answerLoader: suspend (() -> ReadingPoint),
    private val statusState: MutableState<String>,
    private val messagesState: MutableState<MutableList<WhoIsWho>>,
    private val errorState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {

        assistant.selectLanguage(shortLocaleCode(), autoSelect)

        // Translation mode stops once the language is chosen; every other mode goes on to load and
        // start.
        if (mode != AssistantMode.Translation) {
            // The scope given at construction is passed on here, not the receiver of invoke.
            loadManifestAndStart(scope, jobState, inputState, mode, assistant, answerLoader, statusState, messagesState, errorState)
        }
    }
}
