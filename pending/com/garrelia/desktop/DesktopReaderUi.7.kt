package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ParallelSettings
import androidx.compose.material3.Text as ThemedText

/**
 * Used when no provider supplies a state higher in the tree.
 */
val LocalParallelState: ProvidableCompositionLocal<CommandEntry> =
    compositionLocalOf { defaultParallelState() }

/** "Pair" dropdown toggling scroll linking, side-by-side, swap, and per-book closing. */
@Composable
private fun PairMenuContent(
    settings: ParallelSettings,
    readerSession: ReaderSession,
    activeKey: String?,
    libraryController: LibraryController,
    state: MutableState<Boolean>,
) {
    PairMenuItem(
        text = if (settings.isSyncEnabled()) Localizer.localize("Unlink Scrolling") else Localizer.localize("Link Scrolling"),
        menuExpanded = state,
        onClick = remember(settings) { { toggleScrolling(settings) } },
    )
    PairMenuItem(
        text = if (settings.isSwapped()) Localizer.localize("Side by Side") else Localizer.localize("Above and Below"),
        menuExpanded = state,
        onClick = remember(settings) { { toggleSideBySide(settings) } },
    )
    PairMenuItem(
        text = Localizer.localize("Swap"),
        menuExpanded = state,
        onClick = remember(readerSession) { { closeAllBooks(readerSession) } },
    )
    if (activeKey != null) {
        // With an active book, only the first book whose key differs from it can be closed. With a
        // single book, or when every key matches, no close entry appears.
        val otherBook = readerSession.books.firstOrNull { it.book.key != activeKey }
        if (otherBook != null) {
            PairMenuItem(
                text = Localizer.localize("Close the Other Book"),
                menuExpanded = state,
                onClick = remember(readerSession, otherBook) { { closeOtherBook(readerSession, otherBook) } },
            )
        }
    } else {
        // Without an active key, there is one close entry per book, built from a copy of the list
        // rather than the live collection.
        readerSession.books.toList().forEach { bookSession ->
            PairMenuItem(
                text = Localizer.localize("Close \u201c%1\$@\u201d", bookSession.book.title),
                menuExpanded = state,
                onClick = remember(readerSession, bookSession) { { closeBook(readerSession, bookSession) } },
            )
        }
    }
    PairMenuItem(
        text = Localizer.localize("Close Both"),
        menuExpanded = state,
        onClick = remember(libraryController) { { closeBothBooks(libraryController) } },
    )
}

/** Pair-menu entry: keeps the dropdown dismissal in the menu item click handler. */
@Composable
private fun PairMenuItem(
    text: String,
    menuExpanded: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { ThemedText(text) },
        onClick = remember(onClick) { { menuExpanded.setFlag(false); onClick() } },
    )
}

private fun toggleScrolling(settings: ParallelSettings) {
    settings.setSyncEnabled(!settings.isSyncEnabled())
}

private fun toggleSideBySide(settings: ParallelSettings) {
    settings.setSwapped(!settings.isSwapped())
}

private fun closeAllBooks(readerSession: ReaderSession) {
    readerSession.reverseBooks()
}

private fun closeOtherBook(
    readerSession: ReaderSession,
    bookSession: BookSession,
) {
    readerSession.closeBook(bookSession.book.key)
}

private fun closeBook(
    readerSession: ReaderSession,
    bookSession: BookSession,
) {
    readerSession.closeBook(bookSession.book.key)
}

private fun closeBothBooks(controller: LibraryController) {
    controller.closeSession()
}

private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

/**
 * Button that opens another book beside the current one; when a previous book is known,
 * it shows a menu offering to reopen that book or to choose another.
 */
@Composable
private fun BesideButton(
    currentKey: BookRecord?,
    parallelState: CommandEntry,
    iconTint: Long,
) {
    val besideMenuExpanded = remember { mutableStateOf(false) }

    fun openBesideOrSelect(key: BookRecord?) {
        // A null key skips the menu and opens the picker directly. A non-null key opens the menu
        // so that book can be reopened.
        if (key != null) besideMenuExpanded.setFlag(true) else parallelState.controller.openBookPicker(true)
    }

    Box {
        IconButton(onClick = remember(currentKey, parallelState) { { openBesideOrSelect(currentKey) } }) {
            Icon(
                imageVector = Icons.Outlined.ViewColumn,
                contentDescription = Localizer.localize("Read Another Book Beside\u2026"),
                tint = Color(iconTint.toULong()),
            )
        }
        DropdownMenu(
            expanded = besideMenuExpanded.value,
            onDismissRequest = remember(besideMenuExpanded) { { besideMenuExpanded.setFlag(false) } },
        ) {
            if (currentKey != null) {
                DropdownMenuItem(
                    text = { ThemedText(Localizer.localize("Open \u201c%1\$@\u201d Beside Again", currentKey.title)) },
                    onClick =
                        remember(parallelState) {
                            {
                                besideMenuExpanded.setFlag(false)
                                // Reopening takes no key; currentKey only supplies this entry's
                                // title.
                                parallelState.controller.reopenBesideBook()
                            }
                        },
                )
            }
            DropdownMenuItem(
                text = { ThemedText(Localizer.localize("Read Another Book Beside\u2026")) },
                onClick =
                    remember(parallelState) {
                        {
                            besideMenuExpanded.setFlag(false)
                            parallelState.controller.openBookPicker(true)
                        }
                    },
            )
        }
    }
}
