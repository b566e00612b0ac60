package com.garrelia.core.localization

import java.util.Locale

/** The interface languages that can be chosen, and their texts. */
object LocaleSettings {
    /** Language tags with texts; English is the keys themselves. No translations ship with this build. */
    fun languages(): List<String> = listOf("en")

    /** A language's name in that language, e.g. "Deutsch" for "de". */
    fun languageName(tag: String): String {
        val locale = Locale.forLanguageTag(tag)
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
    }

    /** The translations of one language, by English key; empty where none ship. */
    fun texts(tag: String): Map<String, String> = emptyMap()
}
