/*
 * Uninstalls the native title bar and hides the shortcut host when the effect is disposed.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ReaderEffectDisposer(
    private val titleBar: MutableState<NativeTitleBar?>,
    private val host: ShortcutHost,
) : DisposableEffectResult {
    override fun dispose() {
        titleBar.value?.uninstall()
        // Emptied so that later dark-mode calls skip the removed bar.
        titleBar.value = null
        host.isVisible = false
    }
}
