package com.garrelia.core.media

/** Orders a book's audio tracks and matches track groups to chapter names. */
object TrackSorter {
    /** Regroups tracks by their normalized file names, in the order in which the
     *  groups match [names]. Null when no unambiguous ordering exists or when the
     *  track order would stay the same. */
    fun orderTracks(tracks: List<MediaTrack>, names: List<String>): List<MediaTrack>? {
        // Insertion order is kept so each group lists its tracks in their original order.
        val groups = linkedMapOf<String, MutableList<MediaTrack>>()
        for (track in tracks) groups.getOrPut(normalizeName(track.file)) { mutableListOf() }.add(track)
        // A single group leaves nothing to reorder.
        if (groups.size <= 1) return null
        val names = names.map { splitWords(it) }
        val keyIndex = hashMapOf<String, Int>()
        for (key in groups.keys) {
            val words = key.split(' ').filter { it.isNotEmpty() }
            // Keys under two words are too weak to match a name reliably.
            if (words.size < 2) return null
            // Either side may contain the other; the first qualifying name wins.
            val idx = names.indexOfFirst { it.size >= 2 && (containsSublist(words, it) || containsSublist(it, words)) }
            if (idx < 0) return null
            keyIndex[key] = idx
        }
        // Two groups matching the same name make the order ambiguous.
        if (keyIndex.values.toSet().size != groups.size) return null
        val ordered = groups.keys.sortedWith(compareBy { keyIndex[it]!! })
            .flatMap { groups[it]!! }
        // Null also when unchanged, so callers can skip rewriting.
        return if (ordered.map { it.file } == tracks.map { it.file }) null else ordered
    }

    /** The first track of each run of equally named tracks, paired with the
     *  chapter it matches; chapters must match in increasing order. Null when
     *  no consistent match exists. */
    fun matchChapters(trackNames: List<String>, chapterNames: List<String?>): List<Start>? {
        val starts = mutableListOf<Pair<String, Int>>()
        for ((i, name) in trackNames.withIndex()) {
            val key = normalizeName(name)
            // Consecutive equal keys form one run; only its first track starts it.
            if (starts.lastOrNull()?.first == key) continue
            // A key reappearing after another run means interleaved tracks.
            if (starts.any { it.first == key }) return null
            starts.add(key to i)
        }
        if (starts.size <= 1) return null
        // Null titles become empty lists, which never match (size below two).
        val names = chapterNames.map { it?.let { chapterName -> splitWords(chapterName) } ?: emptyList() }
        val out = mutableListOf<Start>()
        var last = -1
        for ((key, track) in starts) {
            val words = key.split(' ').filter { it.isNotEmpty() }
            if (words.size < 2) return null
            // Requiring i > last keeps chapters strictly increasing and never reused.
            val chap = names.indices.firstOrNull { i ->
                i > last && names[i].size >= 2 &&
                    (containsSublist(words, names[i]) || containsSublist(names[i], words))
            } ?: return null
            out.add(Start(track, chap))
            last = chap
        }
        return out
    }

    data class Start(val track: Int, val chapter: Int)

    /** File name -> comparable words, dropping numbers and part labels. */
    fun normalizeName(s: String): String {
        /**
         * Example: "Book/Part 01 - The Dark Forest.mp3" gives "the dark forest".
         */
        val tail = s.substringAfterLast('/')
        val stem = if (tail.contains('.')) tail.substringBeforeLast('.') else tail
        return splitWords(stem)
            .map { it.filter { ch -> !ch.isDigit() } }
            .filter { it.isNotEmpty() && it !in NOISE }
            .joinToString(" ")
    }
    /**
     * Letters, marks and digits of any script count as word characters.
     */
    private val nonWordPattern = Regex("[^\\p{L}\\p{M}\\p{N}]+")
    private fun splitWords(s: String): List<String> =
        s.lowercase().split(nonWordPattern).filter { it.isNotEmpty() }
    private val NOISE = setOf("part", "pt", "disc", "disk", "cd", "track",
        "chapter", "unabridged", "abridged")
    /** True only when a itself is found inside b. */
    private fun containsSublist(b: List<String>, a: List<String>): Boolean {
        if (a.isEmpty() || a.size > b.size) return false
        val last = b.size - a.size
        for (i in 0..last) if (b.subList(i, i + a.size) == a) return true
        return false
    }
}
