/*
 * Runs addNote for one record and writes a localized message into the shared text state when that
 * call returns false.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

internal class CheckHighlightsLambda(
    private val controller: LibraryController,
    private val record: BookRecord,
    private val state: MutableState<String>,
) {
    suspend fun runSuspend() {
        val text = addNote(controller, record)
        // On a true result the state keeps whatever value it already held.
        if (!text) {
            setTextState(
                state,
                Localizer.localize("That file holds no highlights or notes this app can read."),
            )
        }
    }
}
