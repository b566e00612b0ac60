package com.garrelia.core.export

import com.garrelia.core.client.ServerConfig
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.text.Collator

class BookExporter(
    private val store: BookStore,
) {
    companion object

    /** The display name of a target; "calibre-web" for an account that has no stored name. */
    fun sourceName(target: CopyTarget): String = when (target) {
        is CopyTarget.Device -> Localizer.localize("Local Library")
        is CopyTarget.Server ->
            store.listFields().firstOrNull { it.first == target.account }?.second ?: "calibre-web"
    }

    /** The books a target shelf would gather. */
    private fun filterRecords(target: CopyTarget): List<BookRecord> =
        store.listBooks().filter { record ->
            when (target) {
                is CopyTarget.Device -> record.isLocal
                is CopyTarget.Server -> !record.isLocal && record.libraryID == target.account
            }
        }

    /**
     * Uses the same rule as filterRecords; the two must change together or the counts will
     * disagree with the shelves.
     */
    fun matches(record: BookRecord, target: CopyTarget): Boolean = when (target) {
        is CopyTarget.Device -> record.isLocal
        is CopyTarget.Server -> !record.isLocal && record.libraryID == target.account
    }

    /**
     * Whether the account may add books to the library, for a shelf that does not have the book yet.
     * `null` when the check could not be made.
     */
    private suspend fun canUpload(server: ServerConfig): Boolean? {
        val handler = server.handler
        // An account with a handler answers through it. Otherwise a failure of the session call
        // becomes null instead of an exception.
        if (handler != null) return handler.bookExists(server.username)
        return runCatching { server.session.hasUploadForm() }.getOrNull()
    }

    /**
     * The shelves a book could go on: the local library and every account with a shelf.
     *
     * A destination where the book already is is omitted.
     */
    suspend fun shelfStatesFor(record: BookRecord): List<CopyDestination> {
        val destinations = mutableListOf<CopyDestination>()
        // A local book is already on the device, so the device is offered only for server books.
        if (!record.isLocal) {
            destinations.add(CopyDestination(CopyTarget.Device(), Localizer.localize("Local Library")))
        }
        for ((account, name) in store.listFields()) {
            // A server book is already in its own library.
            if (!record.isLocal && record.libraryID == account) continue
            // Accounts with no remote config are left out entirely instead of being shown
            // disabled.
            val server = store.fetchRemote(account) ?: continue
            val destination = if (store.exists(account)) {
                when (canUpload(server)) {
                    true -> CopyDestination(CopyTarget.Server(account), name)
                    false -> CopyDestination(
                        CopyTarget.Server(account), name, Localizer.localize("No upload permission"), false,
                    )
                    null -> CopyDestination(
                        CopyTarget.Server(account), name,
                        Localizer.localize("The upload permission could not be checked"), false,
                    )
                }
            } else {
                // A stored account that no longer exists is shown disabled, with its looked-up
                // name as the note.
                CopyDestination(CopyTarget.Server(account), name, store.lookupName(account), false)
            }
            destinations.add(destination)
        }
        return destinations
    }

    /** The shelves a set of books could go on, each noting how many of the books it already holds. */
    suspend fun shelfStatesForBooks(books: List<BookRecord>): List<CopyDestination> {
        val device = CopyTarget.Device()
        // The device entry always comes first and is never checked for permission.
        val destinations = mutableListOf(
            CopyDestination(
                device, sourceName(device),
                BookMessages.inLibraryStatus(books.count { matches(it, device) }, books.size),
            ),
        )
        for ((account, name) in store.listFields()) {
            val server = store.fetchRemote(account) ?: continue
            val target = CopyTarget.Server(account)
            val count = books.count { matches(it, target) }
            var destination = CopyDestination(
                target, name, BookMessages.inLibraryStatus(count, books.size),
            )
            if (!store.exists(account)) {
                destination = destination.copy(note = store.lookupName(account), enabled = false)
            } else if (count < books.size) {
                val found = canUpload(server)
                if (found != true) {
                    // Both false and null deselect the shelf. Only the branch below decides
                    // whether it stays enabled.
                    destination = destination.copy(selected = false)
                    // Without a handler, books already in the account can still go on its shelves,
                    // so the entry stays enabled but unselected.
                    destination = if (count > 0 && server.handler == null) {
                        destination.copy(
                            note = Localizer.localize(
                                "No upload permission: only the %1\$@ in it can go on its shelves",
                                count,
                            ),
                        )
                    } else {
                        destination.copy(
                            note = when (found) {
                                false -> Localizer.localize("No upload permission")
                                else -> Localizer.localize("The upload permission could not be checked")
                            },
                            enabled = false,
                        )
                    }
                }
            }
            destinations.add(destination)
        }
        return destinations
    }

    /** The shelves of a target with their names. */
    suspend fun loadShelfEntries(target: CopyTarget): List<Pair<SendTarget, String>> = when (target) {
        is CopyTarget.Device -> store.localShelves().map { SendTarget.DeviceTarget(it.first) to it.second }
        is CopyTarget.Server -> store.fetchRemote(target.account)
            ?.takeIf { it.handler == null }
            ?.let { server -> runCatching { server.session.fetchShelves() }.getOrNull() }
            .orEmpty()
            .map { shelf -> SendTarget.ServerTarget(shelf.id) to shelf.name }
    }

    /**
     * Whether a target may receive books: the device always, an account only when it is
     * known and has no handler.
     */
    fun isWritable(target: CopyTarget): Boolean = when (target) {
        is CopyTarget.Server -> store.fetchRemote(target.account)?.let { it.handler == null } ?: false
        is CopyTarget.Device -> true
    }

    /** The formats a target shelf would gather, locale aware and case insensitive. */
    fun listFormats(target: CopyTarget): List<String> {
        // SECONDARY strength tells letters and accents apart but ignores case, so "epub" and
        // "EPUB" sort next to each other. The set drops only exact duplicates, so both spellings
        // stay in the list.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        return filterRecords(target).flatMap { it.tags }.toSet().sortedWith(collator)
    }
}
