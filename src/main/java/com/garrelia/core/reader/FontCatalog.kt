package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.text.Collator
import java.util.Locale

/**
 * Font catalog parsing and helpers for language/script-based font filtering.
 */
object FontCatalog {

    /** Every language offered in the font picker. Scripts for each language
     *  are resolved by [languageScripts]. */
    private val languageCodes: List<String> = listOf(
        "en", "fr", "de", "es", "it", "pt", "nl", "sv", "da", "nb",
        "fi", "ca", "eu", "gl", "ga", "af", "id", "ms", "sw", "fil",
        "zu", "xh", "so", "ha", "yo", "pl", "cs", "sk", "sl", "hr",
        "bs", "hu", "ro", "tr", "et", "lv", "lt", "az", "mt", "cy",
        "eo", "is", "sq", "sr-Latn", "vi",
        "ru", "uk", "bg", "sr", "mk", "be", "kk", "ky", "mn", "tg",
        "el", "he", "yi",
        "ar", "fa", "ur", "ps",
        "th", "hi", "mr", "ne", "sa", "bn", "as", "ta", "te", "kn",
        "ml", "gu", "pa", "or", "si", "km", "lo", "my", "bo", "ka",
        "hy", "am", "ti",
        "ja", "ko", "zh-Hans", "zh-Hant", "zh-HK",
        "dv", "syr", "chr", "iu", "jv", "su",
        "ii", "sat", "mni", "zgh", "nqo", "vai", "osa", "mn-Mong", "ff-Adlm",
    )

    // -------------------------------------------------------------------
    // Catalog parsing
    // -------------------------------------------------------------------

