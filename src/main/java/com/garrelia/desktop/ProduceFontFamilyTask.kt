package com.garrelia.desktop

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.reader.FontEntry

/** Loads the font family of [font] into a produced state. */
internal class ProduceFontFamilyTask(
    private val loader: DesktopFontLoader,
    private val font: FontEntry,
) {

    /** Load the family and assign it to the state of [scope]. */
    suspend fun runSuspend(scope: ProduceStateScope<FontFamily?>) {
        // The state keeps its earlier value until loadFamily returns, then is set once per run.
        scope.value = loader.loadFamily(font)
    }
}
