/*
 * Shows and changes a Calibre-Web book's per-account state on its server. OnTheServerSection keeps
 * the fetched BookDetails, an error pair and a loading flag in states keyed on the record, and
 * fetches the details once per record. Each edit goes through change, which refuses new work while
 * loading is set. The job objects receive those same three states, and ServerCheckRow draws one
 * labelled checkbox for each mark or shelf.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.BookDetails
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * "On the Server", on a Calibre-Web book's page: whether it is marked read or archived on its
 * server, the account's server shelves it is on, and a new shelf with it. Each change goes to the
 * server, whose answer is shown.
 */
@Composable
fun OnTheServerSection(record: BookRecord) {
    val controller = LocalAppState.current
    val session = controller.connectionFor(record)
    val bookId = record.calibreId
    // A calibre content server keeps no per-reader marks or shelves; Calibre-Web does.
    if (session == null || bookId == null || session.account.kind == LibraryAccount.Kind.calibreServer) return
    val scope = rememberCoroutineScope()
    // Keyed on the record's id and library, so opening another book resets details, error and
    // loading to their starting values; naming is not keyed.
    val details = remember(record.id, record.libraryID) { mutableStateOf<BookDetails?>(null) }
    val error = remember(record.id, record.libraryID) { mutableStateOf<Pair<String, String>?>(null) }
    val loading = remember(record.id, record.libraryID) { mutableStateOf(true) }
    var naming by remember { mutableStateOf(false) }
    // Loading is cleared whether the fetch succeeds or fails; a failure leaves details null and is
    // shown as the section's error.
    LaunchedEffect(record.id, record.libraryID) {
        runCatching { session.catalogClient.fetchBookDetails(bookId) }
            .onSuccess { details.value = it }
            .onFailure { error.value = Localizer.localize("On the Server") to errorMessage(it) }
        loading.value = false
    }
    /** Sends one change through [job], unless another is still on its way. */
    fun change(job: suspend () -> Unit) {
        // loading also acts as the lock, so a change asked for while it is set is dropped; it is
        // not cleared here, and each job object is handed the loading state.
        if (loading.value) return
        loading.value = true
        error.value = null
        scope.launch { job() }
    }
    settingsHeader(Localizer.localize("On the Server"))
    val current = details.value
    // The spinner shows only before the first details arrive; during later changes the rows are
    // disabled instead.
    if (current == null && loading.value) CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), strokeWidth = 2.dp)
    if (current != null) {
        // A mark the server reports as null gets no row.
        current.isRead?.let { read ->
            ServerCheckRow(Localizer.localize("Read"), read, !loading.value) { on ->
                change { RenameBookJob({ ToggleDetailsFetch(controller, on, record).runSuspend() }, Localizer.localize("Read"), details, error, loading).runSuspend() }
            }
        }
        current.isArchived?.let { archived ->
            ServerCheckRow(Localizer.localize("Archived"), archived, !loading.value) { on ->
                change { RenameBookJob({ ScopedDetailsFetch(controller, on, record).runSuspend() }, Localizer.localize("Archived"), details, error, loading).runSuspend() }
            }
        }
        // The checkbox's new value is not passed on here; ShelfDetailsFetch receives only the
        // shelf and the record.
        for (shelf in current.shelves) {
            ServerCheckRow(shelf.name, shelf.holdsBook, !loading.value) {
                change { BookDetailsLoadJob({ ShelfDetailsFetch(controller, shelf, record).runSuspend() }, details, error, loading).runSuspend() }
            }
        }
        TextButton(enabled = !loading.value, onClick = { naming = true }) { Text(Localizer.localize("New Shelf with It…")) }
    }
    error.value?.let { (title, detail) ->
        Text("$title: $detail", color = MaterialTheme.colorScheme.error)
    }
    if (naming) {
        NameDialog(title = Localizer.localize("New Shelf"), confirm = Localizer.localize("Make")) { name ->
            naming = false
            // The dialog closes on any answer; a null or blank name makes no shelf.
            if (!name.isNullOrBlank()) change { CreateShelfJob(controller, name, record, details, error, loading).runSuspend() }
        }
    }
}

/**
 * A disabled checkbox ignores taps, so onChange runs only while no change is pending.
 */
@Composable
private fun ServerCheckRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, enabled = enabled, onCheckedChange = onChange)
        Text(label)
    }
}
