/*
 * Picks whether a book is shown by the reading engine and, when it is not, the localized reason to
 * give, checking conditions in a fixed order.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer

/**
 * Whether the reading engine shows the book, and if not, why.
 */
internal data class EngineUse(val onEngine: Boolean, val reason: String?) {
    companion object {
        /**
         * The first condition that holds decides the result: an unsupported engine that is also
         * not downloaded reports only the unsupported reason, and the reason is null only when
         * every check passes.
         */
        fun create(
            supported: Boolean,
            downloaded: Boolean,
            twoBooksSideBySide: Boolean,
            started: Boolean,
            stoppedWhileReading: Boolean,
        ): EngineUse = when {
            !supported -> EngineUse(false, Localizer.localize("The reading engine is not made for this computer."))
            !downloaded -> EngineUse(false, Localizer.localize("The reading engine is not downloaded."))
            // Because this check comes before the start check, a side-by-side read gives this
            // reason even when the engine did not start.
            twoBooksSideBySide -> EngineUse(false, Localizer.localize("Two books side by side are read in Calibre Reader’s own pages."))
            !started -> EngineUse(false, Localizer.localize("The reading engine did not start."))
            stoppedWhileReading -> EngineUse(false, Localizer.localize("The reading engine stopped while reading this book."))
            else -> EngineUse(true, null)
        }
    }
}
