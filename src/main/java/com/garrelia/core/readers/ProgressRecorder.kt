/*
 * Keeps reading-position sync for the host's books in one immutable ProgressSyncState, which is
 * replaced through updateState and reported to onStateChanged. Incoming rows go through
 * applyChanges into the known map. syncProgress then matches their hashed keys to local books,
 * picks a preferred copy, and writes, offers or skips positions and finished marks. Outgoing rows
 * come from buildChanges, and mergeChanges stores what was sent as known, together with its
 * timestamps. Books are counted open by lock and released by onBookClosed, and positions that
 * arrive meanwhile wait in pending; bumping changeCounter tells observers that the visible state
 * changed.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Gestisce la sincronizzazione dell'avanzamento di lettura dei libri.
 *
 * Tiene lo stato di sincronizzazione, sceglie la posizione piu' recente fra le
 * copie, la applica ai file locali e prepara le modifiche da inviare.
 *
 * @param state stato iniziale.
 * @param onStateChanged chiamato ogni volta che lo stato cambia.
 * @param deviceName nome di questo dispositivo, salvato con le posizioni inviate.
 */
class ProgressRecorder(
    /** Accesso alla libreria: libri, file, posizioni e notifiche. */
    private val host: ReadersLibrary,
    state: ProgressSyncState,
    private val onStateChanged: (ProgressSyncState) -> Unit,
    private val deviceName: String,
) {
    /** Stato attuale; si cambia solo tramite [updateState]. */
    @Volatile
    var state: ProgressSyncState = state
        private set

    /** Cresce a ogni modifica che l'interfaccia deve mostrare. */
    private val changeCounter = MutableStateFlow(0)

    /** Chiamato quando la sincronizzazione viene riattivata. */
    private var onSynced: () -> Unit = {}

    /** Nomi dei dispositivi, impostati tramite [setDeviceNames]. */
    @Volatile
    private var deviceNames: Map<String, String> = emptyMap()

    /** Numero di aperture in corso per ogni libro. */
    private val lockCounts = HashMap<String, Int>()

    /** Hash delle chiavi di avanzamento gia' calcolati. */
    private val progressHashCache = HashMap<String, String>()

    /** Parti dell'avanzamento attualmente sincronizzate. */
    val syncSettings: ProgressParts
        get() = ProgressParts(
            progress = state.takesProgress,
            continueReading = state.takesContinueReading,
        )

    /** Flusso del contatore delle modifiche. */
    fun observeChanges(): StateFlow<Int> = changeCounter

    /** Imposta il callback chiamato quando la sincronizzazione viene riattivata. */
    fun setOnSynced(f: () -> Unit) {
        // Replaces any earlier callback; flushState invokes it last, after the sync pass and the
        // host notification.
        onSynced = f
    }

    /** Aggiorna la mappa dei nomi dei dispositivi. */
    fun setDeviceNames(map: Map<String, String>) {
        // The whole map is swapped rather than mutated, so getDeviceName sees either the old map
        // or the new one.
        deviceNames = map
    }

    /**
     * Calcola il nuovo stato da quello corrente e, solo se e' diverso, lo salva
     * e notifica [onStateChanged].
     */
    @Synchronized
    private fun updateState(transform: (ProgressSyncState) -> ProgressSyncState) {
        // transform runs under the instance lock, so concurrent calls apply one after another,
        // each on the latest state.
        val next = transform(state)
        // Equality is structural on the copied state, so a transform that yields the same values
        // skips both the write and the callback.
        if (next == state) return
        state = next
        // The listener runs while the lock is still held.
        onStateChanged(next)
    }

    /**
     * Each call produces a new value; StateFlow does not re-emit an equal value, so incrementing
     * is what lets every change reach collectors of observeChanges.
     */
    private fun bumpChangeCounter() {
        changeCounter.value = changeCounter.value + 1
    }

    /** Indica se la sincronizzazione della posizione e' attiva. */
    fun isSyncEnabled(): Boolean = state.takesProgress

    /** Attiva o disattiva la sincronizzazione della posizione. */
    fun setSyncEnabled(value: Boolean) {
        // Setting the current value returns early, with no state write, counter bump or host call.
        if (value == state.takesProgress) return
        updateState { it.copy(takesProgress = value) }
        bumpChangeCounter()
        // Enabling runs flushState, which resyncs every known key; disabling only calls
        // host.onSyncStart.
        if (value) flushState() else host.onSyncStart()
    }

    /** Indica se la sincronizzazione di "continua a leggere" e' attiva. */
    fun isAutoSync(): Boolean = state.takesContinueReading

    /**
     * Toggles continue-reading sync and does nothing when the value is unchanged; otherwise
     * enabling also runs flushState, and host.onSyncEnd is called in both directions.
     */
    fun setAutoSync(value: Boolean) {
        if (value == state.takesContinueReading) return
        updateState { it.copy(takesContinueReading = value) }
        if (value) flushState()
        host.onSyncEnd()
    }

    /** Azzera l'ora dell'ultima sincronizzazione e applica subito lo stato noto. */
    private fun flushState() {
        // pushedAt is reset before syncProgress runs, and that call passes no changedKeys, so it
        // walks every key in known.
        updateState { it.copy(pushedAt = 0L) }
        syncProgress()
        host.onSyncStart()
        onSynced()
    }

    /** Nome leggibile di un dispositivo, o un nome generico se sconosciuto. */
    fun getDeviceName(device: String?): String {
        // A null id, an unknown id and an id mapped to an empty name all fall through to the
        // localized generic label.
        if (device != null) {
            val name = deviceNames[device]
            if (!name.isNullOrEmpty()) return name
        }
        return Localizer.localize("another device")
    }

    /**
     * Joins book key and format name with a bar, so "b7" and "EPUB" give "b7|EPUB"; pending,
     * arrivals, declined and fileHashes lookups use this form.
     */
    private fun makeKey(bookKey: String, format: String): String =
        "$bookKey|$format"

    /** Chiave di stato per un file di un libro. */
    private fun keyFor(record: BookRecord, file: BookFile): String =
        makeKey(record.key, file.formatName)

    /** Registra gli hash dei file che sono cambiati. */
    fun queueDeviceNames(records: Map<String, String>) {
        // Collects only entries whose value differs from fileHashes, so an input that already
        // matches leaves the state untouched and fires no callback.
        val additions = mutableMapOf<String, String>()
        for ((hash, name) in records) {
            if (state.fileHashes[hash] != name) additions[hash] = name
        }
        // New values override existing ones under the same key.
        if (additions.isNotEmpty()) updateState { it.copy(fileHashes = it.fileHashes + additions) }
    }

    /** Vero mentre il libro e' aperto. */
    @Synchronized
    fun isLocked(bookKey: String): Boolean = (lockCounts[bookKey] ?: 0) > 0

    /** Segna il libro come aperto. */
    @Synchronized
    fun lock(bookKey: String) {
        // Counts nest: after two lock calls, two onBookClosed calls are needed before isLocked
        // turns false.
        lockCounts[bookKey] = (lockCounts[bookKey] ?: 0) + 1
    }

    /**
     * Rilascia un'apertura del libro. Quando non resta aperto, applica le
     * posizioni dello stesso file arrivate nel frattempo e scarta quelle in attesa.
     */
    fun onBookClosed(record: BookRecord) {
        synchronized(this) {
            // A book that was never locked reads as 1 and ends at 0; the floor at zero keeps extra
            // closes from driving the count negative.
            val count = lockCounts[record.key] ?: 1
            lockCounts[record.key] = maxOf(count - 1, 0)
        }
        // Returns while other openings of the same book remain; the release and this check each
        // take the lock separately.
        if (isLocked(record.key)) return

        // Records whether any file got a position, so the counter and the host are notified once,
        // after the loop.
        var applied = false
        for (file in record.files.filter { !it.isCalibreHighlights }) {
            val key = keyFor(record, file)
            // The old arrival note is dropped first, so only a position applied now is reported
            // for this file.
            clearArrival(record, file)
            val candidate = pickCandidate(record, file)
            // Only a candidate for this very file is written; otherwise any pending entry for the
            // file is dropped in the else branch.
            if (candidate != null && candidate.sameFile) {
                // A same-file candidate in a format the host refuses is skipped, and its pending
                // entry is kept.
                if (!host.allowsFormat(record, file)) continue
                val current = host.getProgress(record, file)
                val chosen = ReadingProgress(
                    page = candidate.page,
                    scroll = candidate.scroll,
                    fraction = candidate.fraction,
                    updatedAt = candidate.at,
                )
                // The state changes before host.setProgress, so the pending entry is gone and the
                // arrival is recorded by the time the position is written.
                updateState {
                    it.copy(
                        pending = it.pending - key,
                        arrivals = if (current != null) {
                            // An arrival is recorded only when a local position existed to be
                            // replaced.
                            it.arrivals + (key to ProgressSyncState.Arrival(
                                replaced = current,
                                place = chosen,
                                device = candidate.device,
                            ))
                        } else {
                            it.arrivals
                        },
                    )
                }
                host.setProgress(record, file, chosen)
                applied = true
            } else if (state.pending[key] != null) {
                updateState { it.copy(pending = it.pending - key) }
            }
        }
        // One counter bump and one host call cover all files applied in this pass.
        if (applied) {
            bumpChangeCounter()
            host.onSyncStart()
        }
    }

    /** Mette in attesa una posizione arrivata mentre il libro e' aperto. */
    fun queuePending(bookKey: String, format: String, progress: ReadingProgress, device: String) {
        // A newer pending position for the same book and format replaces the earlier one.
        updateState {
            it.copy(pending = it.pending + (makeKey(bookKey, format) to ProgressSyncState.Pending(progress, device)))
        }
        bumpChangeCounter()
    }

    /** Registra che una posizione arrivata ha sostituito quella locale. */
    fun recordArrival(
        bookKey: String,
        format: String,
        current: ReadingProgress,
        destination: ReadingProgress,
        device: String,
    ) {
        // Overwrites any earlier arrival for the same key; the position itself is not written
        // here.
        updateState {
            it.copy(
                arrivals = it.arrivals + (makeKey(bookKey, format) to ProgressSyncState.Arrival(
                    replaced = current,
                    place = destination,
                    device = device,
                )),
            )
        }
    }

    /** Segna la proposta come rifiutata, cosi' non viene riproposta. */
    fun applyCandidate(c: PlaceOffer, record: BookRecord, file: BookFile) {
        // Uses the same book|format key as pickCandidate, so the stored time becomes its
        // readOnOwnDeviceAt.
        val key = keyFor(record, file)
        updateState {
            // Keeps the later of the stored and offered times: stored 5000 with c.at 4000 stays
            // 5000. With nothing stored, Long.MIN_VALUE lets c.at win.
            val declinedAt = maxOf(it.declined[key] ?: Long.MIN_VALUE, c.at)
            it.copy(pending = it.pending - key, declined = it.declined + (key to declinedAt))
        }
        bumpChangeCounter()
    }

    /**
     * Restituisce la posizione piu' recente da proporre per il file, scelta fra
     * quella in attesa e quella sincronizzata, o null se non c'e' nulla da proporre.
     */
    fun pickCandidate(record: BookRecord, file: BookFile): PlaceOffer? {
        // Books that are not downloaded and audio files never get an offer.
        if (!host.isDownloaded(record) || file.format == BookFormat.audio) return null
        val key = keyFor(record, file)
        val here = host.getProgress(record, file)
        // This file's hash entry serves as the local file identity, both in Here and for the
        // sameFile comparison below.
        val hereDevice = state.fileHashes[key]
        // Missing local progress is treated as page 0 and scroll 0.0, with a null fraction and
        // save time.
        val current = ProgressDecider.Here(
            page = here?.page ?: 0,
            scroll = here?.scroll ?: 0.0,
            fraction = here?.fraction,
            savedAt = here?.updatedAt,
            file = hereDevice,
        )

        val offers = mutableListOf<PlaceOffer>()

        // Posizione in attesa per questo file.
        state.pending[key]?.let { pending ->
            val remote = BookProgress.Place(
                format = file.formatName,
                file = hereDevice,
                page = pending.place.page,
                scroll = pending.place.scroll,
                fraction = pending.place.fraction,
                at = pending.place.updatedAt / 1000.0,
                device = pending.device,
            )
            // Both checks run with askMode true and add a candidate only on an offer result; the
            // pending time is converted to seconds, so 1500 ms becomes 1.5.
            if (
                ProgressDecider.decideProgressAction(
                    place = remote,
                    current = current,
                    askMode = true,
                    readOnOwnDeviceAt = state.declined[key],
                ) == ProgressDecider.ProgressSyncAction.offer
            ) {
                // A pending entry belongs to this exact file, so sameFile is true and at stays in
                // milliseconds.
                offers += PlaceOffer(
                    device = pending.device,
                    page = remote.page,
                    scroll = remote.scroll,
                    fraction = remote.fraction,
                    format = file.formatName,
                    sameFile = true,
                    at = pending.place.updatedAt,
                )
            }
        }

        // Posizione sincronizzata per il libro.
        val count = host.bookCount
        // The synced place is considered only while position sync is on and the host knows its
        // book count, which is part of every hashed key.
        if (isSyncEnabled() && count != null) {
            // bestProgress merges the known entries across all keys of the book for this file's
            // reader type.
            bestProgress(record, ReaderType.fromMediaType(file.format), count)?.place?.let { place ->
                if (ProgressDecider.decideProgressAction(
                        place = place,
                        current = current,
                        askMode = true,
                        readOnOwnDeviceAt = state.declined[key],
                    ) == ProgressDecider.ProgressSyncAction.offer
                ) {
                    // sameFile holds only when the place names a file equal to this file's hash
                    // entry; a null file counts as different. toMillis puts both offers on one
                    // scale.
                    offers += PlaceOffer(
                        device = place.device,
                        page = place.page,
                        scroll = place.scroll,
                        fraction = place.fraction,
                        format = place.format,
                        sameFile = place.file?.let { it == hereDevice } ?: false,
                        at = place.toMillis(),
                    )
                }
            }
        }

        // The newest offer wins. On a tie maxByOrNull keeps the first, which is the pending one;
        // pending at 2000 against synced at 1800 returns the pending offer.
        return offers.maxByOrNull { it.at }
    }

    /** Posizione arrivata per il file, o null. */
    fun getArrival(record: BookRecord, file: BookFile): ProgressSyncState.Arrival? =
        state.arrivals[keyFor(record, file)]

    /** Dimentica la posizione arrivata per il file. */
    fun clearArrival(record: BookRecord, file: BookFile) {
        val key = keyFor(record, file)
        // Nothing is written when no arrival is stored, so no callback fires.
        if (state.arrivals[key] != null) updateState { it.copy(arrivals = it.arrivals - key) }
    }

    /**
     * Frazione letta condivisa per il libro, o null se manca o se quella locale
     * non e' piu' vecchia.
     */
    fun getSharedPosition(record: BookRecord, currentDevicePageAt: Long?): Double? {
        if (!isSyncEnabled() || !host.isDownloaded(record)) return null
        val share = state.shares[record.key] ?: return null
        // A local page time equal to or newer than the share hides it: local 2000 against share
        // 1500 returns null. A null local time never hides it.
        if (currentDevicePageAt != null && currentDevicePageAt >= share.at) return null
        return share.fraction
    }

    /** Registra l'ora di un cambio del segno "finito". */
    fun markFinished(bookKey: String, at: Long = System.currentTimeMillis()) {
        // Keyed by whatever the caller passes; latestProgress and syncProgress read this map by
        // record.id.
        updateState { it.copy(finishedChanged = it.finishedChanged + (bookKey to at)) }
    }

    /**
     * Unisce [base] con le letture fatte altrove, escludendo i libri in
     * [protecting].
     */
    fun computeMergedProgress(
        base: Map<String, Long>,
        ownPlacesOnly: Boolean,
        protecting: Set<String>,
    ): Map<String, Long> {
        // Books in protecting are removed only from the remote side; their entries in base still
        // reach the merge.
        val crossDevice = state.elsewhereRead.filterKeys { it !in protecting }
        // overrule is set only when ownPlacesOnly is requested and continue-reading sync is on;
        // removedFromContinue serves as lastSent.
        return CopyPicker.mergeNewerEntries(
            local = base,
            remote = crossDevice,
            lastSent = state.removedFromContinue,
            overrule = ownPlacesOnly && isAutoSync(),
        )
    }

    /** Registra l'ora per il libro fra quelli tolti da "continua a leggere". */
    fun setLastRead(bookKey: String, at: Long = System.currentTimeMillis()) {
        updateState { it.copy(removedFromContinue = it.removedFromContinue + (bookKey to at)) }
    }

    /** Hash della chiave di avanzamento, calcolato una sola volta. */
    private fun cachedProgressHash(count: Int, format: ReaderType, rung: ProgressRung): String =
        synchronized(progressHashCache) {
            // The book count is part of the cache key, so a changed count produces fresh hashes;
            // entries stay for the life of this object.
            progressHashCache.getOrPut("$count|${format.name}|${rung.toKey()}") {
                ProgressKeys.progressHash(count, format, rung)
            }
        }

    /** Chiavi di avanzamento del libro per il tipo di lettore dato. */
    private fun keysFor(record: BookRecord, format: ReaderType, count: Int, rememberFiles: Boolean): List<String> {
        // Rungs are built from the book id, title, authors and the identifiers the host reports.
        val rungs = ProgressKeys.buildRungs(
            identifier = record.id,
            title = record.title,
            authors = record.authors,
            identifiers = host.getIdentifiers(record),
        )
        // Each remaining rung becomes one hashed key, so one book can map to several keys.
        return ProgressKeys.filterRungs(rungs, rememberFiles)
            .map { cachedProgressHash(count, format, it) }
    }

    /**
     * Duplicate reader types collapse: two files that map to the same ReaderType give one entry.
     * Highlight files are ignored.
     */
    private fun formatsOf(record: BookRecord): List<ReaderType> =
        record.files.filter { !it.isCalibreHighlights }
            .map { ReaderType.fromMediaType(it.format) }
            .distinct()

    /** Unione degli avanzamenti noti in [state] per tutte le chiavi del libro. */
    private fun bestProgressIn(state: ProgressSyncState, record: BookRecord, format: ReaderType, count: Int): BookProgress? {
        // The state comes in as a parameter so syncProgress can read its working copy rather than
        // the stored one.
        var best: BookProgress? = null
        for (key in keysFor(record, format, count, rememberFiles = true)) {
            val value = state.known[key] ?: continue
            // Entries for all keys are folded together with merge; if no key has an entry, the
            // result is null.
            best = best?.merge(value) ?: value
        }
        return best
    }

    /**
     * Reads the state that is currently stored.
     */
    private fun bestProgress(record: BookRecord, format: ReaderType, count: Int): BookProgress? =
        bestProgressIn(state, record, format, count)

    /** Avanzamento locale del libro per il tipo di lettore dato. */
    private fun latestProgress(record: BookRecord, format: ReaderType): BookProgress {
        var place: BookProgress.Place? = null
        var placeAt = 0L
        // Only files of the requested reader type count; highlight files and progress with
        // updatedAt of zero or less are ignored.
        for (file in record.files.filter { !it.isCalibreHighlights && ReaderType.fromMediaType(it.format) == format }) {
            val p = host.getProgress(record, file) ?: continue
            if (p.updatedAt <= 0) continue
            // Vince la posizione salvata piu' di recente; a parita' resta la prima.
            if (place != null && p.updatedAt <= placeAt) continue
            // The place carries this device's name and the file's hash entry, with at in seconds.
            place = BookProgress.Place(
                format = file.formatName,
                file = state.fileHashes[keyFor(record, file)],
                page = p.page,
                scroll = p.scroll,
                fraction = p.fraction,
                at = p.updatedAt / 1000.0,
                device = deviceName,
            )
            placeAt = p.updatedAt
        }

        val bookId = host.findBookId(record.id)
        // The finished time is the later of the recorded finishedChanged time and the findBookId
        // value. Finished exists when either is present, and it is flagged as finished only when
        // findBookId returned a value.
        val finishedAt = listOfNotNull(state.finishedChanged[record.id], bookId).maxOrNull()
        val finished = finishedAt?.let { BookProgress.Finished(bookId != null, it / 1000.0) }

        // readAt is the host revision for this reader type, also converted to seconds.
        return BookProgress(
            place = place,
            finished = finished,
            readAt = host.getRevision(record, format)?.let { it / 1000.0 },
        )
    }

    /**
     * Modifiche da inviare: avanzamenti locali cambiati dopo [since] o da
     * reinviare, uniti a quelli gia' noti.
     */
    fun buildChanges(since: Long, remember: Set<String>): List<SyncChange> {
        // Read once, so every book is judged against the same enabled parts.
        val settings = syncSettings
        val count = host.bookCount
        // Nothing is sent when no part is enabled or the book count is unknown.
        if (!settings.hasAny || count == null) return emptyList()

        val latest = mutableMapOf<String, BookProgress>()
        val seen = mutableSetOf<String>()
        for (record in host.books) {
            if (!host.isDownloaded(record)) continue
            // A record key that was already seen is skipped, so duplicate records count once.
            if (!seen.add(record.key)) continue
            for (format in formatsOf(record)) {
                val now = latestProgress(record, format)
                // since is in milliseconds and is compared in seconds; a book listed in resend is
                // included even without newer progress.
                if (!now.filter(settings).hasProgressAfter(since / 1000.0) &&
                    record.key !in state.resend
                ) continue
                // rememberFiles is true only for books in remember, and it changes which rungs
                // become keys.
                for (k in keysFor(record, format, count, rememberFiles = record.key in remember)) {
                    // Several books can share a key, so each combine starts from what earlier
                    // books produced for it, falling back to the known value.
                    val c = latest[k] ?: state.known[k]
                    latest[k] = BookProgress.combine(now, c, settings)
                }
            }
        }

        // The state is read once, so the comparisons and timestamps below all use one snapshot.
        val snapshot = state
        val changes = mutableListOf<SyncChange>()
        // Sorting by key gives the changes a stable order.
        for ((k, progress) in latest.entries.sortedWith(KeyComparator<BookProgress>())) {
            // Entries with no progress time produce no row, and neither do values equal to the
            // known ones.
            val position = progress.maxProgress() ?: continue
            val old = snapshot.known[k]
            if (progress == old) continue
            // L'ora inviata deve superare quella gia' nota per la chiave.
            val stamp = snapshot.stamps[k] ?: old?.maxProgress()?.let { Math.round(it * 1000) }
            // Position 1.5 s gives 1500; with a stored stamp of 1600 the row is sent as 1601. With
            // neither a stamp nor an old value, Long.MIN_VALUE + 1 lets the position time win.
            val at = maxOf(Math.round(position * 1000), (stamp ?: Long.MIN_VALUE) + 1)
            // Each row carries the key as hash and the combined progress as JSON body, with the
            // time formatted from epoch milliseconds.
            changes += SyncChange(
                library = "\u001fprogress",
                hash = k,
                title = "",
                kind = "place",
                id = "",
                body = progress.toJson(),
                changedAt = IsoDateTime.formatEpochMillis(at),
            )
        }
        return changes
    }

    /**
     * Salva come noti gli avanzamenti inviati, preferendo le righe presenti
     * in [remote]. Vero se nessuna riga locale compare in [remote].
     */
    fun mergeChanges(local: List<SyncChange>, remote: List<SyncChange>): Boolean {
        // Remote progress rows are indexed by hash; when a hash repeats, the last row wins.
        val liveRows = remote
            .filter { ProgressKeys.isProgressKey(it.library) }
            .associateBy { it.hash }

        val positions = mutableMapOf<String, BookProgress>()
        val updates = mutableMapOf<String, Long>()
        for (row in local) {
            // A local row that the remote side also holds is replaced by the remote version, whose
            // body and time are stored instead.
            val live = liveRows[row.hash] ?: row
            // Rows with no body or a body that fails to decode are skipped entirely.
            val value = BookProgress.decodeOrNull(live.body ?: continue) ?: continue
            positions[row.hash] = value
            // A missing or unreadable time leaves the previous stamp for that hash in place.
            live.changedAtMillis()?.let { updates[row.hash] = it }
        }
        if (positions.isNotEmpty()) {
            // Decoded values overwrite known entries directly, without merge.
            updateState { it.copy(known = it.known + positions, stamps = it.stamps + updates) }
        }

        // True when none of the sent hashes appear remotely, which includes an empty local list.
        return local.none { liveRows.containsKey(it.hash) }
    }

    /** Registra l'ora dell'ultima sincronizzazione e svuota i libri da reinviare. */
    fun setLastSyncTime(at: Long) {
        // Once resend is empty, a book is sent again only if a later syncProgress re-adds it or
        // its progress is newer than the next since.
        updateState { it.copy(resend = emptySet(), pushedAt = at) }
    }

    /** Dimentica tutti gli avanzamenti sincronizzati. */
    fun clearAll() {
        // Checked before clearing, because afterward the maps are empty.
        val hadActivity = state.elsewhereRead.isNotEmpty() || state.shares.isNotEmpty()
        // fileHashes, finishedChanged, removedFromContinue and the two enabled flags survive the
        // reset.
        updateState {
            it.copy(
                known = emptyMap(),
                pending = emptyMap(),
                arrivals = emptyMap(),
                declined = emptyMap(),
                shares = emptyMap(),
                elsewhereRead = emptyMap(),
                resend = emptySet(),
                pushedAt = 0L,
                stamps = emptyMap(),
            )
        }
        bumpChangeCounter()
        // The host is notified only when continue-reading data existed to be lost.
        if (hadActivity) {
            host.onSyncStart()
            host.onSyncEnd()
        }
    }

    /** Decodifica gli avanzamenti ricevuti e li unisce a quelli noti. */
    fun applyChanges(changes: List<SyncChange>): Int {
        val incoming = mutableMapOf<String, BookProgress>()
        // Rows for other libraries, rows without a body and rows that fail to decode are ignored.
        for (c in changes) {
            if (!ProgressKeys.isProgressKey(c.library)) continue
            val decoded = BookProgress.decodeOrNull(c.body ?: continue) ?: continue
            // Rows sharing a hash are merged, so three rows over two hashes give two entries.
            incoming[c.hash] = incoming[c.hash]?.merge(decoded) ?: decoded
        }
        if (incoming.isEmpty()) return 0

        val changed = mutableMapOf<String, Long>()
        // The second pass takes times only for hashes that decoded, keeping the latest per hash
        // and skipping rows without a readable time.
        for (c in changes) {
            if (!ProgressKeys.isProgressKey(c.library) || !incoming.containsKey(c.hash)) continue
            val updated = c.changedAtMillis() ?: continue
            changed[c.hash] = maxOf(changed[c.hash] ?: Long.MIN_VALUE, updated)
        }

        // Incoming values merge into existing known values rather than replacing them. Stamps only
        // move forward: stored 3000 with incoming 2500 keeps 3000.
        updateState { current ->
            current.copy(
                known = current.known + incoming.mapValues { (k, v) -> current.known[k]?.merge(v) ?: v },
                stamps = current.stamps + changed.mapValues { (k, v) ->
                    maxOf(current.stamps[k] ?: Long.MIN_VALUE, v)
                },
            )
        }
        // The count is of distinct hashes, not of rows.
        return incoming.size
    }

    /**
     * Applica ai libri locali gli avanzamenti noti per le chiavi [changedKeys]
     * (o per tutte se null). Restituisce quante modifiche sono state applicate.
     */
    fun syncProgress(changedKeys: Set<String>? = null): Int {
        // Without a book count no key can be computed, so nothing is applied.
        val count = host.bookCount ?: return 0
        val settings = syncSettings
        // Maps every hashed key to the books and reader types that produce it; a book is listed
        // once per format and rung.
        val indexer = HashMap<String, MutableList<Pair<BookRecord, ReaderType>>>()
        val indexed = mutableSetOf<String>()
        for (record in host.books) {
            if (!host.isDownloaded(record)) continue
            if (!indexed.add(record.key)) continue
            val rungs = ProgressKeys.buildRungs(
                identifier = record.id,
                title = record.title,
                authors = record.authors,
                identifiers = host.getIdentifiers(record),
            )
            for (format in formatsOf(record)) {
                for (rung in rungs) {
                    val k = cachedProgressHash(count, format, rung)
                    indexer.getOrPut(k) { mutableListOf() }.add(record to format)
                }
            }
        }

        // next is a working copy that is updated step by step and written back through
        // replaceState.
        var next = state
        var applied = 0
        var pushRequested = false
        var fetchRequested = false
        var fetchReconcile = false
        // When changedKeys is null, every known key is processed, in sorted order.
        val affected = changedKeys ?: next.known.keys

        for (key in affected.sorted()) {
            val copies = indexer[key] ?: emptyList()
            val copiesSeen = mutableSetOf<String>()
            // A book reached through several formats or rungs is kept once, in first-seen order,
            // and the first match's reader type serves all copies.
            val copiesDed = copies.filter { copiesSeen.add(it.first.key) }
            if (copiesDed.isEmpty()) continue
            val format = copiesDed[0].second

            val perCopy = mutableMapOf<String, BookProgress?>()
            for ((record, _) in copiesDed) {
                perCopy[record.key] = bestProgressIn(next, record, format, count)
            }

            // readAt is in seconds, and sharedAt is the newest read time in milliseconds: 12.3456
            // becomes 12346.
            val copyReads = perCopy.values.mapNotNull { it?.readAt }.maxOrNull()
            val sharedAt = copyReads?.let { Math.round(it * 1000) }
            // The copy with the newest place sets the file hash that every copy is compared
            // against.
            val here = perCopy.values.mapNotNull { it?.place }.maxByOrNull { it.at }
            val hereDevice = here?.file

            // sameFile is true when any of the record's files has that hash; with no place, it is
            // false for every copy.
            val candidates = copiesDed.map { (record, _) ->
                val file = hereDevice?.let { wantFile ->
                    record.files.any { next.fileHashes[keyFor(record, it)] == wantFile }
                } ?: false
                CopyPicker.Copy(
                    id = record.key,
                    openedHere = host.getRevision(record, format),
                    sameFile = file,
                    onDevice = host.isArchived(record),
                )
            }
            // CopyPicker chooses the preferred copy from the host revision, the sameFile flag and
            // the archive flag.
            val photo = CopyPicker.pickPreferredCopyId(candidates)

            // The latest dismissal from continue-reading across all copies of the key.
            val dismissedAt = copiesDed.mapNotNull { next.removedFromContinue[it.first.key] }.maxOrNull()

            for ((record, _) in copiesDed) {
                // Solo la copia preferita resta in "continua a leggere".
                val currentShared = next.elsewhereRead[record.key]
                if (photo == record.key && sharedAt != null) {
                    if (dismissedAt != null) {
                        val current = next.removedFromContinue[record.key]
                        // Copies the latest dismissal onto the preferred copy, moving its time
                        // only forward.
                        if ((current ?: Long.MIN_VALUE) < dismissedAt) {
                            val updated = next.removedFromContinue.toMutableMap()
                            updated[record.key] = dismissedAt
                            next = next.copy(removedFromContinue = updated)
                            pushRequested = true
                        }
                    }
                    // elsewhereRead also moves only forward: stored 9000 with sharedAt 12346
                    // becomes 12346.
                    if ((currentShared ?: Long.MIN_VALUE) < sharedAt) {
                        val updated = next.elsewhereRead.toMutableMap()
                        updated[record.key] = sharedAt
                        next = next.copy(elsewhereRead = updated)
                        pushRequested = true
                    }
                } else if (photo != record.key) {
                    if (currentShared != null) {
                        val updated = next.elsewhereRead.toMutableMap()
                        updated.remove(record.key)
                        next = next.copy(elsewhereRead = updated)
                        pushRequested = true
                    }
                }
            }

            // Positions and finished marks are handled only while the progress part is enabled;
            // copies without known progress are skipped.
            if (settings.progress) {
                for ((record, _) in copiesDed) {
                    val theirs = perCopy[record.key] ?: continue
                    val theirsMerged = BookProgress.combine(
                        local = latestProgress(record, format),
                        incoming = theirs,
                        progress = settings,
                    )
                    // Se l'avanzamento locale aggiunge qualcosa, il libro va reinviato.
                    if (theirsMerged != theirs) {
                        next = next.copy(resend = next.resend + record.key)
                    }
                    val theirPlace = theirs.place
                    if (theirPlace != null) {
                        // A share is stored only when the place has a fraction and is newer than
                        // the stored share, which also requests a host sync start.
                        theirPlace.fraction?.let { f ->
                            val at = theirPlace.toMillis()
                            val current = next.shares[record.key]
                            if (at > (current?.at ?: Long.MIN_VALUE)) {
                                val updated = next.shares.toMutableMap()
                                updated[record.key] = ProgressSyncState.Share(fraction = f, at = at)
                                next = next.copy(shares = updated)
                                fetchRequested = true
                            }
                        }
                        // Each local file of the same reader type, other than highlight files, is
                        // decided separately.
                        val files = record.files.filter {
                            !it.isCalibreHighlights && ReaderType.fromMediaType(it.format) == format
                        }
                        for (file in files) {
                            val fileKey = keyFor(record, file)
                            val currentPlace = host.getProgress(record, file)
                            val here = ProgressDecider.Here(
                                page = currentPlace?.page ?: 0,
                                scroll = currentPlace?.scroll ?: 0.0,
                                fraction = currentPlace?.fraction,
                                savedAt = currentPlace?.updatedAt,
                                file = next.fileHashes[fileKey],
                            )
                            // Passed as askMode: true while the book is open here, or for the
                            // sound type when the host reports it locked.
                            val isLockedRemote =
                                isLocked(record.key) || (format == ReaderType.sound && host.isLocked(record))
                            var action = ProgressDecider.decideProgressAction(
                                place = theirPlace,
                                current = here,
                                askMode = isLockedRemote,
                                readOnOwnDeviceAt = next.declined[fileKey],
                            )
                            // Se il formato non accetta la posizione, la si propone soltanto.
                            if (action == ProgressDecider.ProgressSyncAction.take && !host.allowsFormat(record, file)) {
                                action = ProgressDecider.ProgressSyncAction.offer
                            }

                            when (action) {
                                ProgressDecider.ProgressSyncAction.take -> {
                                    val chosen = ReadingProgress(
                                        page = theirPlace.page,
                                        scroll = theirPlace.scroll,
                                        fraction = theirPlace.fraction,
                                        updatedAt = theirPlace.toMillis(),
                                    )
                                    // An arrival is recorded only when a local position existed
                                    // and differs from the one being written.
                                    if (currentPlace != null && currentPlace != chosen) {
                                        val updated = next.arrivals.toMutableMap()
                                        updated[fileKey] = ProgressSyncState.Arrival(
                                            replaced = currentPlace,
                                            place = chosen,
                                            device = theirPlace.device,
                                        )
                                        next = next.copy(arrivals = updated)
                                    }
                                    // Lo stato va salvato prima di scrivere la posizione.
                                    replaceState(next)
                                    host.setProgress(record, file, chosen)
                                    applied += 1
                                    fetchRequested = true
                                }
                                ProgressDecider.ProgressSyncAction.offer -> {
                                    // Offers are not written; they only trigger the counter bump
                                    // at the end so observers can show them.
                                    fetchReconcile = true
                                }
                                ProgressDecider.ProgressSyncAction.none -> Unit
                            }
                        }
                    }

                    // Segno "finito".
                    val bookId = host.findBookId(record.id)
                    // The floor is the later of the recorded finishedChanged time and the
                    // findBookId value.
                    val finishedAt = listOfNotNull(next.finishedChanged[record.id], bookId).maxOrNull()
                    val decision = ProgressDecider.decideFinishedMark(
                        server = theirs.finished,
                        localFinished = bookId != null,
                        floorMillis = finishedAt,
                    )

                    when (decision) {
                        is ProgressDecider.FinishedReaderState.Mark -> {
                            // Si applica solo alla copia preferita.
                            if (record.key == photo) {
                                val updated = next.finishedChanged.toMutableMap()
                                updated[record.id] = decision.at
                                next = next.copy(finishedChanged = updated)
                                replaceState(next)
                                host.setLastModified(record, decision.at)
                                applied += 1
                            }
                        }
                        // Stores the server's finished time converted to milliseconds, then calls
                        // host.deleteBook for this record; unlike Mark, this applies to every
                        // copy.
                        ProgressDecider.FinishedReaderState.Unmark -> {
                            theirs.finished?.let { f ->
                                val updated = next.finishedChanged.toMutableMap()
                                updated[record.id] = Math.round(f.at * 1000)
                                next = next.copy(finishedChanged = updated)
                            }
                            replaceState(next)
                            host.deleteBook(record)
                            applied += 1
                        }
                        ProgressDecider.FinishedReaderState.None -> Unit
                    }
                }
            }
        }

        // Final write-back: replaceState keeps the live flags, fileHashes, pending, declined,
        // known, stamps and pushedAt, so only the remaining fields and any added arrivals come
        // from next.
        replaceState(next)
        // Host notifications run once after all keys: a counter bump for offers, sync start for
        // applied positions or shares, and sync end for continue-reading changes when auto sync is
        // on.
        if (fetchReconcile) bumpChangeCounter()
        if (fetchRequested) host.onSyncStart()
        if (pushRequested && isAutoSync()) host.onSyncEnd()
        return applied
    }

    /** Sostituisce lo stato con [newState]. */
    private fun replaceState(newState: ProgressSyncState) {
        // The fields listed here come from the live state, so their values in newState are
        // dropped. arrivals are merged, with newState winning per key, and shares, elsewhereRead,
        // removedFromContinue, resend and finishedChanged are taken from newState.
        updateState {
            newState.copy(
                takesProgress = it.takesProgress,
                takesContinueReading = it.takesContinueReading,
                fileHashes = it.fileHashes,
                pending = it.pending,
                arrivals = it.arrivals + newState.arrivals,
                declined = it.declined,
                known = it.known,
                stamps = it.stamps,
                pushedAt = it.pushedAt,
            )
        }
    }

    /**
     * Orders map entries by key in natural String order; compareValues puts a null entry or null
     * key first.
     */
    class KeyComparator<T> : Comparator<Map.Entry<String, T>> {
        override fun compare(a: Map.Entry<String, T>?, b: Map.Entry<String, T>?): Int =
            compareValues(a?.key, b?.key)
    }
}
