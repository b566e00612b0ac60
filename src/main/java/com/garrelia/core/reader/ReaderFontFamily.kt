package com.garrelia.core.reader

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import java.util.Locale
import kotlinx.serialization.Serializable

/** A font family the reader can apply, grouped by the [Script] it serves. [original] stands for the
 * book's own fonts. */
@Serializable
enum class ReaderFontFamily(
    val script: Script,
    val displayName: String,
    /** The web font's family name, or null when the family has none. */
    val webFontName: String?,
    /** The CSS `font-family` stack for this family. */
    val cssFamily: String?,
    /** Whether the family counts as a serif when matched against a book's font name. */
    val usesFallback: Boolean = true,
) {
    /** the book's own fonts */
    original(
        Script.latin, "Original", webFontName = null,
        cssFamily = "serif", usesFallback = true,
    ),

    // — Latin —
    notoSerif(Script.latin, "Noto Serif", null, "'Noto Serif', serif"),
    roboto(Script.latin, "Roboto", null, "Roboto, sans-serif", usesFallback = false),
    literata(Script.latin, "Literata", "Literata", "'Reader literata', Literata, serif"),
    sourceSerif(Script.latin, "Source Serif", "Source Serif 4", "'Reader sourceSerif', 'Source Serif 4', serif"),
    charis(Script.latin, "Charis SIL", "Charis SIL", "'Reader charis', 'Charis SIL', serif"),
    merriweather(Script.latin, "Merriweather", "Merriweather", "'Reader merriweather', Merriweather, serif"),
    lora(Script.latin, "Lora", "Lora", "'Reader lora', Lora, serif"),
    ebGaramond(Script.latin, "EB Garamond", "EB Garamond", "'Reader ebGaramond', 'EB Garamond', serif"),
    crimsonPro(Script.latin, "Crimson Pro", "Crimson Pro", "'Reader crimsonPro', 'Crimson Pro', serif"),
    libreBaskerville(Script.latin, "Libre Baskerville", "Libre Baskerville", "'Reader libreBaskerville', 'Libre Baskerville', serif"),
    gelasio(Script.latin, "Gelasio", "Gelasio", "'Reader gelasio', Gelasio, Georgia, serif"),
    tinos(Script.latin, "Tinos", "Tinos", "'Reader tinos', Tinos, 'Times New Roman', serif"),
    // sans-serif
    inter(
        Script.latin, "Inter", "Inter", "'Reader inter', Inter, sans-serif",
        usesFallback = false,
    ),
    nunitoSans(Script.latin, "Nunito Sans", "Nunito Sans", "'Reader nunitoSans', 'Nunito Sans', sans-serif", usesFallback = false),
    openSans(Script.latin, "Open Sans", "Open Sans", "'Reader openSans', 'Open Sans', sans-serif", usesFallback = false),
    atkinson(Script.latin, "Atkinson Hyperlegible", "Atkinson Hyperlegible", "'Reader atkinson', 'Atkinson Hyperlegible', sans-serif", usesFallback = false),

    // — Chinese —
    notoSansSC(Script.chinese, "Noto Sans SC 黑体", null, "'Noto Sans CJK SC', 'Noto Sans SC', sans-serif", usesFallback = false),
    notoSerifSC(Script.chinese, "Noto Serif SC 宋体", "Noto Serif SC", "'Reader notoSerifSC', 'Noto Serif SC', 'Noto Serif CJK SC', serif"),
    /**
     * The enum name ends in neither SC nor TC, so this entry always pays the variant penalty when
     * scored for Chinese.
     */
    lxgwWenKai(Script.chinese, "LXGW WenKai 霞鹜文楷", "LXGW WenKai TC", "'Reader lxgwWenKai', 'LXGW WenKai TC', serif"),

    notoSansTC(Script.chinese, "Noto Sans TC 黑體", null, "'Noto Sans CJK TC', 'Noto Sans TC', sans-serif", usesFallback = false),
    notoSerifTC(Script.chinese, "Noto Serif TC 宋體", "Noto Serif TC", "'Reader notoSerifTC', 'Noto Serif TC', 'Noto Serif CJK TC', serif"),

    // — Japanese —
    notoSerifJP(Script.japanese, "Noto Serif JP 明朝", "Noto Serif JP", "'Reader notoSerifJP', 'Noto Serif JP', 'Noto Serif CJK JP', serif"),
    notoSansJP(Script.japanese, "Noto Sans JP ゴシック", null, "'Noto Sans CJK JP', 'Noto Sans JP', sans-serif", usesFallback = false),
    zenMaruGothic(Script.japanese, "Zen Maru Gothic 丸ゴ", "Zen Maru Gothic", "'Reader zenMaruGothic', 'Zen Maru Gothic', sans-serif", usesFallback = false),
    bizUDMincho(Script.japanese, "BIZ UDMincho BIZ UD明朝", "BIZ UDMincho", "'Reader bizUDMincho', 'BIZ UDMincho', serif"),
    bizUDGothic(Script.japanese, "BIZ UDGothic BIZ UDゴシック", "BIZ UDGothic", "'Reader bizUDGothic', 'BIZ UDGothic', sans-serif", usesFallback = false),
    kleeOne(Script.japanese, "Klee One 教科書体", "Klee One", "'Reader kleeOne', 'Klee One', serif"),

    // — Korean —
    notoSansKR(Script.korean, "Noto Sans KR 고딕", null, "'Noto Sans CJK KR', 'Noto Sans KR', sans-serif", usesFallback = false),
    nanumMyeongjo(Script.korean, "Nanum Myeongjo 나눔명조", "Nanum Myeongjo", "'Reader nanumMyeongjo', 'Nanum Myeongjo', serif"),

    // — Arabic —
    notoNaskhArabic(Script.arabic, "Noto Naskh Arabic نسخ", null, "'Noto Naskh Arabic', serif"),
    amiri(Script.arabic, "Amiri أميري", "Amiri", "'Reader amiri', Amiri, serif"),

    // — Hebrew —
    notoSansHebrew(Script.hebrew, "Noto Sans Hebrew עברית", null, "'Noto Sans Hebrew', sans-serif", usesFallback = false),
    frankRuhl(Script.hebrew, "Frank Ruhl Libre עברית", "Frank Ruhl Libre", "'Reader frankRuhl', 'Frank Ruhl Libre', serif"),

    // — Thai —
    notoSansThai(Script.thai, "Noto Sans Thai ไทย", null, "'Noto Sans Thai', sans-serif", usesFallback = false),
    sarabun(Script.thai, "Sarabun สารบรรณ", "Sarabun", "'Reader sarabun', Sarabun, sans-serif", usesFallback = false),

    // — South Asian —
    notoDevanagari(Script.southAsian, "Noto Sans Devanagari देवनागरी", null, "'Noto Sans Devanagari', sans-serif", usesFallback = false),
    tiroDevanagari(Script.southAsian, "Tiro Devanagari Hindi देवनागरी", "Tiro Devanagari Hindi", "'Reader tiroDevanagari', 'Tiro Devanagari Hindi', serif"),
    notoBengali(Script.southAsian, "Noto Sans Bengali বাংলা", null, "'Noto Sans Bengali', sans-serif", usesFallback = false),
    notoTamil(Script.southAsian, "Noto Sans Tamil தமிழ்", null, "'Noto Sans Tamil', sans-serif", usesFallback = false),

    // — Inuktitut —
    notoCanadian(Script.inuktitut, "Noto Sans Canadian Aboriginal ᐃᓄᒃᑎᑐᑦ", null, "'Noto Sans Canadian Aboriginal', sans-serif", usesFallback = false),
    ;

    val hasWebFontName: Boolean
        get() = webFontName != null

    /** True for [original], the book's own fonts. */
    val isOriginal: Boolean get() = this == original

    /**
     * Matches the leading 'Reader <name>' entry of each cssFamily stack, e.g. "Reader literata"
     * for literata. Entries with a null webFontName have no such entry in their stack.
     */
    val cssClass: String get() = "Reader $name"

    companion object {
        /** All families grouped by their [Script]; a non-Latin [focus] script's group comes first. */
        fun groupByScript(focus: Script?): List<Pair<Script, List<ReaderFontFamily>>> {
            val all = entries
            // Every Script gets a group, in Script declaration order, even one with no families.
            val groups = Script.entries.map { s -> s to all.filter { it.script == s } }
            // A Latin focus keeps the canonical order.
            return if (focus == null || focus == Script.latin) groups
            else listOf(groups.first { it.first == focus } ) + groups.filter { it.first != focus }
        }

        /** Picks the family closest to a book's font [name] and [language] among those accepted by
         * [matches]: same script first, then the serif/sans guess, then the Chinese variant
         * (SC/TC/HK). Without a candidate, [fallback] is returned if it matches, else [original]. */
        fun resolveFamily(
            fallback: ReaderFontFamily,
            name: String?,
            language: String?,
            matches: (ReaderFontFamily) -> Boolean,
        ): ReaderFontFamily {
            // With no font name to match on, a fallback the caller accepts wins outright, before
            // any script or serif scoring.
            if (name == null && matches(fallback)) return fallback
            // A language tag takes precedence over the name. Any tag outside the reserved codes
            // yields a script (unlisted ones give latin), so the name is read only when the tag is
            // null, empty or `und`/`mul`/`zxx`/`mis`.
            val script = language?.let { Script.fromLanguageTag(it) }
                ?: name?.let { Script.dominantScript(it) }
                ?: fallback.script
            // usesFallback is the serif flag here. When the name has no serif or sans marker, the
            // fallback's own style is the target.
            val wantsSerif = name?.let { guess(it) } ?: fallback.usesFallback
            // Chinese variant: from the language tag's region, else from the fallback's own name.
            val variant = if (script == Script.chinese) {
                if (language == null) {
                    // Enum names such as notoSerifTC carry the variant as a suffix. A fallback
                    // without one defaults to SC.
                    listOf("SC", "TC", "HK").firstOrNull { fallback.name.endsWith(it) } ?: "SC"
                } else {
                    val tag = language.lowercase().replace('_', '-')
                    when {
                        // Checked before the Hant test so that "zh-Hant-HK" resolves to HK rather
                        // than TC.
                        tag.endsWith("-hk") || tag.endsWith("-mo") -> "HK"
                        tag.contains("hant") || tag.endsWith("-tw") -> "TC"
                        else -> "SC"
                    }
                }
            } else null
            // minByOrNull keeps the first of equal scores, so declaration order breaks ties. For
            // example, "Songti SC" with "zh-Hans" gives chinese, serif and SC: notoSansSC scores
            // 2, notoSerifSC 0 and lxgwWenKai 1, so notoSerifSC is picked.
            return ReaderFontFamily.entries
                .filter { it.script == script && it != ReaderFontFamily.original && matches(it) }
                .minByOrNull { candidate ->
                    scoreFamily(wantsSerif, variant, candidate)
                }
                ?: if (matches(fallback)) fallback else ReaderFontFamily.original
        }

        /** Resolves a saved family name. Names of families no longer offered map to a close current
         * one; any other unknown name resolves to [original]. */
        fun fromName(rawValue: String): ReaderFontFamily {
            // Enum names are the saved form, so renaming an entry turns its saved value into an
            // unknown name unless an alias is added below.
            ReaderFontFamily.entries.firstOrNull { it.name == rawValue }?.let { return it }
            return when (rawValue) {
                "hiraginoMaruGothic" -> ReaderFontFamily.zenMaruGothic
                "tamilSangamMN", "inaiMathi" -> ReaderFontFamily.notoTamil
                "hiraginoMincho", "yuMincho" -> ReaderFontFamily.notoSerifJP
                "canela", "iowanOldStyle", "athelas", "publico", "georgia", "times", "charter",
                    "palatino", "newYork" -> ReaderFontFamily.notoSerif
                "itfDevanagari", "kohinoorDevanagari" -> ReaderFontFamily.notoDevanagari
                "yuGothic", "hiraginoSans" -> ReaderFontFamily.notoSansJP
                "kaitiSC", "kaitiTC" -> ReaderFontFamily.lxgwWenKai
                "yuantiSC", "pingFangSC" -> ReaderFontFamily.notoSansSC
                "yuantiTC", "pingFangHK", "pingFangTC" -> ReaderFontFamily.notoSansTC
                "arialHebrew" -> ReaderFontFamily.notoSansHebrew
                "appleSDGothicNeo" -> ReaderFontFamily.notoSansKR
                "thonburi" -> ReaderFontFamily.notoSansThai
                "kohinoorBangla" -> ReaderFontFamily.notoBengali
                "avenirNext", "proximaNova", "sanFrancisco", "seravek" -> ReaderFontFamily.roboto
                "songtiSC" -> ReaderFontFamily.notoSerifSC
                "songtiTC" -> ReaderFontFamily.notoSerifTC
                "damascus" -> ReaderFontFamily.notoNaskhArabic
                "euphemiaUCAS" -> ReaderFontFamily.notoCanadian
                "yuKyokasho" -> ReaderFontFamily.kleeOne
                else -> ReaderFontFamily.original
            }
        }

        /** Does [name] read as a serif (true) or a sans (false)? The marker ending latest in the
         * name decides; null when no marker occurs. */
        private fun guess(name: String): Boolean? {
            val n = name.lowercase()
            val sans = listOf("sans", "gothic", "hei", "黑", "ゴシック", "고딕", "grotesk",
                "pingfang", "helvetica", "arial", "avenir", "gill", "futura", "verdana",
                "roboto", "inter", "yuanti", "圆", "圓", "rounded", "maru", "丸")
            val serif = listOf("serif", "song", "宋", "ming", "明", "mincho", "kai", "楷",
                "garamond", "times", "georgia", "baskerville", "caslon", "myeongjo",
                "명조", "roman", "fangsong", "仿", "palatino", "charter", "bodoni", "minion")
            // Starting at -1 lets any match, even one ending at index 0, set the verdict.
            var verdict: Boolean? = null; var verdictAt = -1
            for ((markers, value) in listOf(sans to false, serif to true)) {
                for (marker in markers) {
                    // Markers match as plain substrings, so "inter" also hits inside longer words.
                    // Only the last occurrence of each marker counts.
                    val i = n.lastIndexOf(marker)
                    // The comparison is strict and sans markers are tried first, so a sans and a
                    // serif marker ending at the same index leave the sans verdict. For "Noto Sans
                    // Serif", "sans" ends at 9 and "serif" at 15, so the result is serif (true).
                    if (i >= 0 && i + marker.length > verdictAt) {
                        verdictAt = i + marker.length; verdict = value
                    }
                }
            }
            return verdict
        }

        /** Lower is better: a serif/sans mismatch costs 2, a family not of the wanted Chinese
         * [variant] costs 1. */
        private fun scoreFamily(wantsSerif: Boolean, variant: String?, f: ReaderFontFamily): Int {
            // A serif/sans mismatch (2) outweighs a wrong Chinese variant (1), so style is kept
            // over variant.
            val serifMismatch = if (f.usesFallback == wantsSerif) 0 else 2
            // Only the enum name is checked, so an entry whose name has no SC/TC/HK suffix pays 1
            // whenever a variant is set.
            val variantMismatch = if (variant == null || f.name.endsWith(variant)) 0 else 1
            return serifMismatch + variantMismatch
        }

    }

    /** Writing system; [label] names its group of families. */
    enum class Script(val label: String) {
        latin("Font"),
        chinese("Chinese"),
        japanese("Japanese"),
        korean("Korean"),
        arabic("Arabic"),
        hebrew("Hebrew"),
        thai("Thai"),
        southAsian("South Asian"),
        inuktitut("Inuktitut"),
        ;

        /**
         * The localized name of the language of the first tag in [tags] written in this script,
         * capitalized; without one, the script's own localized label.
         */
        fun languageName(tags: List<String>): String {
            val tag = tags.firstOrNull { fromLanguageTag(it) == this }
            // Falls back to the primary subtag when no ISO 639-1 code is known, e.g. "xx_YY" gives
            // "xx".
            val code = tag?.let { LanguageCodes.toIso1(it)
 ?: it.lowercase().split('-', '_').first() }
            // getDisplayLanguage returns the code itself for an unknown language, so a result
            // equal to the code counts as no name.
            val named = code?.let { Locale.forLanguageTag(it).getDisplayLanguage(AppLocale.locale()) }
                ?.takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) }
                ?: return if (this == latin) Localizer.localize("Latin") else Localizer.localize(label)
            return named.replaceFirstChar { it.uppercase() }
        }

        val isCjk: Boolean get() = this == chinese || this == japanese || this == korean

        companion object {
            /**
             * The scripts of a book: those named by its language [tags], then each script with at
             * least 20 letters making up at least 10% of the counted letters in [title], most
             * frequent first.
             */
            fun scriptsOf(tags: List<String>, title: String?): List<Script> {
                val fromTags = tags.mapNotNull { fromLanguageTag(it) }.toMutableList()
                if (title != null) {
                    // Kana anywhere in the title makes every Han character count as Japanese,
                    // including Han that appears before the kana.
                    val hasKana = title.any { it in '\u3040' until '\u3100' }
                    val hanCount = LinkedHashMap<Script, Int>()
                    var letters = 0
                    var i = 0
                    while (i < title.length) {
                        val cp = title.codePointAt(i); i += Character.charCount(cp)
                        // getType returns an Int while the mark constants are Bytes, hence the
                        // conversion. Marks are counted because scripts like Thai and Devanagari
                        // write vowels as combining marks.
                        if (!Character.isLetter(cp) && Character.getType(cp).toByte() !in letterTypes) continue
                        // Code points in none of the known blocks are skipped and add nothing to
                        // letters, so the 10% share is taken over classified characters only.
                        val s = scriptOfCodePoint(cp, hasKana) ?: continue
                        hanCount[s] = (hanCount[s] ?: 0) + 1
                        letters++
                    }
                    // For example, 25 Han out of 200 counted letters (12.5%) qualifies, while 15
                    // out of 30 (50%) does not, since it has fewer than 20.
                    val significant = hanCount.filter { (_, n) -> letters > 0 && n >= 20 && n.toDouble() / letters >= 0.1 }
                        .entries.sortedByDescending { it.value }.map { it.key }
                    fromTags.addAll(significant)
                }
                // distinct keeps first occurrences, so scripts from the tags stay ahead of those
                // found in the title.
                return fromTags.distinct()
            }

            /** The script for a BCP-47 or ISO 639 language tag; null for a null, empty or
             * non-language (`und`, `mul`, `zxx`, `mis`) tag, [latin] for any other unlisted one. */
            fun fromLanguageTag(tag: String?): Script? {
                if (tag == null) return null
                // Both '-' and '_' separate subtags, so "zh_TW" and "zh-TW" both give "zh".
                val primary = tag.lowercase().split('-', '_').firstOrNull() ?: return null
                if (primary.isEmpty() || primary in setOf("und", "mul", "zxx", "mis")) return null
                return when (primary) {
                    "zh", "zho", "chi", "cmn", "yue", "lzh", "wuu" -> chinese
                    "ja", "jpn" -> japanese
                    "ko", "kor" -> korean
                    "ar", "ara", "fa", "fas", "per", "ur", "urd", "ps", "pus", "ug", "uig", "ku",
                        "kur", "sd", "snd" -> arabic
                    "he", "heb", "yi", "yid" -> hebrew
                    "th", "tha" -> thai
                    "hi", "hin", "mr", "mar", "ne", "nep", "sa", "san", "as", "asm", "bn", "ben",
                        "gu", "guj", "kn", "kan", "ml", "mal", "or", "ori", "pa", "pan", "si", "sin",
                        "ta", "tam", "te", "tel" -> southAsian
                    "iu", "iku", "cr" -> inuktitut
                    else -> latin
                }
            }

            /** Combining mark categories counted along with letters in [scriptsOf]. */
            private val letterTypes = setOf(
                Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK,
            )

            /** The script of a code point by Unicode block; Han counts as Japanese when the text
             * has kana. */
            private fun scriptOfCodePoint(cp: Int, hasKana: Boolean): Script? = when {
                // Kana blocks are tested first, and the Han branch below depends on hasKana
                // computed over the whole text.
                cp in 0x3040 until 0x3100 || cp in 0x31F0 until 0x3200 -> japanese
                cp in 0x4E00 until 0xA000 || cp in 0x3400 until 0x4DC0 ||
                    cp in 0xF900 until 0xFB00 || cp in 0x20000 until 0x30000 ->
                    if (hasKana) japanese else chinese
                cp in 0xAC00 until 0xD7B0 || cp in 0x1100 until 0x1200 || cp in 0x3130 until 0x3190 -> korean
                cp in 0x0600 until 0x0700 || cp in 0x0750 until 0x0780 ||
                    cp in 0xFB50 until 0xFE00 || cp in 0xFE70 until 0xFF00 -> arabic
                cp in 0x0590 until 0x0600 -> hebrew
                cp in 0x0E00 until 0x0E80 -> thai
                // This covers Devanagari through Sinhala. It ends where the Thai block starts, so
                // the two ranges do not overlap.
                cp in 0x0900 until 0x0E00 -> southAsian
                cp in 0x1400 until 0x1680 -> inuktitut
                // The range starts at 'A' and runs through Latin Extended-B. Non-letters inside it
                // are already filtered by the callers.
                cp in 0x41 until 0x250 || cp in 0x1E00 until 0x1F00 -> latin
                else -> null
            }

            /** The most frequent non-Latin script among the letters of [text]; [latin] if only Latin
             * letters occur, null if none are classified. */
            fun dominantScript(text: String): Script? {
                val hasKana = text.any { it in '\u3040' until '\u3100' }
                val counts = HashMap<Script, Int>()
                var i = 0
                while (i < text.length) {
                    val cp = text.codePointAt(i); i += Character.charCount(cp)
                    // Unlike scriptsOf, combining marks are not counted here.
                    if (Character.isLetter(cp)) {
                        val s = scriptOfCodePoint(cp, hasKana) ?: continue
                        counts[s] = (counts[s] ?: 0) + 1
                    }
                }
                // Any non-Latin script wins over Latin regardless of count. For "Noto 宋体", with 4
                // Latin and 2 Han letters and no kana, the result is chinese.
                val nonLatin = counts.filter { it.key != latin }
                nonLatin.entries.maxByOrNull { it.value }?.key?.let { return it }
                return if (counts.containsKey(latin)) latin else null
            }
        }
    }
}
