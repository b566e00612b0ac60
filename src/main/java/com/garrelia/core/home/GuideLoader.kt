/*
 * Loads a bundled reader guide EPUB for a language and platform, falling back to English, and
 * decides whether a kept guide needs replacing. guideFor normalizes Chinese tags and matches them
 * against the supported list before reading the resource bytes.
 */
package com.garrelia.core.home

import com.garrelia.core.readers.QuizSession

object GuideLoader {

    private val supportedLanguages = listOf(
        "ar", "bg", "ca", "cs", "da", "de", "el", "en", "es", "et",
        "fi", "fr", "he", "hi", "hr", "hu", "id", "it", "ja", "ko",
        "lt", "lv", "ms", "nb", "nl", "pl", "pt-BR", "pt-PT", "ro", "ru",
        "sk", "sl", "sr-Latn", "sv", "th", "tr", "uk", "vi", "zh-Hans", "zh-Hant"
    )

    fun guideFor(language: String, platform: Platform): HashedContent? {
        // Chinese tags containing Hant, or ending in TW or HK, become zh-Hant; other tags go to
        // matching unchanged.
        val normalized = if (language.startsWith("zh") &&
            (language.contains("Hant") || language.endsWith("TW") || language.endsWith("HK"))
        ) "zh-Hant" else language
        val match = QuizSession.matchLanguage(normalized, supportedLanguages)
        // A missing localized file falls back to English; the result is null only if both are
        // missing.
        return loadGuide(platform, match) ?: loadGuide(platform, "en")
    }

    private fun loadGuide(platform: Platform, language: String): HashedContent? {
        val filename = if (language == "en") {
            "Calibre Reader Guide.epub"
        } else {
            "Calibre Reader Guide.$language.epub"
        }

        val cl = this::class.java.classLoader ?: return null
        val path = "guide/${platform.name}/$filename"
        val stream = cl.getResourceAsStream(path) ?: return null
        val bytes = stream.use { it.readBytes() }
        return HashedContent(language, bytes)
    }

    fun needsUpdate(kept: GuideKept, willBeMigrated: Boolean, guide: HashedContent): Boolean {
        if (kept.edition < 37) return true
        // Editions below 37 always update; otherwise only a pending migration with a changed
        // language or digest does.
        if (willBeMigrated) return kept.language != guide.language || kept.digest != guide.hash
        return false
    }
}
