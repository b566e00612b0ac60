package com.garrelia.core.export

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateFinder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookExporter(private val client: CalibreClient) {

    /**
     * Copies a book to the destination.
     *
     * Without [options] this first checks for duplicates and, finding any, returns [CopyResult.Duplicates]
     * without copying.
     *
     * @param profile Category to add to the book's tags and placement passed on to the copy.
     * @param syncOnCopy Refresh the destination after copying.
     * @param forceCopy Require the book's files even when the destination is not a server.
     * @param progress Receives progress messages.
     */
    suspend fun copyBook(
        record: BookRecord,
        destination: CopyTarget,
        options: DuplicateResolution? = null,
        profile: CopyPlacement? = null,
        syncOnCopy: Boolean = true,
        forceCopy: Boolean = true,
        progress: ((String) -> Unit)? = null,
    ): CopyResult {
        // Any non-null resolution skips the duplicate check. Null means the caller has not yet
        // chosen how to handle matches.
        if (options == null) {
            val duplicates = DuplicateFinder.findMatches(record, filterRecords(destination))
            if (duplicates.isNotEmpty()) return CopyResult.Duplicates(duplicates)
        }
        val fileName = sourceName(destination)
        progress?.invoke(Localizer.localize("Preparing %1\$@…", record.title))
        // Created only after the duplicate check, so that early return leaves no work directory to
        // remove.
        val tempFile = createWorkDir("copy")
        // A server copy always needs the book's files.
        val needBytes = forceCopy || (destination is CopyTarget.Server)
        try {
            val (fetched, unavailable) = downloadBookFiles(record, tempFile, requireFiles = needBytes)
            // Add the profile's category to the book's tags unless it is already there.
            val category = profile?.category?.trim()
            // A blank category is dropped after trimming, and the match ignores case: "Fiction" is
            // not added when "fiction" is already a tag.
            val book = if (!category.isNullOrEmpty() && fetched.record.tags.none { it.equals(category, ignoreCase = true) }) {
                fetched.copy(record = fetched.record.copy(tags = fetched.record.tags + category))
            } else {
                fetched
            }
            // Fail when files are required but none were fetched.
            if (book.files.isEmpty() && needBytes) {
                // The first unavailability message, when there is one, gives a more specific
                // reason than the generic text.
                throw CalibreClientException.ServerError(unavailable.firstOrNull() ?: Localizer.localize("The book has no files."))
            }
            progress?.invoke(Localizer.localize("Copying to %1\$@…", fileName))
            val copied = when (destination) {
                is CopyTarget.Device -> withContext(Dispatchers.IO) {
                    // KeepBoth applies only when no duplicates were found, since a null resolution
                    // with matches has already returned.
                    resolveName(book, tempFile, options ?: DuplicateResolution.KeepBoth,
                        fileName, profile)
                }.also {
                    // Refresh the device after the copy when asked to.
                    if (syncOnCopy) client.refreshAll()
                }
                is CopyTarget.Server -> {
                    val connection = client.fetchRemote(destination.account)
                        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
                    copyIntoBook(book, tempFile, connection, options ?: DuplicateResolution.KeepBoth,
                        fileName, profile).also {
                        if (syncOnCopy) client.scanFolder(destination.account)
                    }
                }
            }
            // List the files that were not copied.
            val notice = if (unavailable.isEmpty()) copied
                else "$copied\n${Localizer.localize("Not copied:")}\n${unavailable.joinToString("\n")}"
            return CopyResult.Copied(notice)
        } finally {
            // Removes the work directory whether the copy returns normally or throws.
            withContext(Dispatchers.IO) { tempFile.deleteRecursively() }
        }
    }

}
