/*
 * Supplies per-language subtitle preview text and picks which language a font file should be
 * previewed in. getSampleText turns a font selector into a language tag and looks it up through
 * forLanguage, falling back to generic text when there is no tag or no sample. detectLanguage
 * reads the font's table directory and passes the OS/2 and name tables to chooseLanguageTag.
 * chooseLanguageTag first tries CJK tags flagged by OS/2 code page bits, then a fixed list,
 * keeping only tags whose compacted sample the caller's covers callback accepts. The name table's
 * language IDs break ties when several CJK tags qualify.
 */
package com.garrelia.core.media

import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontFile
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReaderFontFamily.Script

/**
 * A subtitle preview text in one language, drawn in a candidate font so the
 * sample shows that font's own script.
 */
data class SubtitleSample(
    val language: String,
    val lines: String,
    val short: String,
) {
    /** The sample lines without whitespace and punctuation. */
    val compactLines: String
        get() = buildString {
            // Walks UTF-16 chars one at a time and drops only whitespace and the punctuation
            // categories in isIgnorableChar, so surrogate halves, marks and symbols are kept.
            for (char in lines) {
                // Example: for lines "Aa, b\nc" the comma, space and newline are dropped, giving
                // "Aabc".
                if (char.isWhitespace() || char.isIgnorableChar()) {
                    continue
                }
                append(char)
            }
        }

    /**
     * Holds the sample table, the code page bit table and the big-endian font parsing helpers used
     * by detectLanguage.
     */
    companion object {
        /** Language tag -> (sample lines, short sample). */
        val samples: Map<String, Pair<String, String>> = mapOf(
            "zh-Hans" to ("\u5b57\u5e55\u4f1a\u8fd9\u6837\u663e\u793a\n\u753b\u9762\u660e\u6697\u90fd\u770b\u5f97\u6e05\u695a" to "\u5b57\u5e55\n\u6c49\u5b57 Aa"),
            "zh-Hant" to ("\u5b57\u5e55\u6703\u9019\u6a23\u986f\u793a\n\u756b\u9762\u660e\u6697\u90fd\u770b\u5f97\u6e05\u695a" to "\u5b57\u5e55\n\u6f22\u5b57 Aa"),
            "ja" to ("\u5b57\u5e55\u306f\u3053\u306e\u3088\u3046\u306b\u8868\u793a\u3055\u308c\u307e\u3059\n\u660e\u308b\u3044\u5834\u9762\u3067\u3082\u6697\u3044\u5834\u9762\u3067\u3082" to "\u5b57\u5e55\n\u304b\u306a Aa"),
            "ko" to ("\uc790\ub9c9\uc740 \uc774\ub807\uac8c \ubcf4\uc785\ub2c8\ub2e4\n\ubc1d\uc740 \uc7a5\uba74\uc5d0\uc11c\ub3c4 \uc5b4\ub450\uc6b4 \uc7a5\uba74\uc5d0\uc11c\ub3c4" to "\uc790\ub9c9\n\ud55c\uae00 Aa"),
            "ar" to ("\u062a\u0638\u0647\u0631 \u0627\u0644\u062a\u0631\u062c\u0645\u0629 \u0647\u0643\u0630\u0627\n\u0641\u064a \u0627\u0644\u0645\u0634\u0627\u0647\u062f \u0627\u0644\u0645\u0636\u064a\u0626\u0629 \u0648\u0627\u0644\u0645\u0638\u0644\u0645\u0629" to "\u062a\u0631\u062c\u0645\u0629\n\u0623\u0628\u062c\u062f"),
            "he" to ("\u05d4\u05db\u05ea\u05d5\u05d1\u05d9\u05d5\u05ea \u05e0\u05e8\u05d0\u05d5\u05ea \u05db\u05da\n\u05d1\u05e1\u05e6\u05e0\u05d5\u05ea \u05d1\u05d4\u05d9\u05e8\u05d5\u05ea \u05d5\u05db\u05d4\u05d5\u05ea" to "\u05db\u05ea\u05d5\u05d1\u05d9\u05d5\u05ea\n\u05d0\u05d1\u05d2\u05d3"),
            "th" to ("\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\u0e08\u0e30\u0e41\u0e2a\u0e14\u0e07\u0e41\u0e1a\u0e1a\u0e19\u0e35\u0e49\n\u0e17\u0e31\u0e49\u0e07\u0e43\u0e19\u0e09\u0e32\u0e01\u0e2a\u0e27\u0e48\u0e32\u0e07\u0e41\u0e25\u0e30\u0e09\u0e32\u0e01\u0e21\u0e37\u0e14" to "\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\n\u0e01\u0e02\u0e04"),
            "hi" to ("\u0909\u092a\u0936\u0940\u0930\u094d\u0937\u0915 \u0910\u0938\u0947 \u0926\u093f\u0916\u0924\u0947 \u0939\u0948\u0902\n\u0909\u091c\u0932\u0947 \u0914\u0930 \u0905\u0901\u0927\u0947\u0930\u0947 \u0926\u0943\u0936\u094d\u092f\u094b\u0902 \u092a\u0930" to "\u0909\u092a\u0936\u0940\u0930\u094d\u0937\u0915\n\u0915\u0916\u0917"),
            "bn" to ("\u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2 \u098f\u09ad\u09be\u09ac\u09c7 \u09a6\u09c7\u0996\u09be\u09af\u09bc\n\u0986\u09b2\u09cb \u0986\u09b0 \u0985\u09a8\u09cd\u09a7\u0995\u09be\u09b0 \u09a6\u09c3\u09b6\u09cd\u09af\u09c7" to "\u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2\n\u0995\u0996\u0997"),
            "gu" to ("\u0a89\u0aaa\u0ab6\u0ac0\u0ab0\u0acd\u0ab7\u0a95 \u0a86 \u0ab0\u0ac0\u0aa4\u0ac7 \u0aa6\u0ac7\u0a96\u0abe\u0aaf \u0a9b\u0ac7\n\u0a85\u0a9c\u0ab5\u0abe\u0ab3\u0abe\u0a82 \u0a85\u0aa8\u0ac7 \u0a85\u0a82\u0aa7\u0abe\u0ab0\u0abe\u0a82 \u0aa6\u0ac3\u0ab6\u0acd\u0aaf\u0acb\u0aae\u0abe\u0a82" to "\u0a89\u0aaa\u0ab6\u0ac0\u0ab0\u0acd\u0ab7\u0a95\n\u0a95\u0a96\u0a97"),
            "pa" to ("\u0a09\u0a2a\u0a38\u0a3f\u0a30\u0a32\u0a47\u0a16 \u0a07\u0a38 \u0a24\u0a30\u0a4d\u0a39\u0a3e\u0a02 \u0a26\u0a3f\u0a38\u0a26\u0a47 \u0a39\u0a28\n\u0a1a\u0a3e\u0a28\u0a23\u0a47 \u0a05\u0a24\u0a47 \u0a39\u0a28\u0a47\u0a30\u0a47 \u0a26\u0a4d\u0a30\u0a3f\u0a38\u0a3c\u0a3e\u0a02 \u0a35\u0a3f\u0a71\u0a1a" to "\u0a09\u0a2a\u0a38\u0a3f\u0a30\u0a32\u0a47\u0a16\n\u0a15\u0a16\u0a17"),
            "kn" to ("\u0c89\u0caa\u0cb6\u0cc0\u0cb0\u0ccd\u0cb7\u0cbf\u0c95\u0cc6\u0c97\u0cb3\u0cc1 \u0cb9\u0cc0\u0c97\u0cc6 \u0c95\u0cbe\u0ca3\u0cc1\u0ca4\u0ccd\u0ca4\u0cb5\u0cc6\n\u0cac\u0cc6\u0cb3\u0c95\u0cbf\u0ca8 \u0cae\u0ca4\u0ccd\u0ca4\u0cc1 \u0c95\u0ca4\u0ccd\u0ca4\u0cb2\u0cc6\u0caf \u0ca6\u0cc3\u0cb6\u0ccd\u0caf\u0c97\u0cb3\u0cb2\u0ccd\u0cb2\u0cbf" to "\u0c89\u0caa\u0cb6\u0cc0\u0cb0\u0ccd\u0cb7\u0cbf\u0c95\u0cc6\n\u0c95\u0c96\u0c97"),
            "ml" to ("\u0d38\u0d2c\u0d4d\u0d1f\u0d48\u0d31\u0d4d\u0d31\u0d3f\u0d32\u0d41\u0d15\u0d7e \u0d07\u0d19\u0d4d\u0d19\u0d28\u0d46 \u0d15\u0d3e\u0d23\u0d3e\u0d02\n\u0d35\u0d46\u0d33\u0d3f\u0d1a\u0d4d\u0d1a\u0d2e\u0d41\u0d33\u0d4d\u0d33\u0d24\u0d41\u0d02 \u0d07\u0d30\u0d41\u0d23\u0d4d\u0d1f\u0d24\u0d41\u0d2e\u0d3e\u0d2f \u0d30\u0d02\u0d17\u0d19\u0d4d\u0d19\u0d33\u0d3f\u0d7d" to "\u0d38\u0d2c\u0d4d\u0d1f\u0d48\u0d31\u0d4d\u0d31\u0d3f\u0d7d\n\u0d15\u0d16\u0d17"),
            "or" to ("\u0b09\u0b2a\u0b36\u0b40\u0b30\u0b4d\u0b37\u0b15 \u0b0f\u0b39\u0b3f\u0b2a\u0b30\u0b3f \u0b26\u0b47\u0b16\u0b3e\u0b2f\u0b3e\u0b0f\n\u0b06\u0b32\u0b4b\u0b15\u0b3f\u0b24 \u0b13 \u0b05\u0b28\u0b4d\u0b27\u0b3e\u0b30 \u0b26\u0b43\u0b36\u0b4d\u0b5f\u0b30\u0b47" to "\u0b09\u0b2a\u0b36\u0b40\u0b30\u0b4d\u0b37\u0b15\n\u0b15\u0b16\u0b17"),
            "si" to ("\u0d8b\u0db4\u0dc3\u0dd2\u0dbb\u0dd0\u0dc3\u0dd2 \u0db8\u0dd9\u0dbd\u0dd9\u0dc3 \u0db4\u0dd9\u0db1\u0dda\n\u0d86\u0dbd\u0ddd\u0d9a\u0db8\u0dad\u0dca \u0dc4\u0dcf \u0d85\u0db3\u0dd4\u0dbb\u0dd4 \u0daf\u0dbb\u0dca\u0dc1\u0db1\u0dc0\u0dbd" to "\u0d8b\u0db4\u0dc3\u0dd2\u0dbb\u0dd0\u0dc3\u0dd2\n\u0d9a\u0d9b\u0d9c"),
            "ta" to ("\u0bb5\u0b9a\u0ba9\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b87\u0baa\u0bcd\u0baa\u0b9f\u0bbf\u0ba4\u0bcd \u0ba4\u0bc6\u0bb0\u0bbf\u0baf\u0bc1\u0bae\u0bcd\n\u0b92\u0bb3\u0bbf\u0baf\u0bbe\u0ba9 \u0b87\u0bb0\u0bc1\u0ba3\u0bcd\u0b9f \u0b95\u0bbe\u0b9f\u0bcd\u0b9a\u0bbf\u0b95\u0bb3\u0bbf\u0bb2\u0bcd" to "\u0bb5\u0b9a\u0ba9\u0bae\u0bcd\n\u0b95\u0b99\u0b9a"),
            "te" to ("\u0c09\u0c2a\u0c36\u0c40\u0c30\u0c4d\u0c37\u0c3f\u0c15\u0c32\u0c41 \u0c07\u0c32\u0c3e \u0c15\u0c28\u0c3f\u0c2a\u0c3f\u0c38\u0c4d\u0c24\u0c3e\u0c2f\u0c3f\n\u0c35\u0c46\u0c32\u0c41\u0c24\u0c41\u0c30\u0c41 \u0c1a\u0c40\u0c15\u0c1f\u0c3f \u0c26\u0c43\u0c36\u0c4d\u0c2f\u0c3e\u0c32\u0c32\u0c4b" to "\u0c09\u0c2a\u0c36\u0c40\u0c30\u0c4d\u0c37\u0c3f\u0c15\n\u0c15\u0c16\u0c17"),
            "iu" to ("\u140a\u1403 \u1583\u14c4\u1403\u1466\u1431\u1466\n\u1581\u152d\u14d0\u14c7\u14a6\u1483" to "\u1403\u14c4\u1483\u144e\u1450\u1466\n\u140a\u1403"),
        )

        /**
         * OS/2 code page range bits that mark each CJK language tag, in the
         * order the candidates are tried.
         */
        val rangeBitsByLanguage: List<Pair<String, List<Int>>> = listOf(
            "zh-Hans" to listOf(18), // Simplified Chinese
            "zh-Hant" to listOf(20), // Traditional Chinese
            "ja" to listOf(17), // Japanese
            "ko" to listOf(19, 21), // Korean Wansung / Johab
        )

        /**
         * Returns null for any tag absent from samples; otherwise the pair's first becomes lines
         * and its second becomes short.
         */
        fun forLanguage(tag: String): SubtitleSample? {
            val pair = samples[tag] ?: return null
            return SubtitleSample(tag, pair.first, pair.second)
        }

        /**
         * A Chinese family maps to zh-Hans only when its name ends in SC, so every other Chinese
         * family gets zh-Hant. South Asian families other than the two listed fall back to hi.
         * Latin returns null, which sends getSampleText to its generic text.
         */
        fun languageTagOf(family: ReaderFontFamily): String? = when (family.script) {
            Script.latin -> null
            Script.chinese -> if (family.name.endsWith("SC")) "zh-Hans" else "zh-Hant"
            Script.japanese -> "ja"
            Script.korean -> "ko"
            Script.arabic -> "ar"
            Script.hebrew -> "he"
            Script.thai -> "th"
            Script.southAsian -> when (family) {
                ReaderFontFamily.notoBengali -> "bn"
                ReaderFontFamily.notoTamil -> "ta"
                else -> "hi"
            }
            Script.inuktitut -> "iu"
        }

        fun getSampleText(
            selector: FontSelector,
            shortLabel: Boolean,
            displayNameForOwn: (String) -> String,
        ): String {
            // For own fonts the callback's result is used directly as the tag, so it must be a key
            // of samples or the fallback text is shown.
            val sampleTag = when (selector) {
                is FontSelector.Family -> languageTagOf(selector.family)
                is FontSelector.Own -> displayNameForOwn(selector.name)
            }
            val sample = sampleTag?.let {
                forLanguage(it)
            }
            return if (shortLabel) {
                // The short fallback is a fixed literal and is not localized, unlike the long
                // fallback below.
                sample?.short ?: "Words\nAa Bb"
            } else {
                // The long fallback joins two localized phrases with a newline, keeping the
                // two-line shape of the sample lines.
                sample?.lines ?: ("${Localizer.localize("The words are drawn like this")}\n" +
                    Localizer.localize("over light and dark scenes"))
            }
        }

        fun detectLanguage(
            fontBytes: ByteArray,
            covers: (String) -> Boolean,
        ): String? {
            // Rejects data FontFile does not accept before any table parsing is attempted.
            if (!FontFile.isFontData(fontBytes)) {
                return null
            }
            // Any exception thrown while parsing a truncated or malformed directory, such as an
            // index past the array end, becomes null here instead of propagating.
            val tables = runCatching { readFontTables(fontBytes) }.getOrNull() ?: return null
            // Missing tables are passed as null, which chooseLanguageTag treats as no code page
            // bits and no listed languages.
            return chooseLanguageTag(tables["OS/2"], tables["name"], covers)
        }

        /**
         * Chooses the language tag for a font from its OS/2 and name tables.
         * [covers] tells whether the font renders a sample text; when several
         * CJK tags match, the name table's language IDs decide.
         */
        fun chooseLanguageTag(
            os2: ByteArray?,
            nameTable: ByteArray?,
            covers: (String) -> Boolean,
        ): String? {
            // A tag counts only if it has a sample and covers accepts that sample with whitespace
            // and punctuation removed, so the font's lack of those glyphs does not matter.
            fun rendersSample(tag: String): Boolean =
                forLanguage(tag)?.let { covers(it.compactLines) } ?: false

            // The 32-bit code page range field sits at offset 78 and exists from OS/2 version 1
            // on. A table shorter than 82 bytes or at version 0 therefore yields no CJK
            // candidates.
            val cjkCandidates = if (os2 != null && os2.size >= 82 && readUint16(os2, 0) >= 1) {
                // Example: a field of 0x00060000 sets bits 17 and 18, which yields zh-Hans and
                // then ja in rangeBitsByLanguage order, before the covers filter runs.
                val ranges = readUint32(os2, 78)
                rangeBitsByLanguage
                    .filter { (_, bits) -> bits.any { ranges and (1L shl it) != 0L } }
                    .map { it.first }
                    .filter { rendersSample(it) }
            } else {
                emptyList()
            }
            // The name table is read only on a tie. The first candidate, in rangeBitsByLanguage
            // order, that the name records list wins; if none is listed, the first candidate
            // stands.
            if (cjkCandidates.size > 1) {
                val supported = readSupportedLanguages(nameTable)
                cjkCandidates.firstOrNull { it in supported }?.let { return it }
            }
            // With no CJK candidate the fixed list is tried in its own order, which differs from
            // rangeBitsByLanguage. A font rendering both the Korean and Japanese samples gets ko,
            // and null means no sample renders.
            return cjkCandidates.firstOrNull()
                ?: listOf(
                    "zh-Hans",
                    "ko",
                    "ja",
                    "zh-Hant",
                    "ar",
                    "he",
                    "th",
                    "hi",
                    "bn",
                    "gu",
                    "pa",
                    "kn",
                    "ml",
                    "or",
                    "si",
                    "ta",
                    "te",
                    "iu",
                ).firstOrNull { rendersSample(it) }
        }

        /**
         * After the 6-byte header, which holds the record count at offset 2, each 12-byte record
         * has its platform ID at its start and its language ID at +4. Only Macintosh (1) and
         * Windows (3) records with an ID in the maps add a tag.
         */
        private fun readSupportedLanguages(nameTable: ByteArray?): Set<String> {
            if (nameTable == null || nameTable.size < 6) {
                return emptySet()
            }
            val windowsLangIds = mapOf(
                0x0804 to "zh-Hans",
                0x1004 to "zh-Hans",
                0x0404 to "zh-Hant",
                0x0C04 to "zh-Hant",
                0x1404 to "zh-Hant",
                0x0411 to "ja",
                0x0412 to "ko",
            )
            val macLangIds = mapOf(
                33 to "zh-Hans",
                19 to "zh-Hant",
                11 to "ja",
                23 to "ko",
            )
            val languages = mutableSetOf<String>()
            val recordCount = readUint16(nameTable, 2)
            // Stops at the first record that would run past the table, so a count larger than the
            // data reads only complete records.
            for (index in 0 until recordCount) {
                // Example: record 2 starts at 6 + 2 * 12 = 30 and must end by byte 42.
                val offset = 6 + index * 12
                if (offset + 12 > nameTable.size) {
                    break
                }
                val platformId = readUint16(nameTable, offset)
                val languageId = readUint16(nameTable, offset + 4)
                val language = when (platformId) {
                    1 -> macLangIds[languageId]
                    3 -> windowsLangIds[languageId]
                    else -> null
                }
                if (language != null) {
                    // The set collapses duplicates, so several records for one language give a
                    // single tag.
                    languages.add(language)
                }
            }
            return languages
        }

        /**
         * numTables sits at offset 4 of the font header, and 16-byte entries start 12 bytes in,
         * each holding tag, checksum, offset and length. Entries whose range falls outside the
         * data are skipped and the rest are copied out by tag. For a collection, the first
         * member's header offset stored at byte 12 is followed.
         */
        private fun readFontTables(data: ByteArray): Map<String, ByteArray> {
            val start = if (readUint32(data, 0) == 0x74746366L) {
                readUint32(data, 12).toInt() // TTC: first member font
            } else {
                0
            }
            val tables = mutableMapOf<String, ByteArray>()
            val numTables = readUint16(data, start + 4)
            for (index in 0 until numTables) {
                // Example: with start 0, entry 3 begins at 12 + 3 * 16 = 60, with its offset field
                // at 68 and its length at 72.
                val entry = start + 12 + index * 16
                // Each tag byte decodes to one char, so keys such as OS/2 and name match the
                // lookups in detectLanguage.
                val tag = String(data, entry, 4, Charsets.ISO_8859_1)
                val offset = readUint32(data, entry + 8).toInt()
                val length = readUint32(data, entry + 12).toInt()
                // Values of 2^31 or more turn negative in toInt, so the sign check catches them
                // along with ranges that end past the data.
                if (offset < 0 || length < 0 || offset + length > data.size) {
                    continue
                }
                // A later entry with the same tag replaces an earlier one.
                tables[tag] = data.copyOfRange(offset, offset + length)
            }
            return tables
        }

        /**
         * Reads big-endian and masks each byte with 0xFF to stop sign extension; for example,
         * bytes 0x01 0xFF give 511.
         */
        private fun readUint16(data: ByteArray, offset: Int): Int = ((data[offset].toInt() and 0xFF) shl 8) or
            (data[offset + 1].toInt() and 0xFF)

        /**
         * Returns Long so that the full unsigned range stays non-negative; four 0xFF bytes give
         * 4294967295.
         */
        private fun readUint32(data: ByteArray, offset: Int): Long = (readUint16(data, offset).toLong() shl 16) or
            readUint16(data, offset + 2).toLong()

        /**
         * getType is compared as a byte because the category constants are Byte. Only the seven
         * punctuation categories count as ignorable, so symbols such as + or currency signs are
         * kept.
         */
        private fun Char.isIgnorableChar(): Boolean = when (Character.getType(this).toByte()) {
            Character.CONNECTOR_PUNCTUATION,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION,
            -> true
            else -> false
        }
    }
}
