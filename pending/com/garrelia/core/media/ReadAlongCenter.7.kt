package com.garrelia.core.media

import com.garrelia.core.model.BookRecord
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

internal class ReadAlongCenter internal constructor(private val playback: ReadingRepository,
                                                   scope: CoroutineScope,
                                                   private val io: CoroutineDispatcher) {
    /** The pairing currently being read along, or null when none is open. */
    private val mutableState = MutableStateFlow<BookPairing?>(null)
    internal val state: StateFlow<BookPairing?> = mutableState.asStateFlow()

    /** Derived: true when a read-along is open. */
    internal val active: StateFlow<Boolean> = mutableState.map { it != null }
            .stateIn(scope, SharingStarted.Eagerly, mutableState.value != null)

    private var openGeneration = 0

    private data class SyncPlan(val session: PageTextCache,
                                val sync: AudiobookSync?,
                                /**
                                 * The recording's track files, or empty when any track has no file.
                                 */
                                val files: List<File>,
                                /**
                                 * Number of tracks in the recording.
                                 */
                                val imported: Int)

    /** How an attempt to place a position ended. */
    enum class Placement {

        placed,

        nothingFound,

        cannot
    }

    /** Whether a sync answered, the span it covers, and its anchors. */
    private data class Usable(val answered: Boolean,
                              val covered: IntRange? = null,
                              val anchors: List<AudiobookSync.Anchor> = emptyList())

    /** Reuses, promotes or builds the sync for a pairing; null when the book's text can't be opened. */
    private suspend fun prepareSync(pairing: BookPairing): SyncPlan? {
        val spots = playback.listSpots(pairing.audioRecord, pairing.audioFile)
        // Track files, only when every track has one.
        val files = if (spots.all { it.file != null }) spots.map { it.file!! } else emptyList<File>()
        // Opening the session may fail; then there is nothing to plan.
        val session = withContext(io) { runCatching { playback.openSession(pairing) }.getOrNull() } ?: return null
        val title = pickTitle(pairing, session.resolvedKey)
        val differ = titlesDiffer(pairing.textRecord, session.resolvedKey, title)
        val spaced = AudiobookSync.Companion.hasTitle(title)
        val trackNames = spots.map { it.name }
        val cached = readSync(pairing, spots)
        // A saved sync is reused when it still matches the text's pages and the tracks.
        if (cached != null && cached.chapters.size == session.pageCount &&
            isSyncComplete(cached, spots.map { it.file })) {
            // This parses as (differ && title mismatch) || not yet promoted. So a stale title
            // matters only when titles differ, and a sync whose secondFlag is null or false is
            // always rebuilt and stored once.
            if (differ && cached.title != title || cached.secondFlag != true) {
                // Rebuild the chapter texts under the picked title and store the updated sync.
                val texts = withContext(io) { listFilesFor(session, if (differ) title else null) }
                val promoted = copySync(cached, cached.coverage, spaced, trackNames, texts)
                if (differ) promoted.title = title
                promoted.secondFlag = true
                writeSync(promoted, pairing, spots)
                return SyncPlan(session, promoted, files, spots.size)
            }
            // This is reused without writing. The copy still picks up the current spacing flag and
            // track names.
            return SyncPlan(session, copySync(cached, cached.coverage, spaced, trackNames), files, spots.size)
        }
        /**
         * Sections are built only when no saved sync matches.
         */
        val sections = playback.buildSections(pairing.audioRecord, pairing.audioFile, spots)
        // No section has any length: nothing to align against.
        if (sections.all { it.end <= it.start }) return SyncPlan(session, null, files, spots.size)
        val built = withContext(io) {
            // Chapter texts are read under the picked title only when titles differ; otherwise the
            // default (null) is used.
            val entries = listFilesFor(session, if (differ) title else null)
            val range = AudiobookSync.Companion.rangeOf(entries, sections)
            // The covered range is clamped to the entries before the sync is built.
            val newSync = AudiobookSync(entries, sections, clampRange(range, entries), spaced,
                    chapterNames = trackNames)
            if (differ) newSync.title = title
            newSync.secondFlag = true
            // With no tracks, all() is true, so the flag is set even though files is empty.
            if (spots.all { it.file != null }) newSync.firstFlag = true
            newSync
        }
        writeSync(built, pairing, spots)
        return SyncPlan(session, built, files, spots.size)
    }

    /**
     * The language to read the text in: the reported one when the audio lists it, else the first audio
     * language the text also lists, else the first audio language; written as the text record spells it.
     */
    private fun pickTitle(pairing: BookPairing, reported: String?): String? {
        // When audio and text are the same record, the reported language stands unchanged.
        if (pairing.audioRecord.key == pairing.textRecord.key) return reported
        val audio = pairing.audioRecord.languages.mapNotNull(::normalizeText)
        if (audio.isEmpty()) return reported
        if (reported != null && normalizeText(reported) in audio) return reported
        val text = pairing.textRecord.languages.mapNotNull(::normalizeText).toSet()
        // The audio list is non-empty here because of the earlier return. With no language in
        // common, the first audio language wins.
        val shared = audio.firstOrNull { it in text } ?: audio[0]
        // If the text record doesn't list the chosen language, its normalized audio form is
        // returned as is.
        return pairing.textRecord.languages
            .firstOrNull { normalizeText(it) == shared } ?: shared
    }

    /**
     * Whether the record lists more than one language, or the picked [title] differs from the [reported] one.
     */
    private fun titlesDiffer(record: BookRecord, reported: String?, title: String?): Boolean {
        val langs = record.languages.mapNotNull(::normalizeText).toSet()
        // With more than one language this is always true. Otherwise a null reported language
        // compares as empty, and a null title never counts as differing.
        return if (langs.size > 1) true else title != null && normalizeText(title) != normalizeText(reported ?: "")
    }
}
