package com.garrelia.core.media

import java.text.Normalizer

/** Finds the words a recogniser heard in the book's text. */
object TranscriptAligner {
    /** One heard word, [time] seconds into the listened audio, lasting [duration] seconds. */
    data class TimedWord(val text: String, val time: Double, val duration: Double)

    /** A heard word placed in the text: its character [offset] and the [time] it was heard. */
    data class Match(val offset: Int, val time: Double)

    /** How many heard words in a row must match the text for a run to count. */
    private const val RUN = 3

    /**
     * Places [words] in [text], whose words begin at [wordStarts]. Every run of at least three
     * heard words found in order in the text gives one match per word; where a run fits several
     * places, the one nearest [prior] (a guessed text offset) wins, else the first. Matches come
     * in heard order and never run backwards in the text.
     */
    fun align(words: List<TimedWord>, text: String, wordStarts: List<Int>, prior: Int?): List<Match> {
        val heard = words.map { key(it.text) }
        val book = wordStarts.map { start ->
            var end = start
            while (end < text.length && !text[end].isWhitespace()) end++
            key(text.substring(start, end))
        }
        val positions = HashMap<String, MutableList<Int>>()
        book.forEachIndexed { index, word -> if (word.isNotEmpty()) positions.getOrPut(word) { ArrayList() } += index }

        val matches = ArrayList<Match>()
        var lastBook = -1
        var i = 0
        while (i + RUN <= heard.size) {
            val candidates = positions[heard[i]].orEmpty().filter { start ->
                start > lastBook && (0 until RUN).all { k -> book.getOrNull(start + k) == heard[i + k] }
            }
            if (candidates.isEmpty()) {
                i++
                continue
            }
            val start = if (prior != null) candidates.minBy { kotlin.math.abs(wordStarts[it] - prior) } else candidates.first()
            // Extend the run as far as heard and book words keep agreeing.
            var length = RUN
            while (i + length < heard.size && book.getOrNull(start + length) == heard[i + length]) length++
            for (k in 0 until length) matches += Match(wordStarts[start + k], words[i + k].time)
            lastBook = start + length - 1
            i += length
        }
        return matches
    }

    /** Whether [matched] anchors out of [heard] words are enough to trust: at least three, and a quarter of the words. */
    fun isSufficientRun(matched: Int, heard: Int): Boolean = matched >= RUN && matched * 4 >= heard

    /** A word's comparison form: lowercase letters and digits, accents dropped. */
    private fun key(word: String): String =
        Normalizer.normalize(word.lowercase(), Normalizer.Form.NFD)
            .filter { it.isLetterOrDigit() }
}
