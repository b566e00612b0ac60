package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Passes the flag on to the title bar, if one is installed.
internal class FlagSetterLambda(
    private val titleBar: MutableState<NativeTitleBar?>,
    private val enabled: Boolean,
) {
    /**
     * Does nothing when no title bar is installed, and the result is discarded.
     */
    suspend fun runAction(scope: CoroutineScope) = titleBar.value?.setDarkMode(enabled).let { }
}
