/*
 * Stops the automatic page turner when isOn reports the flag as set, as a suspend block run in a
 * coroutine scope; otherwise the turner is left alone.
 */
package com.garrelia.desktop

import com.garrelia.desktop.PagesReaderUi.isOn
import androidx.compose.runtime.MutableState
import com.garrelia.core.reader.AutoPageTurner
import kotlinx.coroutines.CoroutineScope

class RefreshIfFlaggedLambda(
        private val autoTurner: AutoPageTurner,
        private val flag: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isOn(flag)) autoTurner.stop()
    }
}
