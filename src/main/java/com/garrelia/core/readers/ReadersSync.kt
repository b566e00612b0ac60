package com.garrelia.core.readers

import kotlinx.serialization.json.JsonNull

/**
 * Syncs this device with a readers server: pushes the reading progress, notes
 * and note timestamps changed since the last push, then the vocabulary
 * changes, takes in what other devices changed since the saved cursor, and
 * finally pushes what the [ProgressRecorder] recorded. Once the server reports
 * itself full, nothing more is pushed.
 */
class ReadersSync(
    private val client: ReadersClient,
    private val deviceName: String,
) {

    /** The recorder of the current sync run (null = sync without one). */
    private var progressRecorder: ProgressRecorder? = null

    suspend fun sync(
        repo: ProgressRepository,
        memory: PlaceSyncMemory,
        save: (PlaceSyncMemory) -> Unit,
        progress: (String, Double) -> Unit,
        account: Int?,
        progressRecorder: ProgressRecorder?,
    ): PlaceSyncOutcome {
        var mem = memory
        // A different account means a different library: the cursor and the
        // push times start over, and everything recorded is cleared.
        if (account != null && mem.account != account) {
            // A null account keeps the memory as it is.
            mem = mem.copy(cursor = 0, pushedAt = 0L, wordsPushedAt = 0L, account = account)
            save(mem)
            // Cleared before this run's recorder is set, while the old account's state is still in
            // it.
            progressRecorder?.clearAll()
        }
        this.progressRecorder = progressRecorder
        var sent = 0
        var received = 0
        var full = false
        var waitingFor: List<String> = emptyList()
        var wordsRejected = false
        // Taken before any push, so pushedAt and wordsPushedAt mark the start of this run;
        // anything changed while the push is running is newer and goes out next time.
        val now = System.currentTimeMillis()

        // ── books on this device ──
        progress("Looking at the books on this device\u2026", 0.0)
        val books = repo.getBooks()
        // File hashes per book, keyed "$bookId|$formatName".
        progressRecorder?.queueDeviceNames(books.associate {
            (it.bookId + "|" + it.formatName) to (it.key.hash)
        })
        val byWorkKey = books.groupBy { it.key.workKey }

        // ── push this device's new changes ──
        val outbound = collectLocalChanges(repo, books, mem.pushedAt)
        var i = 0
        while (i < outbound.size) {
            // Batches of at most 200; 450 changes go out as 200, 200 and 50.
            val batch = outbound.subList(i, minOf(i + 200, outbound.size))
            progress("Sending ${outbound.size} changes\u2026",
                0.5 * (i + batch.size) / maxOf(outbound.size, 1))
            val ack = SyncApi.pushSync(client, mem.device, deviceName, batch)
            sent += ack.accepted
            received += applyChanges(ack.newer, repo, byWorkKey)
            if (ack.full) {
                full = true
                waitingFor = ack.waitingFor
                break
            }
            i += batch.size
        }
        // On a full server pushedAt stays put, so the changes not sent are collected again next
        // run.
        if (!full) {
            mem = mem.copy(pushedAt = now)
            save(mem)
        }

        // ── words: push the vocabulary changes, skipped once the server is full ──
        if (!full) {
            // Without a word store the list is empty and wordsPushedAt still moves to now.
            val wordBatches = repo.wordSync?.let { collectWordChanges(it, mem.wordsPushedAt) } ?: emptyList()
            try {
                var bw = 0
                while (bw < wordBatches.size) {
                    val wbatch = wordBatches.subList(bw, minOf(bw + 200, wordBatches.size))
                    progress("Sending ${wordBatches.size} vocabulary changes\u2026", 0.6)
                    val wack = SyncApi.pushSync(client, mem.device, deviceName, wbatch)
                    sent += wack.accepted
                    received += applyChanges(wack.newer, repo, byWorkKey)
                    if (wack.full) {
                        full = true
                        waitingFor = wack.waitingFor
                        break
                    }
                    bw += wbatch.size
                }
                if (!full) {
                    mem = mem.copy(wordsPushedAt = now)
                    save(mem)
                }
            } catch (e: ApiException) {
                // A 400 "bad_sync" means the server rejects the word changes.
                if (e.status != 400 || e.code != "bad_sync") throw e
                // A rejection leaves wordsPushedAt unchanged, so the same word changes are
                // collected again; any other error ends the sync.
                wordsRejected = true
            }
        }

        // ── pull what others changed since the cursor (page by page; saving
        // the cursor per page) ──
        var cursor = mem.cursor
        var more: Boolean
        do {
            progress("Taking in changes from your other devices\u2026", 0.75)
            val page = SyncApi.fetchChanges(client, mem.device, cursor)
            // This device's own changes are never merged into the library again.
            val (own, others) = page.items.partition { it.device == mem.device }
            received += applyChanges(others, repo, byWorkKey)
            // This device's own progress changes go to the recorder only.
            val ownProgress = own.filter { ProgressKeys.isProgressKey(it.library) }
            if (ownProgress.isNotEmpty()) {
                progressRecorder?.applyChanges(ownProgress)
            }
            cursor = page.next
            mem = mem.copy(cursor = cursor)
            // Saved after every page, so an interrupted pull starts again at the last finished
            // page.
            save(mem)
            more = page.more
        } while (more)

        // ── settle the recorder, then push what it recorded ──
        progressRecorder?.let { recorder ->
            received += recorder.syncProgress()

            if (!full) {
                val bookIds = books.map { it.bookId }.toSet()
                // Limited to the ids of books on this device.
                val recorded = recorder.buildChanges(recorder.state.pushedAt, bookIds)
                var mergedFine = true
                var b = 0
                while (b < recorded.size) {
                    val batch = recorded.subList(b, minOf(b + 200, recorded.size))
                    progress("Sending ${recorded.size} changes\u2026", 0.85)
                    val ack = SyncApi.pushSync(client, mem.device, deviceName, batch)
                    sent += ack.accepted
                    // One failed merge keeps the last sync time, so the recorder builds these
                    // changes again next run.
                    if (!recorder.mergeChanges(batch, ack.newer)) mergedFine = false
                    received += applyChanges(ack.newer, repo, byWorkKey)
                    if (ack.full) {
                        full = true
                        waitingFor = ack.waitingFor
                        break
                    }
                    b += batch.size
                }
                // Only a complete push with every merge done moves the sync time.
                if (!full && mergedFine) {
                    recorder.setLastSyncTime(now)
                }
            }
        }

        // One last fetch at the saved cursor; its result and failures are ignored.
        runCatching { SyncApi.fetchChanges(client, mem.device, cursor, limit = 1) }

        // Only the saved copy gets the finish time; mem is not reassigned.
        save(mem.copy(lastRun = System.currentTimeMillis()))
        progress("Done", 1.0)
        return PlaceSyncOutcome(sent, received, full, waitingFor, wordsRejected)
    }

    /**
     * The vocabulary changes since [since]: every word as a word change,
     * followed by every removal.
     */
    private fun collectWordChanges(words: VocabularySync, since: Long): List<SyncChange> {
        val out = mutableListOf<SyncChange>()
        words.pullChanges(since)?.let { (ws, removals) ->
            ws.mapTo(out) { SyncChange.fromWord(it) }
            removals.mapTo(out) { SyncChange.fromRemoval(it) }
        }
        return out
    }

    /**
     * Merges changes into the local library, newest wins. Progress-key changes
     * go to the recorder, words to the word store, places and notes to every
     * local book of the change's work. Returns how many changes were applied.
     */
    fun applyChanges(
        changes: List<SyncChange>,
        repo: ProgressRepository,
        byWorkKey: Map<String, List<SyncHeld>>,
    ): Int {
        var count = 0
        // The recorder of the latest sync call; when it is null, progress-key changes are dropped
        // and count as 0.
        val recorder = progressRecorder

        val (progressChanges, rest) =
            changes.partition { ProgressKeys.isProgressKey(it.library) }
        if (progressChanges.isNotEmpty()) count += recorder?.applyChanges(progressChanges) ?: 0
        for (change in rest) {
            if (change.kind == "word") {
                val store = repo.wordSync ?: continue
                // A change without a readable time is skipped.
                val at = change.changedAtMillis() ?: continue
                // A removal is tried first, then a word.
                val removal = ReadingJsonCodec.decodeRemoval(change.body ?: continue, change.id, at)
                // A body that decodes as a removal is never tried as a word.
                if (removal != null) {
                    if (store.mergeRemoval(removal)) count++
                    continue
                }
                val word = ReadingJsonCodec.decodeWord(change.body ?: continue, change.id, at) ?: continue
                if (store.mergeWord(word)) count++
                continue
            }
            // A change for a work with no local book applies nothing.
            val books = byWorkKey[change.bookKey().workKey] ?: emptyList()
            for (book in books) {
            val at = change.changedAtMillis() ?: continue
            when (change.kind) {
                "place" -> {
                    val incoming = ReadingJsonCodec.decodeProgress(change.body ?: continue, at) ?: continue
                    val existing = repo.getProgress(book)
                    // Newest wins; at an equal time the local place is kept.
                    if (existing != null && existing.updatedAt >= at) continue
                    if (recorder != null) {
                        val deviceName = recorder.getDeviceName(change.device)
                        // A locked book is not touched; the place waits with the recorder.
                        if (recorder.isLocked(book.bookId)) {
                            // Queued and not counted; the saved place stays as it is.
                            recorder.queuePending(book.bookId, book.formatName, incoming, deviceName)
                            continue
                        }
                        // An arrival is recorded only when the incoming place differs from the
                        // local one.
                        if (existing != null && existing != incoming) {
                            recorder.recordArrival(book.bookId, book.formatName, existing, incoming, deviceName)
                        }
                    }
                    repo.saveProgress(book, incoming)
                    count++
                }
                "note" -> {
                    val existing = repo.getNotes(book).find { it.id == change.id }
                    val body = change.body
                    if (body == null || body is JsonNull) {
                        // An empty body deletes the note if the local one is older.
                        if (existing != null && existing.updatedAt < at) {
                            repo.removeNote(book, existing.id)
                            count++
                        }
                        continue
                    }
                    val note = ReadingJsonCodec.decodeNote(body, book.bookId, book.format, at) ?: continue
                    if (existing != null) {
                        if (existing.updatedAt >= at) continue
                    } else {
                        // With no local note, a local timestamp for this id at or after the change
                        // still wins, so the note is not added.
                        val trail = repo.getTimestamps(book)[change.id]
                        if (trail != null && trail >= at) continue
                    }
                    repo.addNote(book, note)
                    count++
                }
                else -> Unit
            }
            }
        }
        return count
    }

    /**
     * This device's progress, notes and note timestamps changed after [since].
     */
    fun collectLocalChanges(
        repo: ProgressRepository,
        books: List<SyncHeld>,
        since: Long,
    ): List<SyncChange> {
        val out = mutableListOf<SyncChange>()
        for (book in books) {
            // Only changes strictly after since; one stamped exactly at since is not sent again.
            repo.getProgress(book)?.let { p ->
                if (p.updatedAt > since) out += SyncChange.fromProgress(book.key, p)
            }
            for (note in repo.getNotes(book)) {
                if (note.updatedAt > since) out += SyncChange.fromNote(book.key, note)
            }
            for ((markerId, markedAt) in repo.getTimestamps(book)) {
                if (markedAt > since) out += SyncChange.fromNoteRef(book.key, markerId, markedAt)
            }
        }
        return out
    }
}
