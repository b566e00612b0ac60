package com.garrelia.core.media

import com.garrelia.core.notes.BoxedText
import com.garrelia.core.reader.StyledText

/**
 * The subset of a reading model that drives playback: how many tracks there are, the
 * time span each covers, the note rendered for a track, and search over the text.
 */
interface PlaybackSource {
    /**
     * Implementers must supply trackCount, getTimeRange, getNote and search; label defaults to an
     * empty string.
     */
    val trackCount: Int

    /** A short caption; empty by default. */
    val label: String get() = ""

    /** Start and end of [track] in the audio's timeline. */
    fun getTimeRange(track: Int): Pair<Double, Double>

    /** The note for [track]. */
    fun getNote(track: Int): BoxedText

    /** Search the readable text for [query]. */
    fun search(startChapter: Int, query: String?): List<StyledText>
}
