/*
 * Finishes editing in the editor's layout when isOn reports the visibility state as off; otherwise
 * it does nothing.
 */
package com.garrelia.desktop

import com.garrelia.desktop.PagesReaderUi.isOn
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HideIfVisibleCoroutine(private val editor: DesktopMarkupEditor, private val visible: MutableState<Boolean>) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (!isOn(visible)) {
            editor.layout.finishEditing()
        }
    }
}
