/*
 * Builds the right-click menu for one book record and implements () -> List<ContextMenuItem>, so
 * each invoke rebuilds the list from the current controller state. The full menu runs from
 * writing, details and pinning through marking finished, list and shelf choices, sending to a
 * device and removal. The short menu holds only a details entry, and only while refreshing.
 * Read-aloud entries and the entries that show the book to other readers are appended in both
 * cases. Each action is a small click object bound to the controller, the dispatcher or one of the
 * two shared dialog states.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState

import com.garrelia.core.home.ReadLists
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.SharingStore
import kotlinx.coroutines.launch

internal class ContextMenuItemsProvider(
    private val fullMenu: Boolean,
    private val controller: LibraryController,
    private val record: BookRecord,
    private val dispatcher: ActionDispatcher,
    private val readListState: MutableState<BookRecord?>,
    private val shelfState: MutableState<BookRecord?>,
) : () -> List<ContextMenuItem> {
    override fun invoke(): List<ContextMenuItem> = buildItems()

    private fun buildItems(): List<ContextMenuItem> {
        val base =
            if (fullMenu) {
                // listOfNotNull drops entries given as null, such as a missing Write… case or a
                // record that is not a non-book.
                listOfNotNull(
                    if (findEpubFile(controller, record) != null) {
                        ContextMenuItem(
                            Localizer.localize("Write…"),
                            WriteOpenClick(dispatcher, record)::onClick,
                        )
                    } else if (paperTypeOf(controller, record) != null) {
                        ContextMenuItem(
                            Localizer.localize("Write…"),
                            WriteAndRefreshClick(controller, record)::onClick,
                        )
                    } else if (canExport(controller, record)) {
                        // A local book with no file yet becomes a manuscript to write in.
                        ContextMenuItem(Localizer.localize("Write…")) {
                            // The manuscript job is launched on the controller's scope, so the
                            // click returns at once; runSuspend receives the launched coroutine's
                            // scope.
                            controller.scope.launch { ManuscriptJob(controller, record, dispatcher).runSuspend(this) }
                        }
                    } else {
                        null
                    },
                    ContextMenuItem(
                        detailsTitle(record),
                        OpenBookFromMenuClick(dispatcher, record)::onClick,
                    ),
                    if (controller.isPinnedRecord(record)) {
                        ContextMenuItem(
                            Localizer.localize("Unpin from Continue Reading"),
                            UnpinFromContinueReadingClick(controller, record)::onClick,
                        )
                    } else {
                        ContextMenuItem(
                            Localizer.localize("Pin to Continue Reading"),
                            PinToContinueReadingClick(controller, record)::onClick,
                        )
                    },
                    ContextMenuItem(
                        Localizer.localize("Mark as Finished"),
                        MarkFinishedClick(controller, record)::onClick,
                    ),
                    if (ReadLists.isNonBook(record)) {
                        ContextMenuItem(
                            Localizer.localize("Add to Read List…"),
                            AddToReadListClick(readListState, record)::onClick,
                        )
                    } else {
                        null
                    },
                    ContextMenuItem(
                        Localizer.localize("Add to Shelf…"),
                        AddToShelfClick(shelfState, record)::onClick,
                    ),
                    sendToDeviceMenuItem(controller, record),
                    ContextMenuItem(
                        Localizer.localize("Remove from Continue Reading"),
                        RemoveFromContinueReadingClick(controller, record)::onClick,
                    ),
                )
            } else {
                // Outside the full menu, base holds the details entry only while the controller
                // reports refreshing; otherwise it is empty and only read-aloud and sharing
                // entries remain.
                if (controller.isRefreshing) {
                    listOf(
                        ContextMenuItem(
                            detailsTitle(record),
                            OpenBookClick(dispatcher, record)::onClick,
                        ),
                    )
                } else {
                    emptyList()
                }
            }

        // The order is fixed: base entries first, then read-aloud, then the sharing entries.
        val readAloud = readAloudContextMenu(controller, record)
        val readers = ShowToReadersMenu.buildShowToReadersItems(controller, listOf(record))
        return base + readAloud + readers
    }
}

/** The label of the menu entry that opens the book's own page. */
private fun detailsTitle(record: BookRecord): String = Localizer.localize("About \u201c%1\$@\u201d", record.title)

/**
 * The menu entries that show books to other readers or keep them hidden: one tickable entry for
 * friends and one for readers nearby, ticked while every one of the books is shown. Offered only
 * while signed in to the readers' service.
 */
internal object ShowToReadersMenu {
    // Takes a list so that one entry sets sharing for all the given books at once.
    fun buildShowToReadersItems(controller: LibraryController, books: List<BookRecord>): List<ContextMenuItem> {
        val session = controller.navigationState
        // Returns no entries when signed out or when books is empty; an empty list would also make
        // all() true and show ticked entries.
        if (!session.isSignedIn || books.isEmpty()) return emptyList()
        return listOf(
            SharingStore.ShareAudience.friends to Localizer.localize("Show to Friends"),
            SharingStore.ShareAudience.nearby to Localizer.localize("Show to Readers Nearby"),
        ).map { (audience, label) ->
            val shown = books.all { session.isVisibleRecord(it, audience) }
            // A click sets every book to the opposite of shown, so a mixed selection becomes all
            // shown, and a fully shown one becomes all hidden.
            CheckableContextMenuItem(label, shown) { session.setSharingRecords(books, audience, !shown) }
        }
    }
}
