package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState

import com.garrelia.core.home.ReadLists
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

/**
 * Acts as a () -> List<ContextMenuItem>, and every call rebuilds the list, so labels and choices
 * follow the controller's current state.
 */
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
                // listOfNotNull drops the null entries, so conditional items simply vanish instead
                // of leaving gaps.
                listOfNotNull(
                    if (controller.findEpubFile(record) != null) {
                        ContextMenuItem(
                            Localizer.localize("Write…"),
                            WriteOpenClick(dispatcher, record)::onClick,
                        )
                    } else if (controller.paperTypeOf(record) != null) {
                        ContextMenuItem(
                            Localizer.localize("Write…"),
                            WriteAndRefreshClick(controller, record)::onClick,
                        )
                    } else {
                        null
                    },
                    ContextMenuItem(
                        detailsTitle(record),
                        OpenBookFromMenuClick(dispatcher, record)::onClick,
                    ),
                    if (controller.isPinnedToContinueReading(record)) {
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
                    if (ReadLists.canAddBookToList(record)) {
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
                // The short menu only offers details while the controller is refreshing. Otherwise
                // it contributes nothing.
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

        // Read-aloud and show-to-readers items come after the base items in both menu modes.
        val readAloud = readAloudContextMenu(controller, record)
        val readers = ShowToReadersMenu.buildShowToReadersItems(controller, listOf(record))
        return base + readAloud + readers
    }
}
