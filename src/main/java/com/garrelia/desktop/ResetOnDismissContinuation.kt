/*
 * While dismissedState is false, each run calls recordingController.stopAll and hides the markup
 * editor's overlay. When it is true, the run does nothing.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

internal class ResetOnDismissContinuation(
    private val recordingController: RecordingController,
    private val markupEditor: DesktopMarkupEditor,
    private val dismissedState: MutableState<Boolean>,
) {
    fun run() {
        if (!dismissedState.value) {
            recordingController.stopAll()
            markupEditor.overlayVisible = false
        }
    }
}
