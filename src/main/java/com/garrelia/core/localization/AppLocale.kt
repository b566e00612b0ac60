package com.garrelia.core.localization

import java.util.Locale

/** The interface language: the one chosen in the settings, or else the system's. */
object AppLocale {
    /** A language tag such as "de", or null for the system's language. */
    @Volatile
    var language: String? = null

    fun locale(): Locale = language?.let(Locale::forLanguageTag) ?: Locale.getDefault()

    fun languageCode(): String = locale().language

    fun localeFor(tag: String): Locale = Locale.forLanguageTag(tag)

    /** The interface language first, then the system's, as language tags. */
    fun preferredLanguages(): List<String> =
        listOf(locale().toLanguageTag(), Locale.getDefault().toLanguageTag()).distinct()
}
