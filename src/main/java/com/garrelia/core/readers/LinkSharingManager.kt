/*
 * Keeps locally annotated book pages in step with shared documents on a server, and with other
 * members drawing at the same moment. Each shared document is a SharedLink in linksById: its known
 * map holds the last synced body per mark key, and its outbox queues local mark changes. Page
 * edits reach the outbox through onPageChanged, and a debounced job then calls pushChanges.
 * runSyncLoop or syncAll pulls changes and writes them into pages through applyRemoteMarks, with
 * suppressSync set so those writes are not queued again. Presence from pushHolding and getChanges
 * drives updateSyncers, which opens one LiveStrokePeer per other member; their in-progress strokes
 * go into strokesByPage, and withLiveStrokes overlays them for display.
 */
package com.garrelia.core.readers

import com.garrelia.core.markup.Edit
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.markup.MarkupPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID
import kotlin.coroutines.coroutineContext

/**
 * The providers are called on every use, so the client and the signed-in account are read fresh
 * each time, and a null account makes most server calls return early. links seeds linksById, keyed
 * by doc id. onLinksChanged receives every link after each state change. receiveFile and serveFile
 * prefer a factory passed to setControllerFactory over controllerFactory, but updateSyncers uses
 * controllerFactory alone, so live peers stay off when it is null.
 */
