package com.garrelia.core.readers

import com.garrelia.core.model.ReadingNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reading together with book clubs. Clubs are found from the club books
 * (work keys) that match the book being read. Reading places are sent to
 * the clubs with a cooldown, queuing the latest one. Uploads your notes as
 * club notes and pulls the club notes back as ghost highlights.
 */
class ClubReadingManager(
    private val clientProvider: () -> ReadersClient,
    private val userIdProvider: () -> Int?,
    private val noteSource: ReaderRepository,
    private val scope: CoroutineScope,
    private var memory: ClubReadingMemory,
    private val onMemoryChanged: (ClubReadingMemory) -> Unit,
    private val onChanged: () -> Unit,
) {
    var entries: List<ClubBookEntry> = emptyList()
        private set
    var readings: Map<Int, ClubReading> = emptyMap()
        private set
    var isUnsupported: Boolean = false
        private set
    private var lastSyncTime: Long? = null

    private val chapterNotes = mutableMapOf<ClubCopyKey, List<ReadingNote>>()
    private val clubNotesByChapter = mutableMapOf<ClubCopyKey, List<ClubNote>>()
    // club notes by formatted note key
    private val clubNotesByKey = mutableMapOf<String, ClubNote>()

    private var cooldownMs = 30_000L
    var pollIntervalMs: Long = 3_000
        private set
    private val lastRefreshTimes = mutableMapOf<Int, Long>()
    private val pendingJobs = mutableMapOf<Int, Pair<Double, Job>>()
    private var pollJob: Job? = null
    // The copy whose club notes were last asked for, asked again as the reader's place moves on.
    private var openCopy: Triple<ClubCopyKey, String, List<String>>? = null

    private fun setMemory(value: ClubReadingMemory) {
        memory = value
        onMemoryChanged(value)
    }

    private fun notifyChanged() = onChanged()

    suspend fun refreshEntries(minAgeMs: Long = 5 * 60_000) {
        if (userIdProvider() == null) return
        val last = lastSyncTime
        // With the default of 5 minutes, a call within that time of the last sync does nothing.
        if (last != null && System.currentTimeMillis() - last < minAgeMs) return
        try {
            entries = ClubReadingApi.getReadingBooks(clientProvider())
            lastSyncTime = System.currentTimeMillis()
            isUnsupported = false
            notifyChanged()
            schedulePoll()
        } catch (e: ApiException) {
            if (e.status == 404) {
                isUnsupported = true
                // Stamped on 404 as well, so an unsupported server is not asked again until
                // minAgeMs has passed.
                lastSyncTime = System.currentTimeMillis()
                notifyChanged()
            }
            // other status codes leave the state unchanged
        } catch (e: Exception) {
            // other failures leave the state unchanged
        }
    }

    suspend fun fetchReading(bookId: Int): ClubReading? {
        if (userIdProvider() == null) return null
        try {
            val reading = ClubReadingApi.getClubReading(clientProvider(), bookId)
            readings = readings + (bookId to reading)
            isUnsupported = false
            notifyChanged()
            return reading
        } catch (e: ApiException) {
            if (e.status == 404) {
                isUnsupported = true
                notifyChanged()
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    suspend fun chooseBookForReading(
        title: String, authors: List<String>,
        chapters: List<ClubBook.Chapter>, bookId: Int,
    ): String? {
        try {
            ClubReadingApi.chooseClubBook(clientProvider(), bookId, title, authors, chapters)
        } catch (e: ApiException) {
            if (e.status == 404) {
                isUnsupported = true
                return "Reading together needs the server updated."
            }
            return e.message
        } catch (e: Exception) {
            return e.message ?: "The book could not be chosen."
        }
        // force a refresh of the entries
        lastSyncTime = null
        // lastSyncTime was just cleared, so this always fetches.
        refreshEntries()
        fetchReading(bookId)
        return null
    }

    suspend fun leaveBook(bookId: Int): String? {
        try {
            ClubReadingApi.clearClubReading(clientProvider(), bookId)
        } catch (e: Exception) {
            return e.message ?: "The book could not be left."
        }
        // The club is dropped locally without waiting for a full refresh.
        entries = entries.filter { it.club.id != bookId }
        fetchReading(bookId)
        return null
    }

    private suspend fun refreshPlace(progress: Double, bookId: Int) {
        // The pending entry is removed first so cancelPendingSyncs will not send it again. The
        // time is stamped before the call, so a failed send still starts the cooldown.
        pendingJobs.remove(bookId)
        lastRefreshTimes[bookId] = System.currentTimeMillis()
        val place = try {
            ClubReadingApi.setReadingPlace(clientProvider(), bookId, progress)
        } catch (e: Throwable) {
            return
        }
        val current = readings[bookId]
        if (current != null) {
            // The place is only applied to a reading already fetched; otherwise it is dropped
            // locally.
            readings = readings + (bookId to current.copy(me = place))
            notifyChanged()
        }
        // The club hands out a member's notes only up to where they have read.
        openCopy?.let { (chapter, bookKey, keys) -> uploadNotes(chapter, bookKey, keys) }
    }

    fun schedulePoll() {
        if (userIdProvider() == null || entries.isEmpty()) return
        // Each call restarts the delay, so bursts of changes lead to a single syncNotes.
        pollJob?.cancel()
        pollJob = scope.launch {
            delay(pollIntervalMs)
            syncNotes()
        }
    }

    // ---- notes: what gets shared, and what shows up as ghosts ----

    fun isNotDismissed(bookId: Int, key: String) = "$bookId|$key" !in memory.notSharing

    fun setDismissed(restore: Boolean, bookId: Int, key: String) {
        val id = "$bookId|$key"
        setMemory(memory.copy(
            notSharing = if (restore) memory.notSharing - id else memory.notSharing + id))
        notifyChanged()
        // Polls so that the change is sent to the club, or removed from it.
        schedulePoll()
    }

    // true unless the club is in the hidden set
    fun isCollapsed(bookId: Int) = bookId !in memory.hidden

    fun setCollapsed(collapsed: Boolean, bookId: Int) {
        setMemory(memory.copy(hidden = if (collapsed) memory.hidden - bookId else memory.hidden + bookId))
        notifyChanged()
    }

    suspend fun syncNotes() {
        val userId = userIdProvider() ?: return
        for (entry in entries) {
            val bookId = entry.club.id
            val key = "$bookId|${entry.book.workKey}"
            val stored = (memory.sent[key] ?: emptyMap()).toMutableMap()

            // my saved chapter notes for this book, unless in "not sharing"
            val current = mutableMapOf<String, Pair<ReadingNote, ClubCopyKey>>()
            if (isNotDismissed(bookId, entry.book.workKey)) {
                for (copyKey in noteSource.searchBooks(entry.book.workKey)) {
                    for (note in noteSource.loadNotes(copyKey)) {
                        // Only notes with a quote that were written by this user are shared.
                        if (note.quote.isNullOrEmpty() || !ClubPostCodec.matchesAuthor(note, userId)) continue
                        current[note.id] = note to copyKey
                    }
                }
            }

            val upserts = mutableListOf<ClubNote.SharedNote>()
            val details = mutableMapOf<ClubCopyKey, ChapterIndex?>()
            for ((noteId, ref) in current) {
                val (note, copyKey) = ref
                // stored maps note id to the updatedAt last sent; an equal value means the note is
                // unchanged since then.
                if (stored[noteId] == note.updatedAt) continue
                // Details are fetched once per copy key. getOrPut does not keep a null result, so
                // a copy without an index is fetched again for each of its notes, and those notes
                // are skipped.
                val index = details.getOrPut(copyKey) { noteSource.fetchDetails(copyKey) }
                val formatted = index?.let { ClubPostCodec.buildClubNote(note, it) }
                if (formatted != null) upserts += formatted
            }
            // Ids sent before but no longer current. When the book is in "not sharing", current
            // stays empty, so every sent note is removed from the club.
            val removals = stored.keys.filter { it !in current }
            if (upserts.isEmpty() && removals.isEmpty()) continue

            // sent in batches of 500; on failure the unsent notes keep
            // their old marker so the next sync retries them
            val batches = upserts.chunked(500).ifEmpty { listOf(emptyList()) }
            // Removals go out with the first batch only, so they are sent once. When there are no
            // upserts, the single empty batch still carries them.
            for ((i, batch) in batches.withIndex()) {
                val rm = if (i == 0) removals else emptyList<String>()
                try {
                    ClubReadingApi.updateClubNotes(clientProvider(), bookId, batch, rm)
                } catch (e: Throwable) {
                    break
                }
                for (s in batch) stored[s.id] = s.updatedAt
                for (id in rm) stored.remove(id)
            }
            // Saved even after a failed batch, so the batches that did go through are not sent
            // again.
            setMemory(memory.copy(sent = memory.sent + (key to stored)))
        }
    }

    /** Ghost highlights for the chapter, limited to clubs not in the hidden set. */
    fun getNotesFor(chapter: ClubCopyKey): List<ReadingNote> =
        (chapterNotes[chapter] ?: emptyList()).filter {
            // Notes whose id yields no club id are dropped too.
            ClubPostCodec.parseClubId(it.id)?.let(::isCollapsed) == true
        }

    /** The club note behind a formatted discussion key. */
    fun findClubNote(ref: ClubPost.NoteRef, bookId: Int): ClubNote? =
        clubNotesByKey[ClubPostCodec.formatKey(bookId, ref.author, ref.id)]

    /** Chapter index + the book's chapter title for a formatted key. */
    fun chapterLabelFor(key: String): Pair<Int, String>? {
        val note = clubNotesByKey[key] ?: return null
        val bookId = ClubPostCodec.parseClubId(key) ?: return null
        val entry = entries.firstOrNull { it.club.id == bookId } ?: return null
        val book = entry.book
        // Falls back to a 1-based label: chapter index 0 becomes "Chapter 1".
        val title = book.chapters.getOrNull(note.chapter)?.title?.takeIf { it.isNotEmpty() }
            ?: "Chapter ${note.chapter + 1}"
        return note.chapter to title
    }

    fun countClubNotes(chapter: ClubCopyKey, bookId: Int): Int {
        val notes = clubNotesByChapter[chapter] ?: return 0
        // Counts only notes whose formatted key was recorded by uploadNotes.
        return notes.count { clubNotesByKey[ClubPostCodec.formatKey(bookId, it.author.id, it.id)] != null }
    }

    /**
     * Fetch the club notes of every matching club and mix them into this
     * chapter. Only notes from members other than yourself.
     */
    suspend fun uploadNotes(chapter: ClubCopyKey, bookKey: String, keys: List<String>) {
        val userId = userIdProvider() ?: return
        openCopy = Triple(chapter, bookKey, keys)
        refreshEntries()
        val matching = findEntriesForBook(bookKey, keys)
        if (matching.isEmpty()) {
            chapterNotes.remove(chapter)
            clubNotesByChapter.remove(chapter)
            notifyChanged()
            return
        }
        // Without an index the chapter keeps its earlier ghost notes.
        val index = noteSource.fetchDetails(chapter) ?: return

        val ghostNotes = mutableListOf<ReadingNote>()
        val allClubNotes = mutableListOf<ClubNote>()
        for (entry in matching) {
            val clubNotes = try {
                ClubReadingApi.getClubNotes(clientProvider(), entry.club.id)
            } catch (e: Throwable) {
                // A failing club is skipped; the other clubs are still merged.
                continue
            }.filter { it.author.id != userId } // skip your own club notes

            for (note in clubNotes) {
                // Entries are added for every club and chapter and never cleared here.
                clubNotesByKey[ClubPostCodec.formatKey(entry.club.id, note.author.id, note.id)] = note
            }

            val (localNotes, localClubNotes) = withContext(Dispatchers.Default) {
                ClubPostCodec.mergeClubNotes(clubNotes, entry.club.id, index, chapter.listID, chapter.format)
            }
            ghostNotes += localNotes
            allClubNotes += localClubNotes
        }

        // Replaces the chapter's earlier ghosts with this fetch only.
        chapterNotes[chapter] = ghostNotes
        clubNotesByChapter[chapter] = allClubNotes
        notifyChanged()
    }

    fun findEntriesForBook(bookKey: String, keys: List<String>): List<ClubBookEntry> {
        val normalized = BookKeyBuilder.buildKey(bookKey, keys)
        return entries.filter { it.book.workKey == normalized }
    }

    // ---- outgoing: cooldown, and queue instead of drop ----

    /** Broadcast to clubs once the cooldown has passed, else queue the latest. */
    fun schedulePageSync(bookKey: String, keys: List<String>, progress: Double?) {
        if (progress == null || userIdProvider() == null) return
        if (lastSyncTime == null) {
            // Runs in the background; the matching below uses entries as they are now, which may
            // still be empty.
            scope.launch { refreshEntries() }
        }
        val matching = findEntriesForBook(bookKey, keys)
        for (entry in matching) {
            val bookId = entry.club.id
            // Only the newest position per club stays queued.
            pendingJobs[bookId]?.second?.cancel() // superseded by the newer position

            val last = lastRefreshTimes[bookId]
            // The remaining cooldown. Last sent 10 s ago with a 30 s cooldown gives a 20 s wait;
            // after more than 30 s it goes negative and the job runs at once.
            val wait = if (last == null) 0L else cooldownMs - (System.currentTimeMillis() - last)
            val job = scope.launch {
                if (wait > 0) delay(wait)
                refreshPlace(progress, bookId)
            }
            pendingJobs[bookId] = progress to job
        }
    }

    /** Cancel the queued syncs and send their latest positions right away. */
    fun cancelPendingSyncs() {
        // Iterates a copy because refreshPlace removes entries from pendingJobs.
        for ((bookId, pending) in pendingJobs.toMap()) {
            pending.second.cancel()
            scope.launch { refreshPlace(pending.first, bookId) }
        }
    }
}
