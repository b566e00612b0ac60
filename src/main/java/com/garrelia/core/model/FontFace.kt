package com.garrelia.core.model

import com.garrelia.core.localization.Localizer.localize as tr

/** A font face choice: its display name, CSS font stack and web font name. */
enum class FontFace {
    /**
     * Entry names are matched exactly by fromName, so renaming one breaks stored names.
     */
    system, rounded, serif, handwriting, marker, typewriter;

    val displayName: String
        get() = when (this) {
            system -> tr("System")
            rounded -> tr("Rounded")
            serif -> tr("Serif")
            handwriting -> tr("Handwriting")
            marker -> tr("Felt Pen")
            typewriter -> tr("Typewriter")
        }

    /** The CSS font-family stack for this face. */
    fun cssStack(): String = when (this) {
        // Each stack lists installed faces, then the face's webFontName, then a generic
        // family, so a missing face falls through to the web font. Keep both lists in step.
        system -> "-apple-system, 'Helvetica Neue', Roboto, sans-serif"
        rounded -> "ui-rounded, 'SF Pro Rounded', -apple-system, 'Nunito', sans-serif"
        serif -> "'New York', ui-serif, Georgia, 'Noto Serif', serif"
        handwriting -> "Noteworthy, 'Bradley Hand', 'Chalkboard SE', 'Patrick Hand', casual, cursive"
        marker -> "'Marker Felt', 'Chalkboard SE', 'Kalam', casual, fantasy"
        typewriter -> "'American Typewriter', 'Courier Prime', 'Courier New', monospace"
    }

    /** The web font family for this face, or null for [system]. */
    fun webFontName(): String? =
        when (this) {
            // System has no web font; its stack relies on installed fonts alone.
            system -> null
            rounded -> "Nunito"
            serif -> "Noto Serif"
            handwriting -> "Patrick Hand"
            marker -> "Kalam"
            typewriter -> "Courier Prime"
        }

    companion object {
        /** The face with this name, or null if there is none. */
        fun fromName(name: String): FontFace? = entries.firstOrNull { it.name == name }
    }
}
