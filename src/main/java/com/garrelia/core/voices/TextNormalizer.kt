package com.garrelia.core.voices

import java.text.BreakIterator
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Normalizes sentence text for speech synthesis: decides what *gets* spoken and
 * how it's verbalised, with the transforms switchable in [Options].
 *
 * [normalize] runs a fixed, ordered pipeline of small transforms:
 *  1. book typography: curly quotes → straight ASCII, dashes → pauses, bracketed
 *     citation / footnote markers ("[1]", "[a]") and ebook soft hyphens dropped
 *  2. emoji dropped
 *  3. titles spelled out, then emails, URLs, @mentions and #hashtags
 *  4. currency, then magnitudes, measures, percentages and times
 *  5. repeated punctuation and letters squashed
 *  6. abbreviations / chat slang, from the replacement map
 *  7. shouting lowercased
 *  8. number verbalisation via [NumberNormalizer]
 *  9. whitespace collapsed
 *
 * The replacement map and the preserved words are constructor parameters, so a
 * caller can supply language-specific ones.
 */
class TextNormalizer(
    private val options: Options = Options(),
    private val replacements: Map<String, String> = abbreviations,
    private val preservedWords: Set<String> = acronyms,
) {

    /**
     * Turns [text] into something a synthesizer should say.
     */
    fun normalize(text: String): String {
        var t = text

        // Book typography runs FIRST, on the raw text still carrying its ebook
        // artifacts: curly quotes → straight ASCII, dashes → pauses, and bracketed
        // citation or footnote markers dropped before the digit passes below see
        // them. U+00AD soft hyphens are removed first so a split word
        // ("un\u00ADremarkable") doesn't read as two tokens to the passes below —
        // an actual hyphenated compound ("well-made") is untouched.
        if (options.bookTypography) t = normalizePunctuation(t.replace("\u00AD", ""))

        // Noise that should vanish entirely, before any later pass sees it.
        if (options.dropEmoji) t = removeEmoji(t)
        // Spell out a title followed by a capitalised word, so the dot isn't read
        // as a sentence end; "Jr." / "Sr." likewise before a space or comma.
        if (options.expandTitles) {
            // The dot is part of the match and is dropped; the next word is only checked for a
            // capital: "Dr. Watson" → "Doctor Watson".
            t = replaceMatches(t, "\\b(Mr|Mrs|Ms|Messrs|Dr|Prof|Rev|Gen|Capt|Lt|Col|Sgt|Gov|Sen|Rep|St|Mt|Ft)\\.(?=\\s+[A-Z])") { m ->
                titles[m[1]] ?: m[0]
            }
            // Only before a space or comma, so a "Jr." that ends the text keeps its dot.
            t = replaceMatches(t, "\\b(Jr|Sr)\\.(?=[\\s,])") { m -> if (m[1] == "Jr") "Junior" else "Senior" }
        }
        // Emails run before the URL pass, which would otherwise turn the domain into words and
        // strand the "@": "jo.doe@my-site.org" → "jo doe at my site dot org".
        if (options.emails) t = replaceMatches(t, "\\b([A-Za-z0-9._%+-]+)@([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+)\\b") { m ->
            "${splitWords(m[1])} at ${domainToWords(m[2])}"
        }
        // The domain list is deliberately short (not full public-suffix coverage),
        // so code/version strings like "v2.0" or "obj.name" don't match.
        if (options.urls) t = replaceMatches(t, "\\b(?:https?://)?(?:www\\.)?((?:[A-Za-z0-9-]+\\.)+(?:com|org|net|io|app|dev|co|ai|me|tv|gg|ly|uk|de|fr|edu|gov))(?:/[^\\s]*)?") { m ->
            domainToWords(m[1])
        }
        // The lookbehind keeps an address that the email pass didn't rewrite (with
        // [Options.emails] off) from being read as a mention, and "@@name" likewise.
        if (options.mentions) t = replaceMatches(t, "(?<![\\w@])@([A-Za-z0-9_.]{2,30})") { m -> "at ${splitWords(m[1])}" }
        // This pass has no on/off switch, only [Options.hashtags]. The lookbehind keeps "&#x…"
        // entity text and "a#b" from matching, and a digit after "#" ("#1") is never a tag.
        t = replaceMatches(t, "(?<![\\w&])#([A-Za-z][A-Za-z0-9_]*)") { m ->
            when (options.hashtags) {
                HashtagMode.WORDS -> splitWords(m[1])
                HashtagMode.WITH_PREFIX -> "hashtag ${splitWords(m[1])}"
                HashtagMode.DROP -> ""
            }
        }

        // Numbers before punctuation so the digits are read before they're mangled.
        if (options.currency) t = expandCurrency(t)

        if (options.numbers) t = expandNumbers(t)

        // Repeated punctuation and letters.
        if (options.squashRepeats) {
            // Only runs of three or more of one mark; an ellipsis survives as "..." because the
            // next pass ignores dots.
            t = replaceMatches(t, "([!?.])\\1{2,}") { m -> if (m[1] == ".") "..." else m[1] }   // "!!!!" → "!", "...." → "..."
            // Two-mark runs left over, and mixed runs, collapse to one mark; any "?" in the run
            // wins.
            t = replaceMatches(t, "([!?]){2,}") { m -> if ('?' in m[0]) "?" else "!" }            // "?!?!" → "?", "!!" → "!"
            // Runs of 3+ of one letter shrink to two ("stoppppp" → "stopp"); a
            // "www." prefix and a capital Roman numeral ending in III, XXX, CCC or MMM
            // ("Henry VIII") are left alone.
            t = replaceMatches(t, "(?![Ww]{3}\\.)(?!(?<=\\b[IVXLCDM]{0,6})(?:III|XXX|CCC|MMM)\\b)([A-Za-z])\\1{2,}") { m -> m[1] + m[1] }
        }
        // Chat slang and common abbreviations from [replacements].
        if (options.expandAbbreviations) t = expandAbbreviations(t)
        // Shouting ("THIS IS WILD") → lowercase, so it isn't read letter by letter.
        // Words of 4+ letters and the short words in [commonWords] (OF, SO …) are
        // lowercased; other 2-3 letter acronyms and the [preservedWords] list survive.
        if (options.lowercaseShouting) {
            // The time pass already wrote "A M" / "P M" as single letters, which this two-letter
            // minimum leaves alone.
            t = replaceMatches(t, "\\b[A-Z]{2,}\\b") { m ->
                val word = m[0]
                when {
                    // Checked first, so "AM", which is in both [preservedWords] and [commonWords],
                    // stays in capitals.
                    word in preservedWords -> word
                    word.length >= 4 || word in commonWords -> word.lowercase()
                    else -> word
                }
            }
        }

        // Verbalise the numerals still left in the text via [NumberNormalizer].
        if (options.verbalizeNumbers) t = NumberNormalizer.instance.normalizeText(t)

        // Collapsing last tidies the gaps left by dropped hashtags, emoji spaces and removed
        // markers.
        return collapseWhitespace(t)
    }

    private fun expandCurrency(input: String): String {
        // "¥" uses "yen" for both forms.
        val currencyUnits = mapOf("$" to ("dollar" to "dollars"), "€" to ("euro" to "euros"), "£" to ("pound" to "pounds"), "¥" to ("yen" to "yen"), "₹" to ("rupee" to "rupees"))
        // With $, € or £ and no magnitude, a decimal amount reads as whole units
        // and then the fraction: "1.99" → "one dollar ninety nine".
        return replaceMatches(input, "([\$€£¥₹])\\s?(\\d+(?:[.,]\\d+)*)(?:\\s?([kKmMbB]n?|thousand|million|billion)\\b)?") { m ->
            val units = currencyUnits[m[1]] ?: return@replaceMatches m[0]
            val (sg, pl) = units
            // Commas are dropped as thousands separators: "$1,250" → "1250".
            val digits = m[2].replace(",", "")
            val mag = magnitudeWord(m[3])
            val dot = digits.indexOf('.')
            // Only $, € and £ split at the dot. A ¥ or ₹ amount with a dot, or any amount with a
            // magnitude, goes whole to the decimal reader: "$1.5M" reads "1.5", then "million
            // dollars".
            if (mag.isEmpty() && dot >= 0 && (m[1] == "$" || m[1] == "€" || m[1] == "£")) {
                val whole = digits.substring(0, dot)
                val frac = digits.substring(dot + 1)
                val noun = if (whole == "1") sg else pl
                // A fraction of only zeros isn't spoken: "$5.00" reads the whole part and
                // "dollars".
                if (frac.all { it == '0' }) "${verbalizeNumber(whole)} $noun"
                else "${verbalizeNumber(whole)} $noun ${verbalizeNumber(frac)}"
            } else {
                // With a magnitude the noun is always plural: "$1k" takes "dollars", not "dollar".
                val noun = if (digits == "1" && mag.isEmpty()) sg else pl
                if (mag.isEmpty()) "${verbalizeNumber(digits)} $noun" else "${verbalizeNumber(digits)} $mag $noun"
            }
        }
    }

    /**
     * Spoken form of one bare numeric token via [NumberNormalizer]: decimals through
     * its decimal reader, integers through its number reader. Returns the input
     * untouched when it doesn't parse or [Options.verbalizeNumbers] is off.
     */
    private fun verbalizeNumber(token: String): String {
        // When off, the currency pass still adds the unit word but keeps the digits: "$5" → "5
        // dollars".
        if (!options.verbalizeNumbers) return token
        if ('.' in token) return NumberNormalizer.instance.decimalToWords(token)
        // A value past Long's range fails toLongOrNull and comes back as digits.
        return token.toLongOrNull()?.let(NumberNormalizer.instance::numberToWords) ?: token
    }

    private fun expandNumbers(input: String): String {
        // Magnitudes: "1.2K" → "1.2 thousand"; with [Options.measures] on only K
        // counts, as "m" is then read as meters below.
        var t = replaceMatches(input, if (options.measures) "\\b(\\d+(?:\\.\\d+)?)([kK])\\b" else "\\b(\\d+(?:\\.\\d+)?)([kKmMbB])\\b") { m ->
            "${m[1]} ${magnitudeWord(m[2])}"
        }
        // Measurements next, while the digits are still numeral.
        if (options.measures) {
            // Alternatives are tried left to right and "km" would stop at the "/" word edge, so
            // "km/h" must stay ahead of "km". Only the exact text "1" is singular; "1.0 km" gets
            // the plural.
            t = replaceMatches(t, "\\b(\\d+(?:\\.\\d+)?)\\s?(km/h|mph|kph|km|cm|mm|kg|mg|ml|lbs|lb|oz|ft)\\b") { m ->
                "${m[1]} ${unitName(m[2], m[1] == "1")}"
            }
            // Short m/g units only when glued to the number ("5m", "2g").
            t = replaceMatches(t, "\\b(\\d+(?:\\.\\d+)?)(m|g)\\b") { m ->
                "${m[1]} ${unitName(m[2], m[1] == "1")}"
            }
        }
        // "27%" → "27 percent".
        t = replaceMatches(t, "\\b(\\d+(?:\\.\\d+)?)\\s?%") { m -> "${m[1]} percent" }
        // "10:30 a.m." / "7pm" → "10:30 A M" / "7 P M".
        t = replaceMatches(t, "\\b(\\d{1,2}(?:[:.]\\d{2})?)\\s?([aApP])\\.?[mM]\\.?(?=\\W|$)") { m ->
            "${m[1].replace(".", ":")} ${m[2].uppercase()} M"
        }
        // "30x" → "30 times".
        t = replaceMatches(t, "\\b(\\d+)x\\b") { m -> "${m[1]} times" }
        // A single letter glued to digits ("3a") is split off; a trailing "s"
        // ("90s") is left alone.
        if (options.measures) {
            // The trailing \b means only a single letter splits: "3a" → "3 a", and "5M", which the
            // K-only magnitude pass left, becomes "5 M".
            t = replaceMatches(t, "\\b(\\d+)(?![sS]\\b)([A-Za-z])\\b") { m -> "${m[1]} ${m[2]}" }
        }
        return t
    }

    private fun normalizePunctuation(input: String): String {
        var t = input
        // Bracketed scholarly apparatus: "foo.[3]" and footnote letters "[a]".
        t = replaceMatches(t, "\\[(\\d{1,3}|[a-z])\\]") { "" }
        // Asterisks directly after a letter or punctuation mark (footnote stars,
        // closing emphasis) are dropped.
        t = replaceMatches(t, "(?<=[\\p{L}\\p{P}])\\*+") { "" }
        // Superscript digits (footnote markers) are dropped.
        t = replaceMatches(t, "[¹²³⁰-⁹]+") { "" }
        // A Roman numeral straight after chapter/book/part/… becomes a number
        // ("chapter IV" → "Chapter 4"). A run followed by a letter or an
        // apostrophe ("M'Carthy") is left alone.
        t = replaceMatches(t, "\\b((?i:chapter|book|part|volume|act|scene|canto|letter))\\s+([IVXLCDM]{1,7})\\b(?![\\p{L}'])") { m ->
            val value = parseRoman(m[2])
            // Only the noun is matched without regard to case; the numeral must be in capitals, so
            // a word such as "mix" in "the book mix" is kept. A lone "I" after a lowercase noun is
            // the pronoun ("the book I read") and is kept too. When parseRoman returns null the
            // match is kept as written.
            if (value != null && (m[2] != "I" || m[1][0].isUpperCase())) "${m[1].take(1).uppercase()}${m[1].drop(1).lowercase()} $value" else m[0]
        }
        // A dash right before punctuation or at the end is dropped.
        t = replaceMatches(t, "\\s*(—|--|―)\\s*(?=[.!?;:,\"”'’]|$)") { "" }
        // Remaining dashes → a pause comma.
        t = replaceMatches(t, "\\s*(—|--|―)\\s*") { ", " }
        // Smart quotes → plain ASCII.
        t = t.replace("“", "\"").replace("”", "\"").replace("‘", "'").replace("’", "'")
        return t
    }

    private fun expandAbbreviations(input: String): String {
        var t = input
        // Keys holding a non-letter ("b/c", "w/", "vs.", "&") need their own pattern, since the
        // word pass below only sees runs of letters.
        for ((key, value) in replacements) {
            // all-letter keys are handled by the word pass below
            if (key.all { it.isLetter() }) continue
            // Both lookarounds exclude "/", so "w/" can't fire on the start of "w/o" whatever the
            // map order. Symbol keys need whitespace or a string edge on both sides, so "AT&T" and
            // "C++" are untouched.
            val pattern = if (key.first().isLetter()) {
                "(?i)(?<![\\w/])${Pattern.quote(key)}(?![\\w/])"
            } else {
                // symbol keys ("&", "+") bind to surrounding spaces, not word edges
                "(?<=\\s|^)${Pattern.quote(key)}(?=\\s|$)"
            }
            t = replaceMatches(t, pattern) { value }
        }
        // A lone capital ("I", "U") is kept; other words are looked up lowercased, so "OMG" and
        // "omg" both expand. Words the loop above inserted are looked up again here.
        t = replaceMatches(t, "\\b[A-Za-z]+\\b") { m ->
            if (m[0].length == 1 && m[0] != m[0].lowercase()) m[0] else replacements[m[0].lowercase()] ?: m[0]
        }
        return t
    }

    /** How #hashtags read: split into words, with a "hashtag" cue, or dropped. */
    enum class HashtagMode { WORDS, WITH_PREFIX, DROP }

    /**
     * Per-pass switches. Every pass is on by default except [bookTypography] and
     * [measures]; [defaults] is the profile tuned for TTS.
     */
    data class Options(
        /** How #hashtags read: split into words by default, with a "hashtag" cue, or dropped. */
        val hashtags: HashtagMode = HashtagMode.WORDS,
        val mentions: Boolean = true,
        val urls: Boolean = true,
        val emails: Boolean = true,
        val dropEmoji: Boolean = true,
        val currency: Boolean = true,
        val numbers: Boolean = true,
        val squashRepeats: Boolean = true,
        val lowercaseShouting: Boolean = true,
        val expandAbbreviations: Boolean = true,
        /**
         * Book-text polish: straighten curly quotes, turn dashes into pauses, and
         * drop bracketed citation markers ("[1]"), footnote refs ("[a]"), footnote
         * stars and superscripts, and ebook soft hyphens. Default off; [defaults]
         * turns it on.
         */
        val bookTypography: Boolean = false,
        /**
         * Spell out titles (Mr, Dr, St, …) so a synthesizer doesn't pause at the dot.
         */
        val expandTitles: Boolean = true,
        /**
         * Turn digits into words — the numbers left in the text and those read
         * by the currency pass.
         */
        val verbalizeNumbers: Boolean = true,
        /**
         * Read units ("5km" → "5 kilometers"), split a letter glued to digits, and
         * limit magnitudes to K. Default off.
         */
        val measures: Boolean = false,
    ) {
        companion object {
            /**
             * The TTS-tuned profile: book typography and measures on, @mentions and
             * abbreviation expansion off.
             */
            val defaults = Options(
                hashtags = HashtagMode.WORDS,
                mentions = false,
                expandAbbreviations = false,
                bookTypography = true,
                measures = true,
            )
        }
    }

    companion object {
        /**
         * Shared by every instance and keyed by the full regex text, so each distinct abbreviation
         * key adds one entry.
         */
        private val patternCache = ConcurrentHashMap<String, Pattern>()

        /** Whole-token expansions (case-insensitive). Keep the values natural to *speak*. */
        private val abbreviations: Map<String, String> = buildMap {
            // Internet / chat slang.
            putAll(mapOf(
                "omg" to "oh my god", "idk" to "I don't know", "tbh" to "to be honest",
                "imo" to "in my opinion", "imho" to "in my honest opinion", "btw" to "by the way",
                "ngl" to "not gonna lie", "rn" to "right now", "irl" to "in real life",
                "fyi" to "for your information", "asap" to "as soon as possible",
                "smh" to "shaking my head", "tbf" to "to be fair", "iykyk" to "if you know you know",
                "lmk" to "let me know", "nvm" to "never mind", "pls" to "please", "plz" to "please",
                "thx" to "thanks", "ty" to "thank you", "bc" to "because", "b/c" to "because",
                "w/" to "with", "w/o" to "without",
                "dm" to "DM", "dms" to "DMs", "pov" to "P O V", "fyp" to "for you page", "diy" to "D I Y",
                "lol" to "lol", "lmao" to "lmao", "brb" to "be right back", "gonna" to "gonna",
                "u" to "you", "ur" to "your", "vs" to "versus", "vs." to "versus",
                "etc." to "et cetera", "approx." to "approximately", "&" to "and", "+" to "plus",
            ))
        }

        /**
         * Titles spelled out when followed by a capitalised word.
         */
        private val titles: Map<String, String> = mapOf(
            "Mr" to "Mister", "Mrs" to "Missus", "Ms" to "Miz", "Messrs" to "Messieurs",
            "Dr" to "Doctor", "Prof" to "Professor", "Rev" to "Reverend",
            "Gen" to "General", "Capt" to "Captain", "Lt" to "Lieutenant", "Col" to "Colonel",
            "Sgt" to "Sergeant", "Gov" to "Governor", "Sen" to "Senator", "Rep" to "Representative",
            "St" to "Saint", "Mt" to "Mount", "Ft" to "Fort",
        )

        /**
         * Short words that are read normally (lowercased) when shouted, never
         * letter by letter.
         */
        private val commonWords: Set<String> = setOf(
            "AM", "AN", "AS", "AT", "BE", "BY", "DO", "GO", "HE", "IF", "IN", "IS", "IT", "ME", "MY", "NO", "OF", "OH", "ON", "OR", "SO", "TO", "UP", "WE",
            "ALL", "AND", "ANY", "ARE", "ASK", "BAD", "BIG", "BUT", "BUY", "CAN", "DAY", "DID", "END", "EAT", "FAR", "FEW", "FOR", "FUN", "GET", "GOT", "HAD", "HAS", "HER", "HIM", "HIS", "HOT", "HOW", "ITS", "LET", "LOT", "MAD", "MAN", "NEW", "NOT", "NOW", "OFF", "OLD", "ONE", "OUR", "OUT", "OWN", "PAY", "RUN", "SAD", "SAY", "SEE", "SHE", "THE", "TOO", "TOP", "TRY", "TWO", "WAS", "WAY", "WHO", "WHY", "WIN", "WOW", "YES", "YET", "YOU",
        )

        /**
         * Acronyms the shouting pass keeps in capitals; the default for the
         * `preservedWords` constructor parameter.
         */
        private val acronyms: Set<String> = setOf(
            "NASA", "NATO", "UNESCO", "FIFA", "NCAA", "NBA", "NFL", "USA", "UK", "EU",
            "CEO", "CFO", "FAQ", "HTML", "JSON", "HTTP", "HTTPS", "API", "GPU", "CPU",
            "AI", "ASAP", "LGBTQ", "COVID", "OK", "TV", "DIY", "POV", "FYP", "DM", "DMS",
            "ID", "PDF", "USB", "NYC", "LA", "PM", "AM",
        )

        /** Unit token → (singular, plural) spoken name. */
        private val units: Map<String, Pair<String, String>> = mapOf(
            "m" to ("meter" to "meters"), "km" to ("kilometer" to "kilometers"), "cm" to ("centimeter" to "centimeters"),
            "mm" to ("millimeter" to "millimeters"), "kg" to ("kilogram" to "kilograms"), "g" to ("gram" to "grams"),
            "mg" to ("milligram" to "milligrams"), "ml" to ("milliliter" to "milliliters"), "lb" to ("pound" to "pounds"),
            "lbs" to ("pound" to "pounds"), "oz" to ("ounce" to "ounces"), "ft" to ("foot" to "feet"),
            "mph" to ("mile per hour" to "miles per hour"), "kph" to ("kilometer per hour" to "kilometers per hour"),
            "km/h" to ("kilometer per hour" to "kilometers per hour"),
        )

        /**
         * English gets the TTS profile with the default word lists; other languages
         * get it without the English-specific passes and with no word lists.
         */
        fun forLanguage(language: String): TextNormalizer =
            if (language == "en") ttsDefault()
            else TextNormalizer(
                Options.defaults.copy(
                    urls = false,
                    emails = false,
                    currency = false,
                    numbers = false,
                    lowercaseShouting = false,
                    expandTitles = false,
                    verbalizeNumbers = false,
                ),
                emptyMap(),
                emptySet(),
            )

        /** A normalizer with [Options.defaults] and the default word lists. */
        fun ttsDefault(): TextNormalizer = TextNormalizer(Options.defaults)

        /** Value of a Roman numeral ("IV" → 4), or null when it holds another letter or sums to nothing. */
        fun parseRoman(numeral: String): Int? {
            val values = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50, 'C' to 100, 'D' to 500, 'M' to 1000)
            var total = 0
            var largest = 0
            // Read right to left: a digit smaller than one already seen is subtracted.
            for (ch in numeral.reversed()) {
                val value = values[ch] ?: return null
                total += if (value < largest) -value else value
                largest = maxOf(largest, value)
            }
            // An empty numeral, or one whose subtractions cancel out such as "IIIIIV", totals 0 or
            // less and yields null.
            return if (total > 0) total else null
        }

        /** Spoken name of a unit token, singular or plural; the token itself when unknown. */
        fun unitName(unit: String, singular: Boolean): String =
            units[unit]?.let { if (singular) it.first else it.second } ?: unit

        /** "k"/"m"/"b"/"bn" or the spelled-out word → its magnitude word; "" for anything else. */
        fun magnitudeWord(suffix: String): String = when (suffix.lowercase()) {
            "k", "thousand" -> "thousand"
            "m", "million" -> "million"
            "b", "bn", "billion" -> "billion"
            else -> ""
        }

        /**
         * Splits a handle or tag into words at "-", "." and "_", at lower→upper case
         * changes and between digits and non-digits ("myCat_2024" → "my Cat 2024").
         */
        fun splitWords(text: String): String {
            val parts = ArrayList<String>()
            val current = StringBuilder()
            var previous: Char? = null
            for (ch in text) {
                when (ch) {
                    '-', '.', '_' -> {
                        // Consecutive separators ("a__b") add no empty parts.
                        if (current.isNotEmpty()) parts.add(current.toString())
                        current.clear()
                        // Resetting [previous] stops a case or digit change right after a
                        // separator from adding an empty part ("a_B").
                        previous = null
                    }
                    else -> {
                        val prev = previous
                        // Splits only on lower→upper, so a capital run stays whole ("HTMLParser"
                        // is one word); digit edges split both ways: "abc2def" → "abc 2 def".
                        if (prev != null && (ch.isUpperCase() && prev.isLowerCase() || ch.isDigit() != prev.isDigit())) {
                            parts.add(current.toString())
                            current.clear()
                        }
                        current.append(ch)
                        previous = ch
                    }
                }
            }
            if (current.isNotEmpty()) parts.add(current.toString())
            // Empty input, or only separators, gives "".
            return parts.joinToString(" ")
        }

        /** "www.my-site.com" → "my site dot com". */
        fun domainToWords(domain: String): String =
            domain.lowercase()
                .removePrefix("www.")
                .split(".")
                .filter { it.isNotEmpty() }
                .joinToString(" dot ") { it.replace("-", " ") }

        /** Collapses whitespace runs to one space and trims both ends. */
        fun collapseWhitespace(text: String): String {
            val out = StringBuilder(text.length)
            var pendingSpace = false
            for (ch in text) {
                if (ch.isWhitespace()) {
                    // A space is owed only once something has been written and is emitted only
                    // before the next visible char, so leading and trailing whitespace vanish: "
                    // a \n b  " → "a b".
                    pendingSpace = out.isNotEmpty()
                } else {
                    if (pendingSpace) out.append(' ')
                    pendingSpace = false
                    out.append(ch)
                }
            }
            return out.toString()
        }

        /**
         * Replaces each emoji grapheme cluster with a space and drops leftover
         * variation selectors, joiners and skin-tone modifiers.
         */
        fun removeEmoji(text: String): String {
            val out = StringBuilder(text.length)
            val clusters = BreakIterator.getCharacterInstance()
            clusters.setText(text)
            var start = clusters.first()
            var end = clusters.next()
            // For empty text, first() is 0 and next() is DONE at once, so the result is "".
            while (end != BreakIterator.DONE) {
                val cluster = text.substring(start, end)
                val codePoints = cluster.codePoints().toArray()
                // A space rather than nothing, so the text on both sides of an emoji doesn't fuse
                // into one word; collapseWhitespace squeezes the extra spaces later.
                if (isEmojiCluster(codePoints)) {
                    out.append(' ')
                } else if (!codePoints.all { it == 0xFE0F || it == 0x200D || it in 0x1F3FB until 0x1F400 }) {
                    out.append(cluster)
                }
                start = end
                end = clusters.next()
            }
            return out.toString()
        }

        private fun isEmojiCluster(codePoints: IntArray): Boolean {
            // An empty cluster is never emoji.
            val first = codePoints.firstOrNull() ?: return false
            if (isEmojiCodePoint(first)) return true
            // Other symbols only count when something follows them in the cluster.
            if (codePoints.size < 2) return false
            // ASCII letters, digits, '#' and '*' are keycap bases, not emoji.
            if (first < 128 && (first.toChar().isLetterOrDigit() || first == '#'.code || first == '*'.code)) return false
            // A symbol such as © alone in its cluster stays as text; with a selector after it in
            // the same cluster it counts as emoji.
            return isPictographic(first)
        }

        /** Code points that are emoji on their own. */
        private fun isEmojiCodePoint(cp: Int): Boolean =
            cp in 0x1F300 until 0x1F650 || cp in 0x1F680 until 0x1F700 ||
                cp in 0x1F900 until 0x1FA00 || cp in 0x1FA70 until 0x1FB00 ||
                cp in 0x1F1E6 until 0x1F200 || cp == 0x1F004 || cp == 0x1F0CF || cp == 0x1F18E ||
                cp in 0x1F191 until 0x1F19B || cp in 0x1F201 until 0x1F252 ||
                cp in 0x231A until 0x231C || cp in 0x23E9 until 0x23ED || cp == 0x23F0 ||
                cp == 0x23F3 || cp in 0x25FD until 0x25FF || cp in 0x2614 until 0x2616 ||
                cp in 0x2648 until 0x2654 || cp == 0x267F || cp == 0x2693 || cp == 0x26A1 ||
                cp in 0x26AA until 0x26AC || cp in 0x26BD until 0x26BF ||
                cp in 0x26C4 until 0x26C6 || cp == 0x26CE || cp == 0x26D4 || cp == 0x26EA ||
                cp in 0x26F2 until 0x26F4 || cp == 0x26F5 || cp == 0x26FA || cp == 0x26FD || cp == 0x2705 ||
                cp in 0x270A until 0x270C || cp == 0x2728 || cp == 0x274C || cp == 0x274E ||
                cp in 0x2753 until 0x2756 || cp == 0x2757 ||
                cp in 0x2795 until 0x2798 || cp == 0x27B0 || cp == 0x27BF ||
                cp in 0x2B1B until 0x2B1D || cp == 0x2B50 || cp == 0x2B55

        /** Symbol ranges that become emoji when followed by a modifier. */
        private fun isPictographic(cp: Int): Boolean =
            cp == 0xA9 || cp == 0xAE || cp in 0x2000 until 0x2C00 ||
                cp in 0x3030 until 0x303E || cp in 0x3297 until 0x329A ||
                cp in 0x1F000 until 0x1FB00
    }

    /** Applies [transform] to every match of [pattern], compiling each pattern once. */
    private fun replaceMatches(input: String, pattern: String, transform: (List<String>) -> String): String {
        // Under contention two threads may both compile the same pattern, but the map keeps only
        // one and both get that one back.
        val compiled = patternCache.getOrPut(pattern) {
            NumberNormalizer.instance.compilePattern(pattern)
        }
        return NumberNormalizer.instance.replaceMatches(input, compiled, transform)
    }
}
