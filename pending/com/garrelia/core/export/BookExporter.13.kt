package com.garrelia.core.export

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookExporter(
    private val awaiter: Awaiter,
) {
    /**
     * Move the formats of the other books in [group] to [record].
     *
     * For a local [record] the other local duplicates are merged into it on the IO dispatcher.
     * Otherwise the record's server library is used: either each missing format is downloaded and
     * re-uploaded onto the target book through the library's handler, or the server merges the
     * books. The deleted duplicates are then removed from the sync state and the folder is rescanned.
     */
    suspend fun moveFormats(group: DuplicateGroup, record: BookRecord) {
        // Local: merge every other local duplicate into this book.
        if (record.isLocal) {
            // Only local duplicates other than the target are merged; remote ones in the group are
            // left alone.
            withContext(Dispatchers.IO) { mergeLocalDuplicates(record, group.books.filter { it.id != record.id && it.isLocal }) }
            awaiter.refreshAll()
            awaiter.touchRecord(record)
            return
        }
        val libId = record.libraryID
        val library = libId?.let { awaiter.fetchRemote(it) }
        val target = record.calibreId
        // All three are required; the check throws before anything is downloaded, uploaded or
        // merged.
        if (libId == null || library == null || target == null) {
            throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server.", emptyArray()))
        }
        val others = group.books.filter { it.id != record.id }
        val http = library.session
        val handler = library.handler
        if (handler != null) {
            // No server-side merge here, so move each missing format into the target: download its
            // bytes and re-upload onto the target book, then delete the duplicates and rescan the folder.
            val have = record.files.map { it.formatName }.toMutableSet()
            for (group in others) {
                for (file in group.files) {
                    // The target's own formats are never overwritten, and only the first duplicate
                    // carrying a given format is copied; later copies of that format are skipped.
                    if (file.formatName in have) continue
                    val bytes = http.fetchBytes(file.url)
                    // For example, title "Dune" with format "EPUB" uploads as "Dune.epub".
                    val name = "${record.title}.${file.formatName.lowercase()}"
                    handler.addBookFile(name, bytes, target, library.username)
                    have.add(file.formatName)
                }
            }
            handler.deleteBooks(others.mapNotNull { it.calibreId }, library.username)
            // The duplicates are gone — drop them from the local sync state.
            runCatching { library.syncer.removeBooks(others.map { it.id }.toSet()) }
            awaiter.scanFolder(libId)
            return
        }
        http.mergeBooks(destID = target, fromIDs = others.mapNotNull { it.calibreId })
        // Confirm each duplicate is really gone: a duplicate that can no longer be found (or resolves
        // to another book) counts as deleted by the server.
        val gone = mutableListOf<BookRecord>()
        val stillPresent = mutableListOf<BookRecord>()
        for (dup in others) {
            val remaining = runCatching { http.findBookEntry(dup) }.getOrNull()
            // A failed lookup counts as deleted too, so an unreachable server never produces the
            // permission error below.
            if (remaining == null || remaining.id != dup.id) gone += dup else stillPresent += dup
        }
        // Forget the deleted duplicates locally so they stop showing.
        runCatching { library.syncer.removeBooks(gone.map { it.id }.toSet()) }
        awaiter.scanFolder(libId)
        // The suffix is empty for one kept duplicate and "s" for two or more.
        if (stillPresent.isNotEmpty()) {
            // Report the duplicates the server kept.
            throw CalibreClientException.ServerError(Localizer.localize("The formats were moved to “%1\$@”, but the server did not delete the duplicate%2\$@. Your account may lack the permission to delete books.", arrayOf<Any>(record.title, if (stillPresent.size == 1) "" else "s")))
        }
    }
}
