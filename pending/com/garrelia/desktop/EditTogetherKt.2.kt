package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.SharedDoc
import androidx.compose.material3.Text as AppText

// Lists the shared documents that are still open for editing; clicking one opens it.
@Composable
fun SharedForEditing() {
    // The cast throws ClassCastException if the current theme local is not a LibraryController, so
    // this needs one provided above it.
    val library = LocalAppTheme.current as LibraryController
    val controller = library.linkController
    // The app state local likewise has to be a NavigationState, or the cast throws.
    val navigator = LocalAppState.current as NavigationState

    // Refresh and sync the shared docs from the reader host when the section is first shown.
    LaunchedEffect(Unit) {
        controller.readerHost.refreshDocs()
        // Runs only after refreshDocs has returned, since both calls run in order in one
        // coroutine.
        controller.readerHost.syncAll()
    }
    // Read for its effect only; the value is not used.
    controller.pageCount
    // Only shared docs that have not ended.
    val openDocs = controller.readerHost.docs.filter { !it.hasEndedAt() }
    // Nothing is shown when there are no open shared docs.
    if (openDocs.isEmpty()) return
    AppText(
        Localizer.localize("Shared for Editing"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
    openDocs.forEach { doc: SharedDoc ->
        ListItem(
            headlineContent = { SharedDocTitle(doc) },
            supportingContent = { SharedDocSubtitle(doc) },
            modifier = Modifier.clickable {
                dispatchOpenDoc(navigator, doc)
            },
        )
        // Every item gets a divider, the last one included.
        HorizontalDivider()
    }
}
