package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ReadAlongCenter(
    private val playback: ReadingRepository,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow<BookPairing?>(null)

    private val mutableProgress = MutableStateFlow(HeardPlace())

    private val busy = MutableStateFlow(false)
    private var audiobookSync: AudiobookSync? = null
    private var choices: Choices? = null

    private class SyncPlan(
        val session: Session,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int,
    )

    /** Outcome of an alignment attempt: whether it was answered, the covered range if any,
     *  and the anchors it produced. */
    private class SyncAnswer(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    private enum class Placement { placed, nothingFound, cannot }

    fun startBatch(
        pairs: List<Pair<BookRecord, BookFile>>,
        record: BookRecord,
        file: BookFile,
        bookFile: File,
        position: ReadPosition,
    ) {
        // An empty list leaves all state untouched.
        val first = pairs.firstOrNull() ?: return
        // A single member needs no matching, so it starts synchronously.
        if (pairs.size == 1) {
            startReading(first, record, file, bookFile, position)
            return
        }
        playback.reset()
        val pairing = BookPairing(record, file, bookFile, first.first, first.second)
        reset()
        mutableState.value = pairing
        busy.value = true
        scope.launch {
            val (winner, coverage) = findBestMatch(pairs, record, file, bookFile, position.chapter)
            // A newer startBatch or switchTo may have replaced the pairing while matching ran, so
            // a stale result is dropped instead of starting the wrong member.
            if (mutableState.value != pairing) return@launch
            startReading(pairs[winner], record, file, bookFile, position, coverage)
        }
    }

    /**
     * False until a sync is loaded.
     */
    fun covers(position: ReadPosition): Boolean = audiobookSync?.covers(position.chapter) ?: false

    /**
     * Picks the member whose audio covers [chapter]. Failing that, when every member has a
     * distinct part number and a positive weight, the chapters are spread over the members in
     * part order; otherwise the first member without a known range (or the first member) wins.
     */
    private suspend fun findBestMatch(
        pairs: List<Pair<BookRecord, BookFile>>,
        record: BookRecord,
        file: BookFile,
        bookFile: File,
        chapter: Int,
    ): Pair<Int, IntRange?> {
        val weights = ArrayList<Double>()
        val uncovered = ArrayList<Int>()
        var anchors: List<AudiobookSync.Anchor> = emptyList()
        pairs.forEachIndexed { index, pair ->
            val sync = prepareSync(BookPairing(record, file, bookFile, pair.first, pair.second))?.sync
            if (sync == null) {
                weights.add(0.0)
                return@forEachIndexed
            }
            anchors = sync.anchors
            weights.add(sync.weight)
            val coverage = sync.coverage
            if (coverage != null) {
                // A member whose own coverage holds the chapter wins at once, and no range is
                // returned because its sync already knows its coverage.
                if (chapter in coverage) return index to null
            } else {
                uncovered.add(index)
            }
        }
        val partNumbers = pairs.map { partNumber(it) }
        // Spreading chapters by part needs anchors from some synced member, a distinct non-null
        // part number for every member, and a positive weight for each; one failed prepareSync
        // adds 0.0 and disables it.
        if (anchors.isNotEmpty() &&
            partNumbers.all { it != null } && partNumbers.toSet().size == partNumbers.size &&
            weights.all { it > 0.0 }
        ) {
            val order = pairs.indices.sortedBy { partNumbers[it] }
            val ranges = AudiobookSync.rangesFor(order.map { weights[it] }, anchors)
            order.forEachIndexed { position, index ->
                if (position in ranges.indices) {
                    val range = ranges[position]
                    if (chapter in range) return index to range
                }
            }
        }
        // With no covering or spread match, the first member lacking a known range wins, else
        // index 0.
        return (uncovered.firstOrNull() ?: 0) to null
    }

    private fun partNumber(pair: Pair<BookRecord, BookFile>): Int? = EditionGrouper.partNumber(pair)

    /**
     * For example, "dir/part1.mp3?x=1" gives "part1.mp3".
     */
    private fun fileName(file: BookFile): String = file.url.substringBefore('?').substringAfterLast('/')

    fun segmentsFor(record: BookRecord): List<AudiobookVersion> =
        EditionGrouper.groupEditions(playback.listBookFiles(record))

    fun resolve(record: BookRecord): AudiobookVersion? {
        val editions = segmentsFor(record)
        return EditionGrouper.selectGroup(
            editions,
            playback.getBookmark(record),
            playback.getCurrentSession()?.first,
            playback::getDurationMillis,
        )
    }

    fun saveSource(source: String, record: BookRecord) {
        playback.setBookmark(record, source)
    }

    fun findPairsFor(record: BookRecord): List<Pair<BookRecord, BookFile>> =
        resolve(record)?.members ?: emptyList()

    suspend fun resumeFrom(record: BookRecord) {
        val first = findPairsFor(record).firstOrNull() ?: return

        val opened = playback.getOpenedFile(record)
        if (opened != null) {
            val lastOpened = playback.getLastOpenedTime(record) ?: 0L
            val durationMs = playback.getDurationMillis(first.first) ?: 0L
            val progress = playback.getProgress(record, opened.first)
            // The text position is resumed only when saved progress exists and this check passes;
            // otherwise audio is seeked on the first member.
            if (lastOpened > durationMs && (progress.page > 0 || progress.scroll > 0.0)) {
                val resume = ReadPosition.FractionPosition(progress.page, progress.scroll)
                startReading(first, record, opened.first, opened.second, resume)
                return
            }
        }

        playback.syncToSpot(first.first, first.second, null)
    }

    fun switchTo(record: BookRecord, file: BookFile, bookFile: File) {
        val current = playback.getCurrentSession()?.first ?: return
        val match = playback.listBookFiles(record).firstOrNull { it.first.id == current.id } ?: return

        val (newer, newerVariant) = match.first to match.second
        val pairing = BookPairing(record, file, bookFile, newer, newerVariant)
        // Reselecting the active pairing would otherwise reset progress for nothing.
        if (mutableState.value == pairing) return
        reset()
        mutableState.value = pairing
        setActiveRecord(record)
        scope.launch {
            loadAndVerify(pairing)

            val heard = playback.getCurrentSession()?.second
            // The pairing may have changed during loadAndVerify, so the heard position is only
            // reapplied if it is still current.
            if (mutableState.value == pairing && heard != null) {
                invokeClearSession()
                scheduleAt(heard, heard.position)
            }
        }
    }

}
