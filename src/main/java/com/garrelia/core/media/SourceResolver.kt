package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord

/**
 * Pure functions used to pick what to play and how to switch between formats.
 */
object SourceResolver {

    /**
     * The book and file format to play, or null. The linked counterpart wins when it belongs to
     * [active]; otherwise the caller's file unless it is audio, else the first non-highlights,
     * non-audio file with a known format.
     */
    fun resolveSource(
        active: BookRecord,
        /** The linked counterpart as (book id, book, file), if any. */
        linkedText: Triple<String, BookRecord, BookFile>?,
        /** A file the caller prefers for [active]; ignored when it is an audio file. */
        activeAudioFile: BookFile?,
    ): Pair<BookRecord, String>? {
        // The counterpart's own book is returned, not [active], even though the ids match.
        if (linkedText != null && linkedText.first == active.id) {
            return Pair(linkedText.second, linkedText.third.formatName)
        }
        // Prefer the caller's file unless it is audio; else any non-audio file.
        val candidate = activeAudioFile?.takeIf { it.format != BookFormat.audio }
            ?: active.files.firstOrNull {
                // Files of unknown format (null) and highlights files are never chosen.
                !it.isCalibreHighlights && it.format != null && it.format != BookFormat.audio
            }
        // Null when [active] has no usable non-audio file.
        return candidate?.let { Pair(active, it.formatName) }
    }

    /**
     * What switching from [currentFormat] to [nextFormat] should do.
     *  - [turnToTheWords]: SAME text format → seek only, no stop/reopen.
     *  - [closeThenOpen]: DIFFERENT text format → close the current one, then open the next.
     *  - [open]: nothing current yet → open.
     */
    enum class TransitionKind { turnToTheWords, closeThenOpen, open }

    /**
     * Formats compare as exact strings, so "EPUB" against "epub" is treated as a different format.
     */
    fun transitionBetween(currentFormat: String?, nextFormat: String): TransitionKind = when {
        // With nothing open, the result is always open, whatever [nextFormat] is.
        currentFormat == null -> TransitionKind.open
        currentFormat == nextFormat -> TransitionKind.turnToTheWords
        else -> TransitionKind.closeThenOpen
    }

    /** True when [candidate] is present and differs from [published]; a null candidate is no change. */
    fun hasChanged(published: String?, candidate: String?): Boolean =
        candidate != null && candidate != published
}
