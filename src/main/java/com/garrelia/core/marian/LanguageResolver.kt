/*
 * Maps raw language tags and detector output onto the supported set from ModelCatalog, and picks a
 * translation target. Every result passes through normalizeLanguageCode, so callers get a
 * supported code or null, and the object keeps no state.
 */
package com.garrelia.core.marian

import com.garrelia.core.home.Vocabulary
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.reader.TextSegmenter
import java.util.Locale

/**
 * Language code normalization and target selection for translation.
 * Supported languages come from [ModelCatalog].
 */
object LanguageResolver {

    val supportedLanguages: List<String> get() = ModelCatalog.languageCodes

    /** [code] first, then every supported language (de-duplicated). */
    fun prependLanguage(code: String): List<String> =
        if (code.isEmpty() || code in supportedLanguages) supportedLanguages
        else listOf(code) + supportedLanguages

    fun getLanguageDisplayName(code: String, locale: Locale = AppLocale.locale()): String {
        // An unrecognized tag can give an empty display name, so the raw code is shown instead.
        return Locale.forLanguageTag(code).getDisplayName(locale).ifEmpty { code }
    }

    fun normalizeLanguageCode(code: String?): String? {
        if (code.isNullOrEmpty()) return null
        val lower = code.lowercase()
        // Chinese needs a script or region: "zh-TW" or "zh_HK" give zh-Hant, "zh-CN" gives
        // zh-Hans, and bare "zh" returns null.
        if (lower.startsWith("zh") || lower.startsWith("zho") || lower.startsWith("chi")) {
            return when {
                "hant" in lower || lower.endsWith("tw") || lower.endsWith("hk") -> "zh-Hant"
                "hans" in lower || lower.endsWith("cn") || lower.endsWith("sg") -> "zh-Hans"
                else -> null
            }
        }
        // Other tags keep only their primary subtag, so "en-US" becomes "en" before LanguageCodes
        // sees it, and anything outside the supported list becomes null.
        val iso = LanguageCodes.normalize(lower.split('-', '_').first())
        return iso?.takeIf { it in supportedLanguages }
    }

    /** Supported language detected in [text] (or [target] when absent), with [cjkTarget] as candidate. */
    fun matchLanguage(target: String, text: String?, cjkTarget: String?): String? {
        val detected = TextSegmenter.detectLanguage(listOfNotNull(cjkTarget), text ?: target)
        return normalizeLanguageCode(detected)
    }

    /** Best supported guess of the language of [text] (or [code]); null when nothing supported matches. */
    fun detectLanguage(code: String, text: String?): String? {
        val context = text ?: code
        val detected = TextSegmenter.detectLanguage(emptyList(), context)

        // When the text is null, the code is used as the detection input; if nothing supported is
        // detected, any ASCII letter falls back to English.
        normalizeLanguageCode(detected)?.let { return it }
        // Any Latin letter → English.
        return if (context.any { it in 'A'..'Z' || it in 'a'..'z' }) "en" else null
    }

    fun chooseTargetLanguage(
        requestedTarget: String,
        napiTarget: String?,
        systemLocales: List<String> = getSystemLanguages(),
    ): String {
        if (requestedTarget.isNotEmpty()) return requestedTarget

        // With no requested target, the first system locale that normalizes to a supported code
        // wins, or "en" if none does.
        val systemSupported = systemLocales.mapNotNull { normalizeLanguageCode(it) }
        val systemTarget = systemSupported.firstOrNull() ?: "en"

        // To avoid returning the same language as napiTarget, pick "en" unless the system language
        // is English; otherwise take the next differing system language, else "zh-Hans".
        if (napiTarget != null && Vocabulary.sameNormalized(napiTarget, systemTarget)) {
            if (systemTarget != "en") return "en"
            return systemSupported.drop(1).firstOrNull { !Vocabulary.sameNormalized(it, napiTarget) }
                ?: "zh-Hans"
        }
        return systemTarget
    }

    /**
     * The app locale comes first, so chooseTargetLanguage prefers it over the device default.
     */
    fun getSystemLanguages(): List<String> =
        listOf(
            AppLocale.locale().toLanguageTag(),
            Locale.getDefault().toLanguageTag(),
        ).distinct()
}
