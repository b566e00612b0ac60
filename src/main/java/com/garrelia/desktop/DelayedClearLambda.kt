/*
 * When given a non-null status text, waits 1.6 seconds and then clears the editor's status
 * message; null input returns at once.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageEditor
import kotlinx.coroutines.delay

class DelayedClearLambda(private val editor: PageEditor) {
    suspend fun runWith(text: String?) {
        if (text != null) {
            delay(1600)
            editor.setStatusMessage(null)
        }
    }
}
