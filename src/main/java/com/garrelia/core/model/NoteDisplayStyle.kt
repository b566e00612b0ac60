package com.garrelia.core.model

import com.garrelia.core.localization.Localizer.localize as tr

/** The chosen display style of a note. */
enum class NoteDisplayStyle {
    /**
     * Entry names are matched exactly by fromName, so renaming an entry changes which stored names
     * resolve.
     */
    none,     // the mark only
    tip,
    bubble,
    sticky,
    callout,
    plain,    // just the words
    label,
    quote,
    inline;

    /**
     * Localized on every read, so the text follows the current language.
     */
    val displayName: String
        get() = when (this) {
            none -> tr("Mark Only")
            tip -> tr("Tip")
            bubble -> tr("Bubble")
            sticky -> tr("Sticky Note")
            callout -> tr("Callout")
            plain -> tr("Words Only")
            label -> tr("Label")
            quote -> tr("Quote")
            inline -> tr("Inline Gloss")
        }

    /** True for every style except [none] and [tip]. */
    val isFramed: Boolean get() = this != none && this != tip

    /** True for the [isFramed] styles except [inline]. */
    val isFramedExceptInline: Boolean get() = isFramed && this != inline

    companion object {
        /** The style with this name, or null if there is none. */
        fun fromName(name: String): NoteDisplayStyle? = entries.firstOrNull { it.name == name }
    }
}
