package com.garrelia.core.export

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException

class BookExporter(
    private val errorFormatter: BookStore
) {

    // Resolves the destination shelf, puts the books that already match [target] on it,
    // copies the rest (resolving duplicates by [policy]) and refreshes the library.
    // When `downloadAfterSync` is set, the files of the matched books are fetched afterwards.
    // Progress, problems and the final summary are reported to [shelf].
    suspend fun syncShelf(
        shelf: ShelfProgress,
        books: List<BookRecord>,
        target: CopyTarget,
        category: String?,
        container: MutableContainer,
        policy: DuplicatePolicy,
        showNotifications: Boolean,
        downloadAfterSync: Boolean
    ) {
        // The category is trimmed, and a null category stays null.
        var placement = CopyPlacement(category?.trim())
        try {
            if (container is MutableContainer.EndOfShelf) {
                placement = placement.copy(deviceShelf = container.title)
            } else if (container is MutableContainer.ServerShelf) {
                placement = placement.copy(serverShelf = container.id)
            } else if (container is MutableContainer.NewShelf && target is CopyTarget.Device) {
                placement = placement.copy(deviceShelf = errorFormatter.describe(container.title))
            } else if (container is MutableContainer.NewShelf && target is CopyTarget.Server) {
                val session = errorFormatter.fetchRemote(target.account)?.session
                val id = session?.createShelf(container.title)
                placement = placement.copy(serverShelf = id)
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            shelf.problems = shelf.problems + Localizer.localize("The shelf could not be made: %1\$@", errorFormatter.describeError(e))
        }
        // True for every server target, and for a device target only when notifications are shown.
        val eagerSkip = target !is CopyTarget.Device || showNotifications

        val targetBooks = books.filter { matches(it, target) }
        val outsideBooks = books.filter { !matches(it, target) }
        // Clamped to 1 so an empty list never divides by zero. With 3 matching and 2 other books,
        // the second copy reports (3 + 1) / 5 = 0.8.
        val total = maxOf(books.size, 1).toDouble(); var placed = 0; var copied = 0; var skipped = 0; var downloaded = 0

        // Put books that already match where they belong before moving anything else.
        if (placement.deviceShelf != null || placement.serverShelf != null) {
            targetBooks.forEachIndexed { index, book ->
                shelf.status = Localizer.localize("Putting %1\$@ of %2\$@ on the shelf: %3\$@", index + 1, targetBooks.size, book.title)
                shelf.progress = index / total
                try {
                    when (target) {
                        is CopyTarget.Device -> {
                            // Returns from this lambda call only, like `continue`. The book is
                            // neither counted as placed nor reported as a problem.
                            val deviceShelf = placement.deviceShelf ?: return@forEachIndexed
                            errorFormatter.renameBook(book, deviceShelf)
                        }
                        is CopyTarget.Server -> {
                            val serverShelf = placement.serverShelf ?: return@forEachIndexed
                            val calibreId = book.calibreId
                            val session = errorFormatter.fetchRemote(target.account)?.session
                            // A book without a calibreId, or with no session, is recorded as a
                            // problem for that book alone.
                            if (calibreId == null || session == null) throw CalibreClientException.ClientError(Localizer.localize("Not connected to a server."))
                            session.updateShelf(calibreId, serverShelf, true)
                        }
                    }
                    placed++
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    shelf.problems = shelf.problems + "${book.title}: ${errorFormatter.describeError(e)}"
                }
            }
        }

        outsideBooks.forEachIndexed { index, book ->
            shelf.status = Localizer.localize("Copying %1\$@ of %2\$@: %3\$@", index + 1, outsideBooks.size, book.title)
            shelf.progress = (targetBooks.size + index) / total
            try {
                when (val r = copyBook(book, target, placement = placement, isNew = false, eagerSkip = eagerSkip)) {
                    is CopyResult.Duplicates -> {
                        val resolution: DuplicateResolution? = when (policy) {
                            DuplicatePolicy.skip -> null
                            DuplicatePolicy.keepBoth -> DuplicateResolution.KeepBoth
                            // Only the first found duplicate is handed to the resolution.
                            DuplicatePolicy.addMissingFormats -> DuplicateResolution.AddMissingFormats(r.found[0])
                            DuplicatePolicy.replace -> DuplicateResolution.Replace(r.found[0])
                        }
                        // The second copy's result is not inspected. Any return without throwing
                        // counts as copied.
                        if (resolution == null) { skipped++ } else { copyBook(book, target, resolution, placement = placement, isNew = false, eagerSkip = eagerSkip); copied++ }
                    }
                    else -> copied++
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                shelf.problems = shelf.problems + "${book.title}: ${errorFormatter.describeError(e)}"
            }
        }

        shelf.status = Localizer.localize("Bringing the library up to date…")
        when (target) {
            is CopyTarget.Device -> errorFormatter.refreshAll()
            is CopyTarget.Server -> errorFormatter.scanFolder(target.account)
        }

        // Optionally download after sync.
        if (downloadAfterSync) {
            val matches = selectMatchedRecords(books)
            matches.forEachIndexed { index, book ->
                shelf.status = Localizer.localize("Downloading %1\$@ of %2\$@: %3\$@", index + 1, matches.size, book.title)
                var bookDownloaded = false
                for (file in book.files) {
                    if (file.isCalibreHighlights) continue
                    // One failing file is recorded and the remaining files of the book are still
                    // tried.
                    try { errorFormatter.deleteFile(book, file); bookDownloaded = true } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        shelf.problems = shelf.problems + "${book.title} (${file.formatName}): ${errorFormatter.describeError(e)}"
                    }
                }
                // A book counts once if at least one non-highlights file succeeded.
                if (bookDownloaded) downloaded++
            }
        }

        shelf.progress = 1.0
        // `total` covers only the books that needed copying. Placed books are counted separately.
        shelf.summary = SyncSummary.create(
            total = outsideBooks.size, copied = copied, skipped = skipped,
            placed = placed, downloaded = downloadAfterSync, downloadedCount = downloaded)
        shelf.status = ""
        shelf.finished = true
    }

}
