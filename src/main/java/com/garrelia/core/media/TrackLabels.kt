package com.garrelia.core.media

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.LanguageCodes
import java.util.Locale

/** "English (Sound 1)" style labels + fallback names for media tracks. */
object TrackLabels {

    /** Returns the capitalized display language for [code] in the app locale, or null if unknown. */
    private fun formatLanguageName(code: String?): String? {
        val trimmed = code?.trim()
        // Undetermined, multiple, no-linguistic-content and uncoded language codes carry no name.
        if (trimmed.isNullOrEmpty() || trimmed.lowercase() in setOf("und", "mul", "zxx", "mis")) {
            return null
        }
        val iso1 = LanguageCodes.toIso1(trimmed) ?: trimmed
        val localized = Locale.forLanguageTag(iso1).getDisplayLanguage(AppLocale.locale())
        // getDisplayLanguage returns the code itself when it cannot name the language, so a result
        // equal to the code counts as unknown.
        if (localized.isEmpty() || localized.equals(iso1, ignoreCase = true)) return null
        return localized.replaceFirstChar { it.uppercase() }
    }

    /** Uses the track's own name unless it is empty or generic ("audio_..."), else the language name or "Sound N". */
    fun resolveTrackName(nativeName: String?, language: String?, index: Int): String {
        // The return inside let exits resolveTrackName, so a usable native name skips the language
        // lookup.
        nativeName?.takeIf { it.isNotEmpty() && !it.startsWith("audio_") }?.let { return it }
        return formatLanguageName(language) ?: Localizer.localize("Sound %1\$@", index + 1)
    }

    /** "English (Sound 1)" when a language is known, else just "Sound 1". */
    fun describeTrack(language: String?, index: Int): String {
        val name = formatLanguageName(language)
        return if (name != null) {
            // The index is zero-based but shown one-based, so index 0 reads "Sound 1".
            Localizer.localize("%1\$@ (Sound %2\$@)", name, index + 1)
        } else {
            Localizer.localize("Sound %1\$@", index + 1)
        }
    }
}
