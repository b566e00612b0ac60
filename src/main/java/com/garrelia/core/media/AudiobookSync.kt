package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * Keeps an audiobook and its e-book in step. The book's text is read as one run of characters,
 * chapter after chapter ([chapters] give the lengths), and the audio as one run of seconds, track
 * after track (the [sections] of each track give its length). [anchors] tie a moment of the audio
 * to a place in the text, whether heard (words recognised) or guessed; between two anchors both
 * run evenly, and with no anchor the whole text is spread evenly over the whole audio.
 */
class AudiobookSync(
    val chapters: List<TextChapter>,
    /** The audio's chapters, each inside one track. */
    val sections: List<AudioSection>,
    /** The chapters the audio is known to cover; null when not known. */
    var coverage: IntRange? = null,
    /** True when the text's language puts spaces between its words, so heard words can be found in it. */
    var unspacedAsked: Boolean = false,
    var trackNames: List<String>? = null,
) {
    /** A moment of the audio ([audio], seconds from the start of the first track) and a place in the text. */
    @Serializable
    data class Anchor(val audio: Double, val text: Double, val heard: Boolean = false)

    /** One chapter of the e-book: its title, text length, passages in another language and section marks. */
    @Serializable
    data class TextChapter(
        val title: String?,
        val length: Int,
        val passages: List<Passage>? = null,
        val marks: List<Mark>? = null,
    ) {
        /** A section heading inside the chapter, at a character offset. */
        @Serializable
        data class Mark(val title: String, val offset: Int)

        /** The length without its passages in another language: what the narrator reads. */
        fun spokenLength(): Int =
            length - passages.orEmpty().sumOf { (it.end - it.start).coerceAtLeast(0) }
    }

    /** A run of text, [start] to [end] characters into its chapter. */
    @Serializable
    data class Passage(val start: Int, val end: Int)

    /** A span of the whole text, in characters. */
    @Serializable
    data class Span(val start: Double, val end: Double)

    /** Where speech begins and ends inside a track, in seconds; null when not heard yet. */
    @Serializable
    data class TrackEdges(val begin: Double? = null, val end: Double? = null)

    /** One chapter of the audio: [start] to [end] seconds into [track]. */
    @Serializable
    data class AudioSection(val title: String?, val track: Int, val start: Double, val end: Double)

    /** What is written to disk. */
    @Serializable
    data class Kept(
        val chapters: List<TextChapter>,
        val sections: List<AudioSection>,
        val coverage: List<Int>? = null,
        val unspacedAsked: Boolean = false,
        val trackNames: List<String>? = null,
        val anchors: List<Anchor> = emptyList(),
        val spans: List<Span>? = null,
        val trackEdges: Map<Int, TrackEdges> = emptyMap(),
        val title: String? = null,
        val spacedFlag: Boolean? = null,
        val firstFlag: Boolean? = null,
        val secondFlag: Boolean? = null,
        val thirdFlag: Boolean? = null,
    )

    /** Sorted by audio time, and by text place too: an anchor that would run backwards is dropped. */
    var anchors: List<Anchor> = emptyList()
        private set
    var spans: List<Span>? = null
        private set
    var trackEdges: Map<Int, TrackEdges> = emptyMap()
    var title: String? = null
    var heardChecked: Boolean? = null
    var allTracksOnDisk: Boolean? = null
    var isPromoted: Boolean? = null
    /** Set once the anchors were fitted to the pauses of the whole audio. */
    var fittedToPauses: Boolean? = null

    /** Each track's length: where its last section ends (0 for a track without sections). */
    val trackDurations: List<Double> = DoubleArray(sections.maxOfOrNull { it.track + 1 } ?: 0).also { ends ->
        for (s in sections) if (s.track >= 0) ends[s.track] = maxOf(ends[s.track], s.end)
    }.toList()

    /** Start offset of every chapter in the whole text. */
    private val chapterStarts: IntArray = IntArray(chapters.size).also { starts ->
        var at = 0
        chapters.forEachIndexed { i, c -> starts[i] = at; at += c.length.coerceAtLeast(0) }
    }

    /** Start time of every track in the whole audio. */
    private val trackStarts: DoubleArray = DoubleArray(trackDurations.size).also { starts ->
        var at = 0.0
        trackDurations.forEachIndexed { i, d -> starts[i] = at; at += d.coerceAtLeast(0.0) }
    }

    val totalLength: Int get() = chapters.sumOf { it.length.coerceAtLeast(0) }
    val totalDuration: Double get() = trackDurations.sumOf { it.coerceAtLeast(0.0) }

    /** How much this audio weighs against other parts of the same book: its length. */
    val weight: Double get() = totalDuration

    /** A sync whose tracks were all on disk when it was built. */
    val complete: Boolean? get() = allTracksOnDisk

    /** The anchors placed from heard words; null when none was heard yet. */
    val matchedAnchors: List<Anchor>? get() = anchors.filter { it.heard }.ifEmpty { null }

    /** Whether the text is in a language written without spaces, where heard words are not looked up. */
    fun isMostlyUnspaced(): Boolean = !unspacedAsked

    /** Takes over [other]'s flags and title: what a copy keeps beyond its constructor values. */
    fun mergeFrom(other: AudiobookSync) {
        title = other.title
        heardChecked = other.heardChecked
        allTracksOnDisk = other.allTracksOnDisk
        isPromoted = other.isPromoted
        fittedToPauses = other.fittedToPauses
    }

    /** Replaces the anchors with [list], keeping only those that run forward in both audio and text. */
    fun applyAnchors(list: List<Anchor>) {
        val kept = ArrayList<Anchor>()
        for (a in list.sortedWith(compareBy({ it.audio }, { it.text }))) {
            if (a.audio < 0 || a.text < 0 || a.audio > totalDuration || a.text > totalLength) continue
            val last = kept.lastOrNull()
            if (last != null && (a.text < last.text || a.audio <= last.audio)) {
                // A heard anchor outranks a guessed one that contradicts it.
                val prev = kept.getOrNull(kept.lastIndex - 1)
                if (a.heard && !last.heard && (prev == null || (a.text >= prev.text && a.audio > prev.audio))) kept[kept.lastIndex] = a
                continue
            }
            kept += a
        }
        anchors = kept
    }

    /** Adds [list] to the anchors already held. */
    fun addAnchors(list: List<Anchor>) = applyAnchors(anchors + list)

    fun addSpan(start: Double, end: Double) {
        spans = (spans.orEmpty() + Span(start, end)).sortedWith(SpanStartComparator())
    }

    /**
     * Where the heard audio that holds [time] ends, following spans that touch or overlap;
     * null when no span holds it.
     */
    fun spanEndAt(time: Double): Double? {
        var end: Double? = null
        for (s in spans.orEmpty()) {
            val reach = end ?: time
            if (s.start <= reach && s.end >= reach) end = maxOf(end ?: s.end, s.end)
        }
        return end
    }

    /**
     * Tidies the anchors within [window] seconds of [time] after a listen there: guessed anchors
     * give way to heard ones, and of heard anchors less than [gap] seconds apart the first stays.
     */
    fun refine(time: Double, window: Double, gap: Double) {
        val near = anchors.filter { kotlin.math.abs(it.audio - time) <= window }
        if (near.none { it.heard }) return
        val kept = ArrayList<Anchor>()
        for (a in anchors) {
            val inWindow = kotlin.math.abs(a.audio - time) <= window
            if (inWindow && !a.heard) continue
            val last = kept.lastOrNull()
            if (inWindow && last != null && last.heard && a.audio - last.audio < gap) continue
            kept += a
        }
        applyAnchors(kept)
    }

    /**
     * Ties the text to the pauses heard in the audio: [textPauses] (offsets in the whole text where
     * the narrator may pause) are matched in order onto [pauses]; every match becomes a guessed anchor.
     */
    internal fun alignAnchorsToPauses(pauses: List<PauseAlignment.Pause>, textPauses: List<Int>) {
        val matches = PauseAlignment.align(
            textPauses.map { it.toDouble() }, pauses, 0.0, 0.0, totalLength.toDouble(), totalDuration,
        )
        addAnchors(matches.map { Anchor(it.audio, textPauses[it.index].toDouble()) })
        fittedToPauses = true
    }

    /** Whether [chapter] lies in the coverage (every chapter when the coverage is unknown). */
    fun containsIndex(chapter: Int): Boolean = coverage?.contains(chapter) ?: (chapter in chapters.indices)

    /** The place in the text heard at [time] seconds into the whole audio. */
    fun mapAudioToText(time: Double): Double =
        interpolate(time, points().map { it.first to it.second })

    /** The moment of the audio at which the text place [text] is read. */
    fun mapTextToAudio(text: Double): Double =
        interpolate(text, points().map { it.second to it.first })

    /** Anchor points (audio, text), framed by the start and the end of the book. */
    private fun points(): List<Pair<Double, Double>> {
        val list = ArrayList<Pair<Double, Double>>()
        list += 0.0 to 0.0
        for (a in anchors) list += a.audio to a.text
        list += totalDuration to totalLength.toDouble()
        return list
    }

    /** Piecewise-linear: x between two points' x gives y between their y. */
    private fun interpolate(x: Double, points: List<Pair<Double, Double>>): Double {
        if (points.isEmpty()) return 0.0
        if (x <= points.first().first) return points.first().second
        for (i in 1 until points.size) {
            val (x1, y1) = points[i]
            if (x <= x1) {
                val (x0, y0) = points[i - 1]
                return if (x1 <= x0) y1 else y0 + (y1 - y0) * (x - x0) / (x1 - x0)
            }
        }
        return points.last().second
    }

    /** A whole-audio time as a track and a time inside it; past the end gives the end of the last track. */
    fun timeToAudioSpot(time: Double): AudioSpot {
        if (trackDurations.isEmpty()) return AudioSpot(0, time.coerceAtLeast(0.0))
        var track = trackStarts.indexOfLast { it <= time }.coerceAtLeast(0)
        // A time exactly at a track's end belongs to the next track, but not past the last.
        while (track < trackDurations.lastIndex && time >= trackStarts[track] + trackDurations[track]) track++
        val inside = (time - trackStarts[track]).coerceIn(0.0, trackDurations[track].coerceAtLeast(0.0))
        return AudioSpot(track, inside)
    }

    fun audioSpotToTime(spot: AudioSpot): Double =
        (trackStarts.getOrNull(spot.track) ?: totalDuration) + spot.time

    /** A whole-text offset as a chapter and an offset inside it. */
    fun offsetToTextSpot(offset: Double): TextSpot {
        if (chapters.isEmpty()) return TextSpot(0, 0)
        val at = offset.toInt().coerceIn(0, totalLength)
        var chapter = chapterStarts.indexOfLast { it <= at }.coerceAtLeast(0)
        // Empty chapters are stepped over: a place belongs to the chapter that holds text there.
        while (chapter < chapters.lastIndex && at >= chapterStarts[chapter] + chapters[chapter].length) chapter++
        return TextSpot(chapter, (at - chapterStarts[chapter]).coerceIn(0, chapters[chapter].length.coerceAtLeast(0)))
    }

    fun textSpotToOffset(spot: TextSpot): Double =
        ((chapterStarts.getOrNull(spot.chapter) ?: totalLength) + spot.offset).toDouble()

    fun textSpotToAudioSpot(spot: TextSpot): AudioSpot = timeToAudioSpot(mapTextToAudio(textSpotToOffset(spot)))

    /** The moment of the whole audio at which [spot] is read. */
    fun textSpotToTime(spot: TextSpot): Double = mapTextToAudio(textSpotToOffset(spot))

    fun audioSpotToTextSpot(spot: AudioSpot): TextSpot = offsetToTextSpot(mapAudioToText(audioSpotToTime(spot)))

    /**
     * The chapters heard around [time]: from the chapter of the last anchor before it to the
     * chapter of the first anchor after it; null when no anchor lies on either side.
     */
    fun chapterRangeAt(time: Double): IntRange? {
        val before = anchors.lastOrNull { it.audio <= time } ?: return null
        val after = anchors.firstOrNull { it.audio > time } ?: return null
        return offsetToTextSpot(before.text).chapter..offsetToTextSpot(after.text).chapter
    }

    fun toKept(): Kept = Kept(
        chapters, sections, coverage?.let { listOf(it.first, it.last) }, unspacedAsked, trackNames,
        anchors, spans, trackEdges, title, heardChecked, allTracksOnDisk, isPromoted, fittedToPauses,
    )

    companion object {
        fun fromKept(kept: Kept): AudiobookSync {
            val coverage = kept.coverage?.takeIf { it.size == 2 }?.let { it[0]..it[1] }
            return AudiobookSync(kept.chapters, kept.sections, coverage, kept.unspacedAsked, kept.trackNames).apply {
                applyAnchors(kept.anchors)
                spans = kept.spans
                trackEdges = kept.trackEdges
                title = kept.title
                heardChecked = kept.spacedFlag
                allTracksOnDisk = kept.firstFlag
                isPromoted = kept.secondFlag
                fittedToPauses = kept.thirdFlag
            }
        }

        /**
         * The chapters the audio holds, found by title: from the first to the last chapter whose
         * title is also an audio section's title; null when no title matches.
         */
        fun rangeOf(chapters: List<TextChapter>, sections: List<AudioSection>): IntRange? {
            val heard = sections.mapNotNull { it.title?.let(::titleKey) }.filter { it.isNotEmpty() }.toSet()
            val found = chapters.indices.filter { i -> chapters[i].title?.let(::titleKey) in heard }
            return if (found.isEmpty()) null else found.first()..found.last()
        }

        /**
         * Spreads the chapters over parts of the audio in proportion to their [weights], by text
         * length: a chapter goes to the part whose share of the text holds its middle. A part that
         * gets no chapter has an empty range.
         */
        fun rangesFor(weights: List<Double>, chapters: List<TextChapter>): List<IntRange> {
            val total = weights.sum()
            if (total <= 0.0 || chapters.isEmpty()) return emptyList()
            val length = chapters.sumOf { it.length.coerceAtLeast(0) }.toDouble()
            // Where each part's share of the text ends.
            val ends = weights.runningReduce { a, b -> a + b }.map { it / total * length }
            var at = 0.0
            val owner = chapters.map { c ->
                val size = c.length.coerceAtLeast(0)
                val middle = at + size / 2.0
                at += size
                ends.indexOfFirst { middle < it }.let { if (it < 0) weights.lastIndex else it }
            }
            return weights.indices.map { part ->
                val mine = owner.indices.filter { owner[it] == part }
                if (mine.isEmpty()) IntRange.EMPTY else mine.first()..mine.last()
            }
        }

        private fun titleKey(title: String): String = title.lowercase().filter { it.isLetterOrDigit() }

        private val partPattern = Regex(
            "(?i)(?:^|[\\s_.,:;(\\[-])(?:part|pt|disc|disk|cd|vol(?:ume)?|book|teil|tome)\\.?\\s*(\\d{1,3})(?!\\d)",
        )
        private val trailingNumber = Regex("(?:^|[\\s_.-])(\\d{1,3})\\s*\\)?$")

        /** The part number in a file name or title: "Dune - Part 2" → 2, "dune_03" → 3; null when none. */
        fun parseNumber(name: String?): Int? {
            val text = name?.trim().orEmpty()
            if (text.isEmpty()) return null
            partPattern.findAll(text).lastOrNull()?.let { return it.groupValues[1].toInt() }
            return trailingNumber.find(text)?.groupValues?.get(1)?.toInt()
        }

        /** The title without its part number: "Dune, Part 2" → "Dune". */
        fun normalizeTitle(title: String): String {
            val match = partPattern.findAll(title).lastOrNull() ?: trailingNumber.find(title)
            val base = if (match != null) title.substring(0, match.range.first) else title
            return base.trim().trimEnd(',', '-', ':', ';', '(', '[', '_', '.').trim().ifEmpty { title.trim() }
        }

        /** Languages written without spaces between words. */
        private val unspaced = setOf("zh", "ja", "th", "lo", "km", "my", "bo")

        /** Whether text in [language] puts spaces between its words (true when not known). */
        fun hasTitle(language: String?): Boolean =
            language?.lowercase()?.substringBefore('-')?.substringBefore('_') !in unspaced
    }
}