    private val json = Json {
        // Unknown fields and loosely formatted JSON are accepted, so the parse does not fail on
        // extra catalog fields.
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Parse a catalog JSON string with an `items` array into a [List] of [FontEntry]s. */
    fun parseFamilies(text: String): List<FontEntry> {
        val root = json.parseToJsonElement(text).jsonObject
        // A root that is not an object, or one with no items array, throws
        // IllegalArgumentException. Items that are not objects, or that lack a string family, are
        // skipped silently.
        val items = root["items"]?.jsonArray ?: throw IllegalArgumentException("No items")
        return items.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val family = obj.getStringOrNull("family") ?: return@mapNotNull null

            // A missing or non-object files field gives an empty map. Non-primitive values and
            // JSON nulls are skipped, and keys are kept exactly as they appear.
            val files = (obj["files"] as? JsonObject)
                ?.entries?.mapNotNull { (k, v) ->
                    val name = (v as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    k to FontEntry.resolveUrl(name)
                }?.toMap() ?: emptyMap()

            FontEntry(
                name = family,

                category = obj.getStringOrNull("category"),
                subsets = obj.getStringList("subsets"),
                variants = obj.getStringList("variants"),
                files = files,
                menu = obj.getStringOrNull("menu")?.let { FontEntry.resolveUrl(it) },
            )
        }
    }

    /** Build the OkHttp GET request for the font catalog, sorted by popularity. */
    fun buildRequest(key: String, bundleId: String, baseUrl: String): Request {
        // toHttpUrl throws IllegalArgumentException for a malformed base URL. The new parameters
        // are appended after any query the base URL already has.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("key", key)
            .addQueryParameter("sort", "popularity")
            .build()
        return Request.Builder()
            .url(url)
            .header("X-Ios-Bundle-Identifier", bundleId)
            .header("Accept", "application/json")
            .build()
    }

    // -------------------------------------------------------------------
    // Language ↔ script filtering
    // -------------------------------------------------------------------

    /** Scripts each language should draw fonts from. Full codes are matched
     *  first, then the language prefix; anything unmapped is Latin. */
    fun languageScripts(code: String): List<String> {
        val lower = code.lowercase()
        val map = mapOf(
            "sr-latn" to listOf("latin", "latin-ext"),
            "ff-adlm" to listOf("adlam"),
            "zh-hans" to listOf("chinese-simplified"),
            "zh-hant" to listOf("chinese-traditional"),
            "zh-cn" to listOf("chinese-simplified"),
            "zh-tw" to listOf("chinese-traditional"),
            "zh-hk" to listOf("chinese-hongkong"),
            "zh-mo" to listOf("chinese-hongkong"),
            "zh-sg" to listOf("chinese-simplified"),
            "mn-mong" to listOf("mongolian"),
        )
        // Full codes are checked before the prefix because the prefix would give the wrong script:
        // "zh-hant" would become chinese-simplified and "sr-latn" would become cyrillic.
        map[lower]?.let { return it }
        val scriptMap = mapOf(
            "ar" to listOf("arabic"), "fa" to listOf("arabic"), "ur" to listOf("arabic"), "ps" to listOf("arabic"),
            "he" to listOf("hebrew"), "yi" to listOf("hebrew"),
            "hi" to listOf("devanagari"), "mr" to listOf("devanagari"), "ne" to listOf("devanagari"), "sa" to listOf("devanagari"),
            "bn" to listOf("bengali"), "as" to listOf("bengali"),
            "ta" to listOf("tamil"), "te" to listOf("telugu"), "kn" to listOf("kannada"), "ml" to listOf("malayalam"),
            "gu" to listOf("gujarati"), "pa" to listOf("gurmukhi"), "or" to listOf("oriya"),
            "ru" to listOf("cyrillic"), "uk" to listOf("cyrillic"), "bg" to listOf("cyrillic"), "sr" to listOf("cyrillic"),
            "mk" to listOf("cyrillic"), "be" to listOf("cyrillic"), "kk" to listOf("cyrillic"), "ky" to listOf("cyrillic"),
            "mn" to listOf("cyrillic"), "tg" to listOf("cyrillic"),
            "el" to listOf("greek"),
            "th" to listOf("thai"), "lo" to listOf("lao"), "km" to listOf("khmer"), "my" to listOf("myanmar"),
            "bo" to listOf("tibetan"), "dz" to listOf("tibetan"),
            "zh" to listOf("chinese-simplified"), "ja" to listOf("japanese"), "ko" to listOf("korean"),
            "vi" to listOf("vietnamese"),
            "ka" to listOf("georgian"), "hy" to listOf("armenian"),
            "am" to listOf("ethiopic"), "ti" to listOf("ethiopic"),
            "dv" to listOf("thaana"), "si" to listOf("sinhala"),
            "osa" to listOf("osage"), "vai" to listOf("vai"),
            "chr" to listOf("cherokee"), "iu" to listOf("canadian-aboriginal"), "cr" to listOf("canadian-aboriginal"),
            "sat" to listOf("ol-chiki"), "mni" to listOf("meetei-mayek"),
            "syr" to listOf("syriac"),
            "zgh" to listOf("tifinagh"), "tzm" to listOf("tifinagh"),
            "nqo" to listOf("nko"), "su" to listOf("sundanese"), "jv" to listOf("javanese"), "ii" to listOf("yi"),
            // Latin languages that need the extended Latin subset
            "pl" to listOf("latin", "latin-ext"), "cs" to listOf("latin", "latin-ext"),
            "sk" to listOf("latin", "latin-ext"), "sl" to listOf("latin", "latin-ext"),
            "hr" to listOf("latin", "latin-ext"), "bs" to listOf("latin", "latin-ext"),
            "hu" to listOf("latin", "latin-ext"), "ro" to listOf("latin", "latin-ext"),
            "tr" to listOf("latin", "latin-ext"), "et" to listOf("latin", "latin-ext"),
            "lv" to listOf("latin", "latin-ext"), "lt" to listOf("latin", "latin-ext"),
            "az" to listOf("latin", "latin-ext"), "mt" to listOf("latin", "latin-ext"),
            "cy" to listOf("latin", "latin-ext"), "eo" to listOf("latin", "latin-ext"),
            "is" to listOf("latin", "latin-ext"), "sq" to listOf("latin", "latin-ext"),
        )
        // ISO-639 prefix fallback
        val prefix = lower.split('-', '_').firstOrNull() ?: ""
        // The prefix split accepts '-' or '_', but the full-code table only has hyphenated keys.
        // So "zh_TW" gets chinese-simplified through "zh", and "pt_BR" falls to latin. An empty
        // code gives an empty prefix and ends as latin.
        scriptMap[prefix]?.let { return it }
        return listOf("latin")
    }

    /**
     * Keeps the fonts whose subsets cover every script of [language].
     */
    fun filterByScripts(fonts: List<FontEntry>, language: String): List<FontEntry> {
        val wanted = languageScripts(language).toSet()
        // The result of languageScripts is never empty, so a font with no subsets never matches. A
        // font listing only "latin" fails "pl", which also needs "latin-ext".
        return fonts.filter { it.subsets.toSet().containsAll(wanted) }
    }

    /**
     * Falls back to the raw code when Locale has no display name for the tag.
     */
    fun displayName(code: String, locale: Locale): String =
        Locale.forLanguageTag(code).getDisplayName(locale).ifEmpty { code }

    /**
     * Build [Choices] from a loaded catalog, the main language and an
     * optional alternate language, sorted for [locale].
     */
    fun buildChoices(
        fonts: List<FontEntry>,
        language: String,
        altLanguage: String?,
        locale: Locale,
    ): Choices {
        val first = FontFilter.buildFilters(language, altLanguage)
        // The subsets the loaded catalog can actually render.
        val fontSubsets: Set<String> = fonts.flatMap { it.subsets }.toSet()

        // These codes are lowercased with Locale.ROOT so the candidate check below compares
        // case-insensitively. For example, "zh-Hans" is dropped when the main language is
        // "zh-hans".
        val existingLanguages = first
            .mapNotNull { (it as? FontFilter.Language)?.code?.lowercase(Locale.ROOT) }

        // Candidates: languages not already listed first and fully covered by
        // the catalog, minus any sharing both a script set and a two-letter
        // prefix with a listed language.
        val candidates = languageCodes.filter { code ->
            code.lowercase(Locale.ROOT) !in existingLanguages &&
                fontSubsets.containsAll(languageScripts(code)) &&
                existingLanguages.none { existing ->
                    languageScripts(existing) == languageScripts(code) &&
                        existing.take(2) == code.take(2)
                }
        }

        // The collator follows the picker locale, so accented names sort the way that locale
        // expects. Display names are recomputed on every comparison.
        val collator = Collator.getInstance(locale)
        val languages = candidates.sortedWith { a, b ->
            collator.compare(displayName(a, locale), displayName(b, locale))
        }

        // Scripts = fontSubsets minus languageCodes-mapped scripts, without "-ext" variants.
        val mappedScripts = languageCodes.flatMap { languageScripts(it) }.toSet()
        // Only subsets that no offered language maps to become script filters. "-ext" subsets are
        // hidden, so "greek-ext" never gets its own entry, while "symbols" does.
        val scripts = (fontSubsets - mappedScripts)
            .filter { !it.endsWith("-ext") }
            .sorted()
        return Choices(
            first,
            languages.map { FontFilter.Language(it) },
            scripts.map { FontFilter.Script(it) },
        )
    }

    /** Localize a script label. A few specials get friendlier names; the rest
     *  become capitalized words. */
    fun localizeScript(script: String): String {
        return when (script) {
            "symbols" -> Localizer.localize("Symbols")
            "math" -> Localizer.localize("Mathematics")
            "emoji" -> Localizer.localize("Emoji")
            "music" -> Localizer.localize("Music")
            "braille" -> Localizer.localize("Braille")
            else -> script.split('-').joinToString(" ") { part ->
                part.replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
        }
    }

    /** Localize a font category name. */
    fun localizeGenericFamily(family: String?): String = when (family) {
        "sans-serif" -> Localizer.localize("Sans Serif")
        "monospace" -> Localizer.localize("Monospace")
        "handwriting" -> Localizer.localize("Handwriting")
        "serif" -> Localizer.localize("Serif")
        "display" -> Localizer.localize("Display")
        else -> family ?: ""
    }

    /** Filter data for the font picker UI. */
    data class Choices(
        /** The language (and alternate language) plus "All". */
        val first: List<FontFilter>,
        /** Every usable language not already represented, sorted by localized
         *  display name. */
        val languages: List<FontFilter>,
        /** Catalog subsets that no listed language maps to, without "-ext"
         *  variants. */
        val scripts: List<FontFilter>,
    )

    /** A language or script filter for the font picker. */
    sealed class FontFilter {

        /**
         * Script filters need an exact subset name. Language filters need every script of that
         * language.
         */
        fun filter(fonts: List<FontEntry>): List<FontEntry> = when (this) {
            is Language -> FontCatalog.filterByScripts(fonts, code)
            is Script -> fonts.filter { name in it.subsets }
            All -> fonts
        }

        data class Language(val code: String) : FontFilter()

        data class Script(val name: String) : FontFilter()

        data object All : FontFilter()

        companion object {
            /** The main language first, then the alternate language when its
             *  scripts differ, then "All". */
            fun buildFilters(
                language: String,
                altLanguage: String?,
            ): List<FontFilter> {
                // The main language is always first and All is always last. The alternate language
                // is added only when its script set differs, so "en" with alternate "fr" yields
                // just [en, All].
                val result = mutableListOf<FontFilter>(Language(language))
                if (altLanguage != null &&
                    FontCatalog.languageScripts(altLanguage) != FontCatalog.languageScripts(language)) {
                    result.add(Language(altLanguage))
                }
                return result + All
            }
        }
    }
}

/**
 * Only JSON string primitives count here, so a numeric or null value returns null.
 */
private fun JsonObject.getStringOrNull(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * Unlike getStringOrNull, non-string primitives are kept as their text, and JSON null entries are
 * dropped. A missing key or a non-array value gives an empty list.
 */
private fun JsonObject.getStringList(key: String): List<String> =
    (get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
