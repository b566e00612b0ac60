package com.garrelia.core.media

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.text.Normalizer

/**
 * The title-sort (article-stripping, natural compare) and related book checks.
 */
class TitleSorter {
    /**
     * The companion's members are reachable as TitleSorter.stripAccents and similar.
     */
    companion object TitleRules {
        /** "Playback speed" steps. */
        private val speedSteps = listOf(1.0, 1.25, 1.5, 1.75, 2.0, 0.75)

        /** Comparator for the shared title sort: the title only, leading article stripped. */
        private val titleComparator: Comparator<BookRecord> = Comparator { l, r ->
            NaturalTitleComparator.compare(stripArticle(l.title), stripArticle(r.title))
        }

        /** Name suffixes. */
        private val nameSuffixes = setOf("jr", "jr.", "sr", "sr.", "ii", "iii", "iv", "phd", "ph.d.", "md", "m.d.")

        /** Surname particles. */
        private val surnameParticles = setOf(
            "van", "von", "de", "da", "del", "della", "di", "du", "la", "le", "der",
            "den", "ten", "ter", "dos", "das", "do", "bin", "ibn", "al", "el",
        )

        /** Does this book carry real (non-highlights) audio? */
        fun hasAudioFile(record: BookRecord): Boolean =
            record.files.any { it.format == BookFormat.audio && !it.isCalibreHighlights }

        /** Does this book carry any real text file? */
        fun hasTextFile(record: BookRecord): Boolean =
            record.files.any { !it.isCalibreHighlights && it.format != BookFormat.audio }

        /** Lowercases and removes combining marks after NFD decomposition. */
        fun stripAccents(s: String): String {
            val lower = s.lowercase()
            val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
            // Example: "É" lowercases to "é", NFD splits it into "e" plus a combining acute
            // accent, and removing the mark leaves "e".
            return Regex("\\p{M}+").replace(nfd, "")
        }

        /** Trims and drops one leading article, unless that would leave nothing. */
        fun stripArticle(s: String): String {
            val t = s.trim()
            // Matching ignores case but needs a literal space, so "THE Hobbit" becomes "Hobbit",
            // while "The\tHobbit" is unchanged.
            for (a in listOf("the ", "a ", "an ", "der ", "die ", "das ", "le ", "la ", "les ", "el ", "il ")) {
                // Returns after the first match, so only one article is dropped: "The The" becomes
                // "The".
                if (t.lowercase().startsWith(a) && t.length > a.length) return t.substring(a.length)
            }
            return t
        }

        /** Case-insensitive, numeric-aware ("Chapter 2" < "Chapter 10") natural comparison. */
        private object NaturalTitleComparator : Comparator<String> {
            override fun compare(a: String, b: String): Int {
                // Accent- and case-folded first, then raw as a tiebreak so that "é" and "e"
                // do not compare equal.
                val folded = compareChunks(TitleSorter.stripAccents(a), TitleSorter.stripAccents(b))
                // The raw pass still lowercases each character, so strings differing only in case
                // compare equal (0).
                return if (folded != 0) folded else compareChunks(a, b)
            }

            private fun compareChunks(a: String, b: String): Int {
                var i = 0
                var j = 0
                // Both strings are walked in step, with digit runs compared as whole numbers and
                // other characters one by one.
                while (i < a.length && j < b.length) {
                    val ca = a[i]
                    val cb = b[j]
                    if (ca.isDigit() && cb.isDigit()) {
                        var ei = i
                        while (ei < a.length && a[ei].isDigit()) ei++
                        var ej = j
                        while (ej < b.length && b[ej].isDigit()) ej++
                        val na = a.substring(i, ei).trimStart('0').padStart(1, '0')
                        val nb = b.substring(j, ej).trimStart('0').padStart(1, '0')
                        // The numbers are never parsed, so runs of any length compare without
                        // overflow: the longer run is larger, and runs of equal length compare
                        // digit by digit.
                        val byLen = if (na.length != nb.length) na.length - nb.length else na.compareTo(nb)
                        if (byLen != 0) return byLen
                        i = ei
                        j = ej
                    } else {
                        val byChar = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                        if (byChar != 0) return byChar
                        i++
                        j++
                    }
                }
                // When one string is a prefix of the other, the one with less left over sorts
                // first: "Part" < "Part 2".
                return (a.length - i) - (b.length - j)
            }
        }
    }
}
