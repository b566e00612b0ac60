/*
 * A Compose screen lists the stored items of one cache category with their names, sizes and dates,
 * and lets the user delete single items or, after a confirmation dialog, the whole category.
 * Loading runs in a LaunchedEffect keyed on the category and on a refresh counter. Deletions
 * launch coroutines that receive refreshState, so any change to its count reruns the load. Two
 * helpers follow: one opens a server page in the browser, and one builds a download URL for a book
 * file.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.CacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the stored items of one category with their sizes and dates, and offers deletion where the
 *  category allows it. */
@Composable
fun StorageKindScreen(category: CacheStore.CacheCategory) {
    val controller = LocalAppState.current
    // Null means the load has not finished, which keeps it apart from an empty result, so "Nothing
    // kept." appears only once a load has returned no items.
    var items by remember { mutableStateOf<List<CacheStore.CacheItem>?>(null) }
    // Used only as an effect key: any change to its value, for example from 0 to 1, restarts the
    // load below.
    val refreshState = remember { mutableIntStateOf(0) }
    val refreshCount by refreshState
    var confirmDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val refresh = refreshCount
    // A new category or refresh value cancels any running load and starts a fresh one. The listing
    // runs on Dispatchers.IO so that file access stays off the UI thread.
    LaunchedEffect(category, refresh) { items = withContext(Dispatchers.IO) { LibraryStorageViews.createLibraryStore(controller).itemsOf(category) { c, f -> LibraryStorageViews.describeFile(controller, c, f) } } }

    Column(Modifier.fillMaxSize()) {
        TopBar(title = category.label)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 680.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val list = items
            // While items is still null, neither this message nor any rows are drawn.
            if (list != null && list.isEmpty()) Text(Localizer["Nothing kept."], color = MaterialTheme.colorScheme.onSurfaceVariant)
            for (item in list ?: emptyList()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, maxLines = 2)
                        // Show the file name too when it differs from the display name.
                        if (item.name != item.file.name && category != CacheStore.CacheCategory.localLibrary) Text(item.file.name, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        // modified is read as epoch milliseconds and formatted in the default
                        // locale. No date line is shown when it is null.
                        item.modified?.let { ms -> Text(java.text.DateFormat.getDateTimeInstance().format(java.util.Date(ms)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    }
                    Text(formatSize(item.bytes), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Per-item Delete buttons appear only for categories flagged as caches; the
                    // other categories are view-only.
                    if (category.isCache) TextButton(onClick = {
                        // A voice or model goes through its owner, which lets go of it; the reload
                        // follows once it is gone.
                        scope.launch { runSuspend(controller, item, category, refreshState) }
                    }) { Text("Delete") }
                }
                HorizontalDivider()
            }
            settingsFooter(if (category.isCache) category.description + " " + Localizer["Click Delete beside one to delete it."] else category.description)
            // The bulk Delete button is offered only when at least one item has loaded.
            if (category.isCache && !(list ?: emptyList()).isEmpty()) {
                TextButton(onClick = { confirmDelete = true }) { Text("Delete…") }
            }
        }
    }
    // Confirming calls the runSuspend overload that takes the category instead of one item, and
    // closes the dialog before the coroutine starts.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { runSuspend(controller, category, refreshState) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text(category.label) },
            text = { Text(category.description) },
        )
    }
}

// --- helpers ---

fun openPage(controller: LibraryController, bookKey: String?, path: String) {
    // The client comes from the book's own connection when bookKey is given and resolves to one.
    // Otherwise the active connection is used, and if there is neither, a message is shown and
    // nothing opens.
    val client = (bookKey?.let { controller.connectionForKey(it) }?.catalogClient
        ?: controller.activeConnection?.catalogClient) ?: run {
        controller.showMessage(Localizer["Not connected to a server."]); return
    }
    // The path is resolved against the chosen client, and a browser launch that returns false is
    // reported to the user.
    if (!BrowserLauncher.openUrl(client.resolveUrl(path))) controller.showMessage(Localizer["Could not open page"])
}

fun bookFileUrl(controller: LibraryController, book: BookRecord, file: BookFile): String? {
    // A book without calibreId has no URL.
    val id = book.calibreId ?: return null
    val calibreId: Int? = when {
        // Local and storage books get no URL. Other books keep their id only when their connection
        // is not device-connected; a missing connection also passes, because null != true.
        book.isLocal || book.isStorage -> null
        else -> id.takeIf { controller.connectionForBook(book)?.isDeviceConnected != true }
    }
    return calibreId?.let { file.getPageUrl(it) }
}
