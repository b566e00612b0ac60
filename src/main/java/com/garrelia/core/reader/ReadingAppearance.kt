package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/** The reader's light/dark display appearance. */
@Serializable
enum class ReadingAppearance(val label: String) {
    /**
     * Serialized by constant name; renaming breaks previously stored settings.
     */
    matchDevice("Match Device"),
    light("Light"),
    dark("Dark");
}
