/*
 * Declares how books are looked up and read along: records yield files, timing and progress, a
 * pairing opens a session, track lists feed section building, and syncing to a spot yields
 * playback control or null.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import java.io.File

/**
 * Access to books, their files, reading progress and read-along sessions.
 */
interface ReadingRepository {
    /**
     * Either null or a book record with its playback control.
     */
    val currentSession: Pair<BookRecord, PlaybackControl>?
    fun getLastOpenedTime(record: BookRecord): Long?
    fun getProgress(record: BookRecord, format: BookFile): ReadingProgress
    fun getDurationMillis(record: BookRecord): Long?
    fun findAudioFile(record: BookRecord): Pair<BookFile, File>?
    fun listBookFiles(record: BookRecord): List<Pair<BookRecord, BookFile>>
    fun listSpots(record: BookRecord, file: BookFile): List<RecordingTrack>
    fun openSession(pairing: BookPairing): PageTextCache?
    suspend fun buildSections(record: BookRecord, file: BookFile, segments: List<RecordingTrack>): List<AudiobookSync.AudioSection>
    fun reset()

    suspend fun syncToSpot(record: BookRecord, file: BookFile, spot: AudioSpot?): PlaybackControl?

    suspend fun computeWaveform(from: File): FloatArray? = null

    /**
     * Default keeps no bookmark: reading gives null and setting does nothing.
     */
    fun getBookmark(record: BookRecord): String? = null
    fun setBookmark(record: BookRecord, key: String) {}

}