class LinkSharingManager(
    private val readersClientProvider: () -> ReadersClient,
    private val accountIdProvider: () -> Int?,
    private val fileStore: ReaderStorage,
    private val scope: CoroutineScope,
    links: List<SharedLink>,
    private val onLinksChanged: (List<SharedLink>) -> Unit,
    private var onChanged: () -> Unit,
    private val controllerFactory: ((ReadersRemote.Listener) -> ReadersRemote)?,
) {

    /**
     * Documents listed by the server; createPdfShare, shareNotebook and addDoc put new ones first.
     */
    var docs: List<SharedDoc> = emptyList()
        private set

    /**
     * Each update replaces the whole map with a changed copy of one link and never mutates a
     * SharedLink, so a map already handed out stays a consistent snapshot.
     */
    var linksById: Map<Int, SharedLink> = links.associateBy { it.doc }
        private set

    /**
     * Presence per doc, filled from getChanges and updateHere; runSyncLoop's cleanup and
     * removeLink drop a doc's entry.
     */
    var heresById: Map<Int, List<SharedHere>> = emptyMap()
        private set

    /**
     * Set when listing or sharing answers 404 and cleared by a successful listing.
     */
    private var serverOutdated: Boolean = false

    /**
     * Message of the last pushChanges API failure that had no specific handling.
     */
    private var lastError: String? = null

    /**
     * Page size that runSyncLoop passes to getChanges; syncAll leaves that parameter at its
     * default.
     */
    private var batchSize: Int = 25

    /**
     * Debounce for onPageChanged: each new edit cancels the waiting job. With edits 100 ms apart,
     * only one push runs, 300 ms after the last edit.
     */
    var delayMillis: Long = 300L
        private set

    // Set while remote changes are written into local pages, so those writes are not sent back.
    private var suppressSync: Boolean = false

    /**
     * Notebook page orders received while fileStore reports the book available; flushPending
     * applies them later.
     */
    private val pendingFiles = mutableMapOf<Int, List<String>>()
    /**
     * Remote marks whose page key is not yet in the link's pages. They are kept only while a page
     * order is pending for that doc, and are replayed after it is applied.
     */
    private val pendingMarks = mutableMapOf<Int, List<SharedMark>>()
    /**
     * Holds the mark keys of batches that pushChanges is sending; applyRemoteMarks skips those
     * keys.
     */
    private val uploadingFiles = mutableSetOf<String>()
    /**
     * At most one debounced push job per doc.
     */
    private val jobs = mutableMapOf<Int, Job>()

    /**
     * Live strokes by doc id, then page index, then stroke id.
     */
    private var strokesByPage: Map<Int, Map<Int, Map<String, JsonObject>>> = emptyMap()

    /**
     * Live connections by doc id, then peer account id.
     */
    private val syncersByLink: MutableMap<Int, MutableMap<Int, LiveStrokePeer>> = mutableMapOf()

    /**
     * Shared by all docs, so the 50 ms send throttle is global rather than per document.
     */
    private var lastSendMillis: Long = 0L

    var onStrokesChanged: () -> Unit = {}

    /**
     * The "live" tag keeps stroke signalling apart from the "file" channel used for direct
     * transfers.
     */
    private var syncerFactory: (Int, Int) -> ReadersService =
        { docId, peerId -> ReadersSignalChannel(readersClientProvider, docId, peerId, "live") }

    /**
     * The item the local user holds per doc, stored as page index and item id; pageNumbers keeps
     * the last reported page index per doc.
     */
    private val pendingHoldings: MutableMap<Int, Pair<Int, String>> = mutableMapOf()
    private val pageNumbers: MutableMap<Int, Int> = mutableMapOf()

    private var customControllerFactory: ((ReadersRemote.Listener) -> ReadersRemote)? = null

    private var fileSignalFactory: (Int, Int) -> ReadersService =
        { docId, peerId -> ReadersSignalChannel(readersClientProvider, docId, peerId, "file") }

    /**
     * Every change to links is reported to both callbacks, links first.
     */
    private fun notifyLinksChanged() {
        onLinksChanged(linksById.values.toList())
        onChanged()
    }

    /**
     * A notebook page is keyed by the stable page id at that position, any other kind by its
     * decimal index. For a pdf, index 2 gives "2"; a notebook with pages [a, b] gives null for
     * index 2.
     */
    private fun pageKey(index: Int, link: SharedLink): String? =
        if (link.kind == "notebook") link.pages.getOrNull(index) else index.toString()

    /**
     * The inverse of pageKey: null when a notebook id is absent or a non-notebook key is not a
     * number.
     */
    private fun pageIndex(key: String, link: SharedLink): Int? =
        if (link.kind == "notebook") link.pages.indexOf(key).takeIf { it >= 0 } else key.toIntOrNull()

    /**
     * Null for a null key or an unknown doc.
     */
    fun pageIndexFor(docId: Int, key: String?): Int? =
        key?.let { pageKey -> linksById[docId]?.let { pageIndex(pageKey, it) } }

    /**
     * Format is compared without case, and ended links never match. If several links match, the
     * first in map order wins.
     */
    fun findLink(bookId: String, format: String): SharedLink? =
        linksById.values.firstOrNull { it.bookId == bookId && it.format.equals(format, ignoreCase = true) && !it.ended }

    /**
     * Does nothing while signed out. Takes the server's role and ended flag into each listed link.
     * A link whose doc is missing from the list keeps its state, and ended never goes back to
     * false.
     */
    suspend fun refreshDocs() {
        if (accountIdProvider() == null) return
        try {
            docs = listSharedDocs(readersClientProvider())
            serverOutdated = false
            linksById = linksById.mapValues { (docId, link) ->
                val doc = docs.firstOrNull { it.id == docId }
                if (doc == null) {
                    link
                } else {
                    link.copy(role = doc.role ?: link.role, ended = link.ended || doc.hasEndedAt)
                }
            }
            notifyLinksChanged()
        } catch (e: ApiException) {
            if (e.status == 404) {
                serverOutdated = true
                onChanged()
            }
        } catch (e: Exception) {
            // other failures keep the current list
        }
    }

    /**
     * Returns null on success, otherwise a message for the user. After the server call, it diffs
     * every saved local page against an empty known map, so all existing annotations are queued
     * under decimal page keys and pushed once.
     */
    suspend fun createPdfShare(
        bookId: String,
        format: String,
        title: String,
        fileName: String,
        pageCount: Int,
        files: List<Pair<Int, String>>,
        cover: Pair<Int, String>?,
    ): String? {
        if (accountIdProvider() == null) return "Sign in to your Calibre Reader account first."
        return try {
            // The full name selects the top-level function, not this member of the same name.
            val doc = com.garrelia.core.readers.createPdfShare(readersClientProvider(), title, fileName, files, cover).first
            var link = SharedLink(doc = doc.id, bookId = bookId, format = format, seq = 0, role = "owner")
            for (page in 0 until pageCount) {
                val markup = fileStore.loadMarkup(bookId, format, page)
                if (markup != null) {
                    link = applyLocalMarks(MarkSyncHelper.diffMarks(markup, page.toString(), emptyMap()), link)
                }
            }
            linksById = linksById + (doc.id to link)
            docs = listOf(doc) + docs.filter { it.id != doc.id }
            notifyLinksChanged()
            // Runs inline, so the call returns only after the first push attempt; push failures
            // are stored on the link, not returned here.
            pushChanges(doc.id)
            null
        } catch (e: ApiException) {
            if (e.status == 404) {
                serverOutdated = true
                "Editing together needs the server updated."
            } else {
                e.message
            }
        } catch (e: Exception) {
            e.message ?: "It could not be shared."
        }
    }

    /**
     * Works like createPdfShare, but pages are keyed by ids: one lowercase random UUID per local
     * page, at least one even when pageCount is 0, so local page i maps to pageIds[i].
     */
    suspend fun shareNotebook(
        bookId: String,
        format: String,
        title: String,
        fileName: String,
        pageSize: Pair<Double, Double>,
        pageCount: Int,
        files: List<Pair<Int, String>>,
        cover: Pair<Int, String>?,
    ): String? {
        if (accountIdProvider() == null) return "Sign in to your Calibre Reader account first."
        return try {
            val pageIds = List(maxOf(pageCount, 1)) { UUID.randomUUID().toString().lowercase() }
            val doc = createNotebookShare(readersClientProvider(), title, fileName, pageSize, pageIds, files, cover).first
            var link = SharedLink(
                doc = doc.id,
                bookId = bookId,
                format = format,
                kind = "notebook",
                role = "owner",
                pages = pageIds,
                pagesSeq = doc.pagesSeq,
            )
            pageIds.forEachIndexed { page, pageId ->
                val markup = fileStore.loadMarkup(bookId, format, page) ?: return@forEachIndexed
                link = applyLocalMarks(MarkSyncHelper.diffMarks(markup, pageId, emptyMap()), link)
            }
            linksById = linksById + (doc.id to link)
            docs = listOf(doc) + docs.filter { it.id != doc.id }
            notifyLinksChanged()
            pushChanges(doc.id)
            null
        } catch (e: ApiException) {
            if (e.status == 404) {
                serverOutdated = true
                "Editing together needs the server updated."
            } else {
                e.message
            }
        } catch (e: Exception) {
            e.message ?: "It could not be shared."
        }
    }

    /**
     * Replaces any existing link for the same doc with a fresh one. When the server gives no role,
     * the role is "view", so onPageChanged sends nothing for it until a later role arrives.
     */
    fun addDoc(doc: SharedDoc, bookId: String, format: String) {
        linksById = linksById + (doc.id to SharedLink(
            doc = doc.id,
            bookId = bookId,
            format = format,
            kind = doc.kind,
            role = doc.role ?: "view",
            pages = doc.pages ?: emptyList(),
            pagesSeq = doc.pagesSeq,
        ))
        if (docs.none { it.id == doc.id }) docs = listOf(doc) + docs
        notifyLinksChanged()
    }

    /**
     * Changes local state only: the server, docs and live peers are left as they are, and a
     * waiting debounced push is cancelled.
     */
    fun removeLink(docId: Int) {
        linksById = linksById - docId
        heresById = heresById - docId
        jobs.remove(docId)?.cancel()
        notifyLinksChanged()
    }

    /**
     * Removes the signed-in account from the doc on the server. Returns null when signed out or on
     * success, which also clears the local link and doc entry; on failure it returns the error
     * message, or an empty string when there is none.
     */
    suspend fun unshareLink(docId: Int): String? {
        val account = accountIdProvider() ?: return null
        val result = runCatching { deletePerson(readersClientProvider(), docId, account) }
        val error = result.exceptionOrNull()
        return if (error == null) {
            removeLink(docId)
            docs = docs.filter { it.id != docId }
            onChanged()
            null
        } else {
            error.message ?: ""
        }
    }

    /**
     * Deletes the share itself, with the same result rules as unshareLink but no sign-in check.
     */
    suspend fun revokeLink(docId: Int): String? {
        val result = runCatching { deleteShare(readersClientProvider(), docId) }
        val error = result.exceptionOrNull()
        return if (error == null) {
            removeLink(docId)
            docs = docs.filter { it.id != docId }
            onChanged()
            null
        } else {
            error.message ?: ""
        }
    }

    /**
     * Returns early while remote changes are being written, for an unknown book, a "view" role or
     * a notebook index with no page id. Otherwise it diffs the page against the known bodies for
     * that page, queues any differences and restarts the debounce.
     */
    fun onPageChanged(bookId: String, page: MarkupPage) {
        if (suppressSync) return
        val link = findLink(bookId, page.format) ?: return
        if (link.role == "view") return
        val pageKey = pageKey(page.pageIndex, link) ?: return
        // state keys are "<page key>\u001f<item id>"
        val prefix = pageKey + "\u001f"
        val known = link.known.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }
        val marks = MarkSyncHelper.diffMarks(page, pageKey, known)
        if (marks.isEmpty()) return
        linksById = linksById + (link.doc to applyLocalMarks(marks, link))
        notifyLinksChanged()
        // Cancelling the previous job keeps one push per burst of edits.
        jobs.remove(link.doc)?.cancel()
        jobs[link.doc] = scope.launch {
            delay(delayMillis)
            pushChanges(link.doc)
        }
    }

    /**
     * Deletes drop the key from known; other marks store canonical JSON of their body, which must
     * be non-null. Any queued mark with the same key is replaced, so the outbox holds one entry
     * per key, with the newest last.
     */
    private fun applyLocalMarks(marks: List<SharedMark>, link: SharedLink): SharedLink {
        var state = link.known
        var pending = link.outbox
        for (mark in marks) {
            state = if (mark.deleted) {
                state - mark.key
            } else {
                state + (mark.key to MarkSyncHelper.toCanonicalJson(mark.body!!))
            }
            pending = pending.filter { it.key != mark.key } + mark
        }
        return link.copy(known = state, outbox = pending)
    }

    /**
     * Sends outbox batches of at most 500 until the outbox is empty, the link ends or is removed,
     * or a call fails; 1200 queued marks go as 500, 500, 200. Only outbox entries equal in key,
     * body and deleted flag to what was sent are removed, so a mark edited again during the
     * request stays queued.
     */
    suspend fun pushChanges(docId: Int) {
        if (accountIdProvider() == null) return
        while (true) {
            val link = linksById[docId] ?: return
            if (link.outbox.isEmpty() || link.ended) return
            val batch = link.outbox.take(500)
            val keys = batch.map { it.key }.toSet()
            // Marks local keys as in flight so remote changes pulled meanwhile do not overwrite
            // them.
            uploadingFiles.addAll(keys)
            try {
                // images the server does not have yet go up before the marks that use them
                for (file in imageFiles(batch) - link.uploaded) {
                    // A file missing locally is skipped; the marks are still saved.
                    val bytes = fileStore.readBytes(file) ?: continue
                    uploadFile(readersClientProvider(), bytes, file, docId)
                    // Each file is recorded as uploaded at once, so a later failure in the batch
                    // does not upload it again.
                    linksById[docId]?.let { current ->
                        linksById = linksById + (docId to current.copy(uploaded = current.uploaded + file))
                    }
                }
                saveMarks(readersClientProvider(), docId, batch)
                val current = linksById[docId] ?: return
                linksById = linksById + (docId to current.copy(outbox = current.outbox.filter { mark ->
                    batch.none { it.key == mark.key && it.body == mark.body && it.deleted == mark.deleted }
                }))
                notifyLinksChanged()
            } catch (e: ApiException) {
                val current = linksById[docId] ?: return
                // 410, or 404 with "no_doc", ends the link and keeps its outbox. 403 "view_only"
                // drops queued changes and downgrades the role. Anything else is recorded. Every
                // case stops, with no retry until the next call.
                if (e.status == 410 || (e.status == 404 && e.code == "no_doc")) {
                    linksById = linksById + (docId to current.copy(ended = true))
                } else if (e.status == 403 && e.code == "view_only") {
                    linksById = linksById + (docId to current.copy(outbox = emptyList(), role = "view"))
                } else {
                    lastError = e.message
                }
                notifyLinksChanged()
                return
            } catch (e: Exception) {
                // Any other exception leaves the outbox for a later call.
                return
            } finally {
                uploadingFiles.removeAll(keys)
            }
        }
    }

    /**
     * File names from the "file" field of non-deleted image marks.
     */
    private fun imageFiles(marks: List<SharedMark>): Set<String> =
        marks.filter { it.kind == "image" && !it.deleted }
            .mapNotNull { (it.body?.get("file") as? JsonPrimitive)?.content }
            .toSet()

    /**
     * Pushes first, then refreshes presence every 10 s and pulls changes from link.seq until the
     * link is removed or ended, the user signs out, or the server answers 404 or 410. Other API
     * failures back off; exceptions other than ApiException leave the loop. The finally block
     * always clears presence and live peers.
     */
    suspend fun runSyncLoop(docId: Int, currentPage: () -> Int?) {
        pushChanges(docId)
        // Launched in scope rather than as a child, so only the explicit cancel in finally stops
        // it.
        val hereJob = scope.launch {
            while (isActive) {
                pushHolding(docId, currentPage())
                delay(10000L)
            }
        }
        try {
            var failures = 0
            while (coroutineContext.isActive) {
                val link = linksById[docId] ?: return
                if (link.ended || accountIdProvider() == null) return
                try {
                    val changes = getChanges(readersClientProvider(), docId, link.seq, notebookVersion(link), batchSize)
                    // A successful pull resets the backoff.
                    failures = 0
                    applyChanges(changes, docId)
                    if (linksById[docId]?.outbox?.isNotEmpty() == true) {
                        pushChanges(docId)
                    }
                } catch (e: ApiException) {
                    if (e.status == 404 || e.status == 410) {
                        linksById[docId]?.let { linksById = linksById + (docId to it.copy(ended = true)) }
                        notifyLinksChanged()
                        return
                    }
                    failures++
                    delay(minOf(30, 2 * failures) * 1000L)
                }
            }
        } finally {
            hereJob.cancel()
            heresById = heresById - docId
            stopSyncers(docId)
            onChanged()
        }
    }

    /**
     * One pass over the docs in ascending id order: push, then pull once. A failed pull is ignored
     * for that doc.
     */
    suspend fun syncAll() {
        if (accountIdProvider() == null) return
        for (docId in linksById.keys.sorted()) {
            val link = linksById[docId] ?: continue
            if (link.ended) continue
            pushChanges(docId)
            val changes = runCatching {
                getChanges(readersClientProvider(), docId, link.seq, notebookVersion(link))
            }.getOrNull()
            if (changes != null) {
                applyChanges(changes, docId)
            }
        }
    }

    /**
     * Only notebooks send their page-order version.
     */
    private fun notebookVersion(link: SharedLink): Int? =
        link.pagesSeq.takeIf { link.kind == "notebook" }

    /**
     * Role and ended come first. Page order follows, so page keys resolve against the new pages
     * before marks are applied. seq and pagesSeq only advance through max, so an older response
     * never moves them back. Presence and live peers are updated last.
     */
    suspend fun applyChanges(changes: SharedChanges, docId: Int) {
        var link = linksById[docId] ?: return
        changes.role?.let { link = link.copy(role = it) }
        if (changes.ended == true) {
            link = link.copy(ended = true)
        }
        linksById = linksById + (docId to link)
        changes.pages
            ?.takeIf { link.kind == "notebook" && it != link.pages }
            ?.let { applyPageIds(it, docId) }
        applyRemoteMarks(changes.marks, docId)
        // Re-read because applyRemoteMarks stored a newer link.
        link = linksById[docId] ?: return
        linksById = linksById + (docId to link.copy(
            seq = maxOf(link.seq, changes.seq),
            pagesSeq = maxOf(link.pagesSeq, changes.pagesSeq),
        ))
        heresById = heresById + (docId to changes.here)
        notifyLinksChanged()
        updateSyncers(docId)
    }

    /**
     * For each page: load it, or start an empty one, apply the marks, save, and set known from the
     * stored result. Marks queued locally or in flight are skipped. Files that the saved pages
     * reference but are not on disk are downloaded in the background.
     */
    private fun applyRemoteMarks(marks: List<SharedMark>, docId: Int) {
        var link = linksById[docId] ?: return
        // marks with local changes still pending or in flight win over the server's copy
        val skip = link.outbox.map { it.key }.toSet() + uploadingFiles
        val byPage = marks.filter { it.key !in skip }.groupBy { it.page }
        val files = LinkedHashSet<String>()
        suppressSync = true
        try {
            for ((pageKey, pageMarks) in byPage) {
                val index = pageIndex(pageKey, link)
                // A page key not in the current pages is dropped, unless a page order is pending;
                // then the marks are kept for flushPending.
                if (index == null) {
                    if (pendingFiles.containsKey(docId)) {
                        pendingMarks[docId] = (pendingMarks[docId] ?: emptyList()) + pageMarks
                    }
                    continue
                }
                val page = fileStore.loadMarkup(link.bookId, link.format, index)
                    ?: MarkupPage.empty(link.format, index, fileStore.getProgress(link.bookId, link.format, index))
                val updated = MarkSyncHelper.applyMarks(pageMarks, page)
                fileStore.saveMarkup(link.bookId, updated)
                (updated.rawImages + updated.rawShapes + updated.rawStrokes + updated.rawBoxes).mapNotNullTo(files) { (it["file"] as? JsonPrimitive)?.content }
                // Known takes the body as stored after applyMarks, which can differ from the
                // received one, and falls back to the received body. A mark with neither leaves
                // known untouched.
                val items = MarkSyncHelper.collectMarks(updated)
                var state = link.known
                for (mark in pageMarks) {
                    state = if (mark.deleted) {
                        state - mark.key
                    } else {
                        val encoded = items[mark.id]?.second?.let { MarkSyncHelper.toCanonicalJson(it) }
                            ?: MarkSyncHelper.toCanonicalJson(mark.body ?: continue)
                        state + (mark.key to encoded)
                    }
                }
                link = link.copy(known = state)
            }
        } finally {
            suppressSync = false
        }
        // Written once after the loop, so a failure inside it leaves linksById unchanged.
        linksById = linksById + (docId to link)
        // Only names accepted by ImageCache.isSafeFileName are checked on disk or downloaded.
        val missing = files.filter { ImageCache.isSafeFileName(it) && fileStore.readBytes(it) == null }
        if (missing.isNotEmpty()) {
            scope.launch { downloadFiles(missing, docId) }
        }
    }

    /**
     * Files that fail to download are skipped; reset runs once if at least one file was written.
     */
    private suspend fun downloadFiles(files: List<String>, docId: Int) {
        var stored = false
        for (file in files) {
            val bytes = runCatching { downloadFile(readersClientProvider(), file, docId) }.getOrNull()
            if (bytes != null && fileStore.writeBytes(file, bytes)) {
                stored = true
            }
        }
        if (stored) {
            fileStore.reset()
        }
    }

    /**
     * A null item clears what the user holds. The page is always recorded, and presence is sent at
     * once in the background.
     */
    fun setPosition(item: String?, bookId: String, format: String, itemPage: Int, page: Int) {
        val link = findLink(bookId, format) ?: return
        if (item == null) {
            pendingHoldings.remove(link.doc)
        } else {
            pendingHoldings[link.doc] = itemPage to item
        }
        pageNumbers[link.doc] = page
        scope.launch { pushHolding(link.doc) }
    }

    /**
     * Null when nothing is held or the index has no page key.
     */
    private fun holdingFor(docId: Int, link: SharedLink): SharedHere.Holding? =
        pendingHoldings[docId]?.let { (index, item) ->
            pageKey(index, link)?.let { SharedHere.Holding(it, item) }
        }

    /**
     * A page from the sync loop updates the remembered page. On success the returned presence
     * replaces the stored one and live peers follow it; failures are dropped until the next 10 s
     * tick or setPosition.
     */
    private suspend fun pushHolding(docId: Int, page: Int? = null) {
        val link = linksById[docId] ?: return
        if (link.ended || accountIdProvider() == null) return
        if (page != null) {
            pageNumbers[docId] = page
        }
        val pageKey = pageNumbers[docId]?.let { pageKey(it, link) }
        val heres = runCatching {
            updateHere(readersClientProvider(), docId, pageKey, holdingFor(docId, link))
        }.getOrNull()
        if (heres != null) {
            heresById = heresById + (docId to heres)
            updateSyncers(docId)
            onChanged()
        }
    }

    /**
     * Maps held item id to holder name for other members only. When two hold the same item, the
     * later entry wins.
     */
    fun getHoldings(bookId: String, format: String): Map<String, String> {
        val link = findLink(bookId, format) ?: return emptyMap()
        val me = accountIdProvider()
        return (heresById[link.doc] ?: emptyList())
            .filter { me == null || it.user != me }
            .mapNotNull { here -> here.holding?.let { it.id to here.name } }
            .toMap()
    }

    /**
     * Only the server changes here; local links and presence wait for the next pull.
     */
    suspend fun removeMember(docId: Int, userId: Int): String? {
        val result = runCatching { deletePerson(readersClientProvider(), docId, userId) }
        val error = result.exceptionOrNull()
        return if (error == null) {
            onChanged()
            null
        } else {
            error.message ?: ""
        }
    }

    /**
     * Null when no controller factory is set. Opens a receiving transfer on the "file" channel
     * into dir. Each state change calls onChanged, and a Done state also passes the saved file to
     * onReceived.
     */
    fun receiveFile(docId: Int, peerId: Int, dir: File, onReceived: (File) -> Unit = {}): DirectTransfer? {
        val factory = customControllerFactory ?: controllerFactory ?: return null
        dir.mkdirs()
        val transfer = DirectTransfer(fileSignalFactory(docId, peerId), factory, scope, null, dir)
        transfer.onChanged = {
            if (transfer.state == DirectTransfer.ConnectionState.Done) {
                transfer.savedFile?.let { onReceived(it) }
            }
            onChanged()
        }
        transfer.startConnecting()
        return transfer
    }

    fun setControllerFactory(factory: ((ReadersRemote.Listener) -> ReadersRemote)?) {
        customControllerFactory = factory
    }

    /**
     * Only for pdf links. Polls "file" signals every interval until cancelled, then stops every
     * transfer it started; a failed poll is retried after the next delay.
     */
    suspend fun serveFile(docId: Int, file: File, fileName: String, intervalMillis: Long = 4000L) {
        val factory = customControllerFactory ?: controllerFactory ?: return
        val link = linksById[docId] ?: return
        if (link.kind != "pdf") return
        var after = 0
        val transfers = mutableMapOf<Int, DirectTransfer>()
        try {
            while (coroutineContext.isActive) {
                val signals = runCatching { SharedSignalsApi.listSignals(readersClientProvider(), docId, after, "file") }.getOrNull()
                if (signals != null) {
                    for (signal in signals) {
                        // Raising after means each signal is handled once.
                        after = maxOf(after, signal.id)
                        val existing = transfers[signal.from]
                        // a reader that is ready gets a new transfer unless one is still running
                        if (signal.kind == "ready" && (existing == null ||
                                existing.state == DirectTransfer.ConnectionState.Done ||
                                existing.state is DirectTransfer.ConnectionState.Failed)
                        ) {
                            val transfer = DirectTransfer(
                                fileSignalFactory(docId, signal.from),
                                factory,
                                scope,
                                file to fileName,
                                null,
                            )
                            transfers[signal.from] = transfer
                            transfer.startConnecting()
                        }
                    }
                }
                delay(intervalMillis)
            }
        } finally {
            transfers.values.forEach { it.stop() }
        }
    }

    /**
     * While the book is available, the new order is parked. Otherwise each diff op re-reads the
     * page list and applies to a copy: an insert only when fileStore.isCached for that index, a
     * delete only when isStored. A removed link ends the loop with no notification.
     */
    private suspend fun applyPageIds(pageIds: List<String>, docId: Int) {
        val link = linksById[docId] ?: return
        if (fileStore.isAvailable(link.bookId)) {
            // the book is open; the new page order waits for flushPending
            pendingFiles[docId] = pageIds
            return
        }
        // Suppresses onPageChanged and applyEdit while pages are being rearranged.
        suppressSync = true
        try {
            for (op in ListDiffer.diff(link.pages, pageIds)) {
                val current = linksById[docId]?.pages ?: return
                when (op) {
                    is ListDiffer.Edit.Insert -> if (fileStore.isCached(link.bookId, op.at)) {
                        val updated = current.toMutableList()
                        updated.add(op.at, op.id)
                        linksById = linksById + (docId to linksById.getValue(docId).copy(pages = updated))
                    }
                    is ListDiffer.Edit.Delete -> if (fileStore.isStored(link.bookId, op.at)) {
                        val updated = current.toMutableList()
                        updated.removeAt(op.at)
                        linksById = linksById + (docId to linksById.getValue(docId).copy(pages = updated))
                    }
                }
            }
        } finally {
            suppressSync = false
        }
        notifyLinksChanged()
    }

    /**
     * Iterates a snapshot because entries are removed during the loop. Docs whose book is still
     * available stay pending, and parked marks are replayed only after the new order is in place.
     */
    suspend fun flushPending() {
        for ((docId, pageIds) in pendingFiles.toMap()) {
            val link = linksById[docId] ?: continue
            if (fileStore.isAvailable(link.bookId)) continue
            pendingFiles.remove(docId)
            applyPageIds(pageIds, docId)
            pendingMarks.remove(docId)?.let { applyRemoteMarks(it, docId) }
            notifyLinksChanged()
        }
    }

    /**
     * Only for notebooks the user may edit, and not while remote changes are applied. An insert at
     * 1 into [a, b, c] gives [a, new, b, c] and tells the server it follows a; inserting at 0
     * sends a null predecessor. A delete also drops that page's known entries and queued marks, so
     * nothing is sent for it.
     */
    fun applyEdit(bookId: String, format: String, edit: Edit) {
        val link = findLink(bookId, format)
            ?.takeIf { it.kind == "notebook" && it.role != "view" }
            ?: return
        if (suppressSync) return
        when (edit) {
            is Edit.Inserted -> {
                val pageId = UUID.randomUUID().toString().lowercase()
                val after = link.pages.getOrNull(edit.at - 1)
                val pageIds = link.pages.toMutableList()
                // Clamped so an index past the end appends.
                pageIds.add(minOf(edit.at, pageIds.size), pageId)
                linksById = linksById + (link.doc to link.copy(pages = pageIds))
                notifyLinksChanged()
                sendPageEdit(link.doc) { client -> insertPage(client, pageId, after, link.doc) }
            }
            is Edit.Deleted -> {
                val pageId = link.pages.getOrNull(edit.index) ?: return
                val prefix = pageId + "\u001f"
                linksById = linksById + (link.doc to link.copy(
                    known = link.known.filterKeys { !it.startsWith(prefix) },
                    outbox = link.outbox.filter { it.page != pageId },
                    pages = link.pages - pageId,
                ))
                notifyLinksChanged()
                sendPageEdit(link.doc) { client -> deletePage(client, pageId, link.doc) }
            }
        }
    }

    /**
     * Runs in the background and drops failures, leaving the local change in place. A non-empty
     * server page list that differs from the local one is reconciled through applyPageIds, and
     * pagesSeq only advances.
     */
    private fun sendPageEdit(docId: Int, request: suspend (ReadersClient) -> SharedPages) {
        scope.launch {
            val pages = runCatching { request(readersClientProvider()) }.getOrNull() ?: return@launch
            if (linksById[docId] == null) return@launch
            if (pages.pages.isNotEmpty() && pages.pages != linksById[docId]?.pages) {
                applyPageIds(pages.pages, docId)
            }
            linksById[docId]?.let {
                linksById = linksById + (docId to it.copy(pagesSeq = maxOf(it.pagesSeq, pages.pagesSeq)))
            }
            notifyLinksChanged()
        }
    }

    /**
     * Needs controllerFactory and a signed-in account. A removed or ended link stops all its
     * peers. Otherwise the peer set becomes the present members other than the local user:
     * departed ones are stopped and new ones started.
     */
    private fun updateSyncers(docId: Int) {
        val factory = controllerFactory ?: return
        val me = accountIdProvider() ?: return
        val link = linksById[docId]
        if (link == null || link.ended) {
            stopSyncers(docId)
            return
        }
        val peers = (heresById[docId] ?: emptyList()).map { it.user }.toSet() - me
        val syncers = syncersByLink.getOrPut(docId) { mutableMapOf() }
        for (peer in syncers.keys.toList()) {
            if (peer !in peers) {
                syncers.remove(peer)?.stop()
                // Strokes are not keyed by sender, so one departure clears every live stroke of
                // that doc.
                strokesByPage = strokesByPage + (docId to emptyMap<Int, Map<String, JsonObject>>())
                onStrokesChanged()
            }
        }
        for (peer in peers) {
            if (!syncers.containsKey(peer)) {
                // the side with the lower account id starts the connection
                syncers[peer] = LiveStrokePeer(peer, me < peer, syncerFactory(docId, peer), factory, scope).apply {
                    onMessage { handleRemoteStroke(it, docId) }
                    onStateChanged { onChanged() }
                    start()
                }
            }
        }
    }

    private fun stopSyncers(docId: Int) {
        syncersByLink.remove(docId)?.values?.forEach { it.stop() }
        if (strokesByPage.containsKey(docId)) {
            strokesByPage = strokesByPage - docId
            onStrokesChanged()
        }
    }

    /**
     * Null for an unknown book, a "view" role or no ready peers.
     */
    private fun findActiveSyncers(bookId: String, format: String): Pair<SharedLink, List<LiveStrokePeer>>? {
        val link = findLink(bookId, format) ?: return null
        if (link.role == "view") return null
        val ready = syncersByLink[link.doc]?.values?.filter { it.isReady() } ?: emptyList()
        return if (ready.isEmpty()) null else link to ready
    }

    /**
     * Drops any call within 50 ms of the last send across all docs; a send at 0 ms lets one at 60
     * ms through but not one at 40 ms. The message carries type "s", the page key and the stripped
     * stroke.
     */
    fun sendStroke(stroke: JsonObject, bookId: String, format: String, page: Int) {
        val (link, syncers) = findActiveSyncers(bookId, format) ?: return
        val now = System.currentTimeMillis()
        // at most one live stroke update every 50 ms
        if (now - lastSendMillis < 50L) return
        lastSendMillis = now
        val pageKey = pageKey(page, link) ?: return
        val message = buildJsonObject {
            put("t", "s")
            put("page", pageKey)
            put("stroke", stripStroke(stroke))
        }
        for (syncer in syncers) {
            syncer.send(message)
        }
    }

    /**
     * Not throttled, so an erase is never dropped here. It may carry the finished stroke, which
     * receivers save as a mark.
     */
    fun sendErase(strokeId: String, stroke: JsonObject?, bookId: String, format: String, page: Int) {
        val (link, syncers) = findActiveSyncers(bookId, format) ?: return
        val pageKey = pageKey(page, link) ?: return
        val message = buildJsonObject {
            put("t", "e")
            put("page", pageKey)
            put("id", strokeId)
            if (stroke != null) {
                put("stroke", stripStroke(stroke))
            }
        }
        for (syncer in syncers) {
            syncer.send(message)
        }
    }

    /**
     * The "audio" and "revealed" fields are not sent to peers.
     */
    private fun stripStroke(stroke: JsonObject): JsonObject =
        JsonObject(stroke - "audio" - "revealed")

    /**
     * Events whose page does not resolve for this doc are ignored. "s" adds or replaces a live
     * stroke by id; "e" removes it and saves an attached finished stroke.
     */
    private fun handleRemoteStroke(event: JsonObject, docId: Int) {
        val pageKey = (event["page"] as? JsonPrimitive)?.content ?: return
        val page = pageIndexFor(docId, pageKey) ?: return
        val stroke = event["stroke"] as? JsonObject
        when ((event["t"] as? JsonPrimitive)?.content) {
            "s" -> {
                val liveStroke = stroke ?: return
                val id = (liveStroke["id"] as? JsonPrimitive)?.content ?: return
                val pages = strokesByPage[docId] ?: emptyMap()
                val strokes = pages[page] ?: emptyMap()
                strokesByPage = strokesByPage + (docId to (pages + (page to (strokes + (id to liveStroke)))))
                onStrokesChanged()
            }
            "e" -> {
                val id = (event["id"] as? JsonPrimitive)?.content ?: return
                val pages = strokesByPage[docId] ?: emptyMap()
                val strokes = pages[page] ?: emptyMap()
                strokesByPage = strokesByPage + (docId to (pages + (page to (strokes - id))))
                onStrokesChanged()
                if (stroke != null) {
                    // a finished stroke arrives with the erase of its live copy
                    val itemId = (stroke["id"] as? JsonPrimitive)?.content ?: id
                    // Saved like any remote mark, so a key with local changes queued keeps the
                    // local version.
                    applyRemoteMarks(listOf(SharedMark(pageKey, itemId, "stroke", stroke)), docId)
                    notifyLinksChanged()
                }
            }
        }
    }

    /**
     * Overlays live strokes for display without saving them, starting from an empty page when none
     * exists. The "live:" prefix keeps their ids apart from stored items; without a link or live
     * strokes, the page comes back as given.
     */
    fun withLiveStrokes(page: MarkupPage?, bookId: String, format: String, index: Int): MarkupPage? {
        val link = findLink(bookId, format) ?: return page
        val strokes = strokesByPage[link.doc]?.get(index) ?: emptyMap()
        if (strokes.isEmpty()) return page
        var result = page ?: MarkupPage.empty(link.format, index, fileStore.getProgress(bookId, link.format, index))
        for ((id, stroke) in strokes) {
            result = result.addingStroke(JsonObject(stroke + ("id" to JsonPrimitive("live:$id"))), 0L)
        }
        return result
    }
}
