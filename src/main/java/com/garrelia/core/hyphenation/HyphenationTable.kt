package com.garrelia.core.hyphenation

/**
 * A parsed Liang hyphenation pattern table (`hyph-<lang>.pat.txt`) with optional exception
 * words (`hyph-<lang>.hyp.txt`). Patterns are letters interleaved with digits: odd digits
 * allow a break at that gap, even digits forbid it, and a leading/trailing `.` anchors the
 * pattern to a word boundary. Exception words mark their breaks with `-`.
 */
class HyphenationTable(patternData: String, exceptionData: String?, private val leftMin: Int, private val rightMin: Int) {

    /** pattern (letter skeleton) to break weights per inter-letter gap. */
    private val patterns = HashMap<String, ByteArray>()

    /** Length of the longest pattern skeleton; bounds the substring scan in [breakPositions]. */
    private var maxPatternLength = 0

    /** exception word (lowercased, hyphens removed) to its break positions. */
    private val exceptions = HashMap<String, IntArray>()

    /** Characters used by any pattern, excluding the `.` boundary marker. */
    private val alphabet = HashSet<Char>()

    init {
        // Runs of whitespace produce empty tokens, which are skipped.
        for (word in patternData.split(' ', '\n', '\r', '\t')) {
            if (word.isEmpty()) continue
            val skeleton = StringBuilder()
            val weights = ArrayList<Byte>()
            var pendingWeight: Byte = 0
            for (c in word) {
                if (c in '0'..'9') {
                    // A digit weights the gap before the next letter; "a1b" gives skeleton "ab"
                    // with weights [0,1,0].
                    pendingWeight = (c - '0').toByte()
                } else {
                    weights.add(pendingWeight)
                    pendingWeight = 0
                    skeleton.append(c)
                    if (c != '.') alphabet.add(c)
                }
            }
            // The trailing digit fills the gap after the last letter, so the weights always have
            // one more entry than the skeleton has chars.
            weights.add(pendingWeight)
            // A repeated skeleton replaces the earlier weights.
            patterns[skeleton.toString()] = weights.toByteArray()
            if (skeleton.length > maxPatternLength) maxPatternLength = skeleton.length
        }
        for (entry in (exceptionData ?: "").split(' ', '\n', '\r', '\t')) {
            if (entry.isEmpty()) continue
            val positions = ArrayList<Int>()
            var index = 0
            for (c in entry) {
                // Positions count letters only, so "ta-ble" is stored as "table" with break [2].
                if (c == '-') positions.add(index) else index++
            }
            exceptions[entry.replace("-", "").lowercaseChars()] = positions.toIntArray()
        }
    }

    /** True when the word's first character, lowercased, occurs in any pattern. */
    fun canStartWord(word: CharSequence): Boolean =
        word.isNotEmpty() && alphabet.contains(word[0].toString().lowercaseChars()[0])

    /** Char offsets within [word] where a break may be inserted, keeping at least [leftMin]
     *  chars before and [rightMin] chars after each break. */
    fun breakPositions(word: String): IntArray {
        // Lowercasing char by char keeps offsets aligned with the caller's word.
        val w = word.lowercaseChars()
        val len = w.length

        // An exception replaces the pattern result but is still clamped by leftMin and rightMin
        // below.
        val candidates = exceptions[w] ?: run {
            // Padded index k is word char k-1; the dots let boundary-anchored patterns match.
            val padded = ".$w."
            // A skeleton starting at i carries weights up to index i plus its length, which is at
            // most padded.length.
            val levels = IntArray(padded.length + 1)
            for (i in padded.indices) {
                for (end in i + 1..minOf(padded.length, i + maxPatternLength)) {
                    val skeleton = padded.substring(i, end)
                    val values = patterns[skeleton] ?: continue
                    for (offset in values.indices) {
                        // Each gap keeps the maximum weight of all matching patterns.
                        if (values[offset] > levels[i + offset]) levels[i + offset] = values[offset].toInt()
                    }
                }
            }
            // An odd level in the gap before char `it` of the word allows a break there.
            (1 until len)
                .filter { levels[it + 1] % 2 == 1 }
                .toIntArray()
        }
        // For example, len 8 with leftMin 2 and rightMin 3 keeps positions 2 through 5.
        return candidates
            .filter { it >= leftMin && len - it >= rightMin }
            .toIntArray()
    }

    companion object {
        /** Lowercases char by char, so offsets stay aligned with the input. */
        fun String.lowercaseChars(): String =
            String(CharArray(length) { Character.toLowerCase(this[it]) })

        /**
         * Copy of [text] with [hyphen] inserted at each offset in [breaks],
         * which is assumed sorted ascending and within range (as [breakPositions] returns).
         */
        fun insertHyphens(text: String, breaks: IntArray, hyphen: String): String {
            // With no breaks the same instance is returned.
            if (breaks.isEmpty()) return text
            val out = StringBuilder(text.length + breaks.size * hyphen.length)
            var start = 0
            for (b in breaks) {
                // Breaks must ascend; each segment ends just before its break, where the hyphen
                // goes.
                out.append(text, start, b).append(hyphen)
                start = b
            }
            out.append(text, start, text.length)
            return out.toString()
        }
    }
}
