/*
 * On disposal, switches the renderer's dark mode back off, whatever it was.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

class FlagResetDisposer : DisposableEffectResult {
    override fun dispose() = MarkupRenderer.setDarkMode(false)
}
