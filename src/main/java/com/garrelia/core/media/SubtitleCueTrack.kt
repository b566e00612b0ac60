package com.garrelia.core.media

/** A subtitle track with its cues. */
class SubtitleCueTrack(
    val id: String,
    private val title: String,
    private val language: String?,
    private val given: List<SubtitleCue>,
) {
    /**
     * The cues are sorted once here for the binary search. given stays in input order for equals,
     * hashCode and toString.
     */
    private val sortedCues = given.sortedWith(StartTimeComparator())

    /**
     * The cue text to draw at player time [time] (seconds): all cues whose
     * range covers `time - offset`, joined on newlines. [offset] is positive
     * when subtitles are delayed.
     */
    fun subtitleAt(time: Double, offset: Double): String? {
        val t = time - offset
        // Binary search for the last cue starting at or before t (cues are start-sorted)
        var lo = 0
        var hi = sortedCues.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            // When the loop ends, lo is the number of cues starting at or before t. A cue starting
            // exactly at t counts.
            if (sortedCues[mid].start <= t) lo = mid + 1 else hi = mid
        }
        // Walk back collecting overlapping cues (at most 12 preceding cues are checked)
        val hits = ArrayDeque<String>()
        var i = lo - 1
        // An overlapping cue more than 12 positions before lo is never returned.
        while (i >= 0 && (lo - i) <= 12) {
            // The end is exclusive, so a cue ending exactly at t is hidden. addFirst keeps the
            // output in start order.
            if (sortedCues[i].end > t) hits.addFirst(sortedCues[i].text)
            i--
        }
        // Returns null, not an empty string, when no cue covers t, including for an empty track.
        return if (hits.isEmpty()) null else hits.joinToString("\n")
    }

    override fun toString(): String =
        "SubtitleTrack(id=$id, title=$title, language=$language, given=$given)"

    /**
     * Hashes the same four fields that equals compares. sortedCues is derived from given, so it is
     * left out.
     */
    override fun hashCode(): Int =
        ((id.hashCode() * 31 + title.hashCode()) * 31 + (language?.hashCode() ?: 0)) * 31 + given.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubtitleCueTrack) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (language != other.language) return false
        if (given != other.given) return false
        return true
    }

    private class StartTimeComparator : Comparator<SubtitleCue> {
        override fun compare(a: SubtitleCue, b: SubtitleCue): Int = compareValues(a.start, b.start)
    }
}
