/*
 * Implements ReadingRepository by delegating to LibraryController: playback state comes from
 * library.audio, reading places from currentPlace, and bookmarks from the preferences'
 * audiobookVersions map keyed by record key. syncToSpot starts playback and then reads
 * currentSession. listSpots builds the RecordingTracks that buildSections splits into chapter
 * sections on the IO dispatcher.
 */
package com.garrelia.desktop

import com.garrelia.core.media.AudiobookSync
import com.garrelia.core.media.AudioSpot
import com.garrelia.core.media.BookPairing
import com.garrelia.core.media.ChapterReader
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.media.PlaybackControl
import com.garrelia.core.media.RecordingTrack
import com.garrelia.core.media.ReadingRepository
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adapts [LibraryController] to the [ReadingRepository] contract. */
class MediaBackendAdapter(private val library: LibraryController) : ReadingRepository {
    /** The bridge [getCurrentSession] last handed out; reused while it still wraps the current
     *  player state, replaced otherwise. */
    private var cachedSession: PlayerBridge? = null

    override val currentSession: Pair<BookRecord, PlaybackControl>? get() {
        // A session needs both a current record and a playback state; if either is missing the
        // result is null and cachedSession is left untouched.
        val current = library.audio.currentRecord ?: return null
        val state = library.audio.currentPlayback ?: return null
        cachedSession?.let { bridge -> if (bridge.engine === state) return current to bridge }
        return (current to PlayerBridge(state).also { cachedSession = it })
    }

    override fun listBookFiles(record: BookRecord): List<Pair<BookRecord, BookFile>> =
        library.collectReadAlongPairs(record)

    /**
     * When resolveTracks returns null, a single track with no file is returned, titled with the
     * URL's last path segment minus any query, so "/a/b.mp3?t=1" gives "b.mp3"; an empty list is
     * passed through unchanged.
     */
    override fun listSpots(record: BookRecord, file: BookFile): List<RecordingTrack> =
        library.audio.resolveTracks(record, file)?.map {
            it.toRecordingTrack(record.title, file.url)
        } ?: listOf(RecordingTrack(null, file.url.substringBefore('?').substringAfterLast('/'), null))

    /** Seeks the narration to the given passage; null when the seek fails or there is no
     *  current session. */
    override suspend fun syncToSpot(record: BookRecord, file: BookFile, spot: AudioSpot?): PlaybackControl? =
        if (library.audio.play(record, file, spot) != null) currentSession?.second else null

    override suspend fun buildSections(record: BookRecord, file: BookFile, passages: List<RecordingTrack>): List<AudiobookSync.AudioSection> =
        withContext(Dispatchers.IO) {
            // One section per chapter when a file holds more than one chapter; otherwise one
            // section spanning the file's probed length.
            val sections = mutableListOf<AudiobookSync.AudioSection>()
            for ((index, passage) in passages.withIndex()) {
                // Passages without a file are skipped, but index still counts them, so each
                // section's index matches its passage's position in the input list.
                val path = passage.file ?: continue
                val probed = PlayerState.getDurationSeconds(path)
                val chapters = ChapterReader.readChapters(path)
                // With zero or one chapter the whole file becomes one section from 0 to the probed
                // length.
                if (chapters.size > 1) {
                    // Each chapter ends where the next one starts and the last ends at the probed
                    // length; max keeps end from preceding start, so a last chapter starting at
                    // 3600 in a file probed at 3500 gets an empty 3600 to 3600 section.
                    chapters.forEachIndexed { i, chapter ->
                        val end = chapters.getOrNull(i + 1)?.start ?: probed
                        sections.add(AudiobookSync.AudioSection(chapter.title, index, chapter.start, max(end, chapter.start)))
                    }
                } else {
                    sections.add(AudiobookSync.AudioSection(passage.title, index, 0.0, probed))
                }
            }
            sections
        }

    /**
     * Adds or replaces the entry for record.key, which getBookmark reads back.
     */
    override fun setBookmark(record: BookRecord, phrase: String) =
        library.updatePreferences { it.copy(audiobookVersions = it.audiobookVersions + (record.key to phrase)) }

    override suspend fun computeWaveform(file: File): FloatArray? = AudioLevelReader.instance.readLevels(file)

    override fun openSession(pairing: BookPairing): PageTextCache? {
        // Yields null when the text file has no format or the reader cannot be opened.
        val session = openReader(pairing.textPath, pairing.textFile.format ?: return null, pairing.textRecord.title) ?: return null
        return PageTextCache(session, pairing.textRecord.languages)
    }

    override fun reset() {}

    override fun getLastOpenedTime(record: BookRecord): Long? = library.currentPlace(record)?.at

    /**
     * With no stored place the default ReadingProgress is returned; the place's chapter becomes
     * page.
     */
    override fun getProgress(record: BookRecord, file: BookFile): ReadingProgress =
        library.currentPlace(record)?.let {
            ReadingProgress(
                page = it.chapter,
                scroll = it.scroll,
                fraction = it.fraction,
                updatedAt = it.at,
            )
        } ?: ReadingProgress()

    override fun getDurationMillis(record: BookRecord): Long? = library.currentPlace(record)?.at

    override fun findAudioFile(record: BookRecord): Pair<BookFile, File>? {
        val best = library.pickBestFile(record) ?: return null
        // A PDF best file yields null, as does a best file with no local copy.
        if (best.format == BookFormat.pdf) return null
        val local = library.localFile(record, best)
        return if (local != null) best to local else null
    }

    override fun getBookmark(record: BookRecord): String? = library.preferences.audiobookVersions[record.key]
}
