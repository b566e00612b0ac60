package com.garrelia.desktop

import com.garrelia.core.localization.Localizer

/** A request to run one analysis feature; [title] is its localized display name. */
sealed interface NoteRequest {
    /**
     * Computed on every read rather than stored; every Explain gets the same title whatever its
     * words.
     */
    val title: String
        get() = when (this) {
            Recap -> Localizer.localize("Recap So Far")
            People -> Localizer.localize("Who's Who")
            Question -> Localizer.localize("Ask the Book")
            is Explain -> Localizer.localize("Explain")
        }
    data object Recap : NoteRequest
    data object People : NoteRequest
    data object Question : NoteRequest
    data class Explain(val words: String, val chapter: Int, val start: Int) : NoteRequest
}
