package com.garrelia.core.reader

import com.garrelia.core.voices.VoiceCatalog
import java.text.Collator
import java.util.Locale

/**
 * Sorts language codes by their on-screen names: adds English, both Chinese scripts and the voice
 * catalog's languages to the given codes, normalizes and deduplicates them, drops the bare `zh`,
 * then orders by localized display name using the locale's collator.
 */
object LocaleSorter {

    fun sortLanguages(codes: List<String>, locale: Locale = Locale.getDefault()): List<String> {
        // English and both Chinese scripts are always seeded, so the result is never empty.
        val seeds = listOf("en", "zh-Hans", "zh-Hant") + VoiceCatalog.languages + codes
        // Chinese script codes skip normalization to keep their script; codes that normalize
        // rejects are dropped.
        val deduped = seeds
            .mapNotNull { if (it.startsWith("zh-Han")) it else LanguageCodes.normalize(it) }
            .distinct()
            .filter { it != "zh" }
        val collator = Collator.getInstance(locale)
        return deduped.sortedWith { a, b ->
            collator.compare(languageDisplayName(a, locale) ?: a, languageDisplayName(b, locale) ?: b)
        }
    }

    fun languageDisplayName(code: String?, locale: Locale = Locale.getDefault()): String? {
        if (code == null) return null
        val loc = Locale.forLanguageTag(code)
        val name = loc.getDisplayName(locale)
        // A tag Locale cannot name gives an empty display name, so the code itself is shown.
        return name.ifEmpty { code }
    }
}
