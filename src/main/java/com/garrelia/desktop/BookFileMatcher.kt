/*
 * Backs the book-matching step of a notes import: a searchable dialog for picking a book, plus
 * handlers that change Compose state owned by the import screen. chooseBook stores a manual match
 * for one entry and drops that entry's check. confirmButtonAction then goes through the import
 * entries, saves notes for each entry that has both a book and a check, and writes a summary of
 * the counts.
 */
package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.NotesImportCheck
import kotlinx.coroutines.delay

internal object BookFileMatcher {

    @Composable
    fun BookChooserDialog(query: String, back: () -> Unit, choose: (BookRecord) -> Unit) {
        val app = LocalAppState.current
        val search = remember { mutableStateOf(query) }
        val results = remember { mutableStateOf<List<BookRecord>>(emptyList()) }
        // Debounced search over recent and library books, matching title or any author
        LaunchedEffect(search.value) {
            // Each change to search.value cancels and restarts this effect, so the search runs
            // only after typing pauses for 200 ms.
            delay(200)
            val q = search.value.trim().lowercase()
            // A blank query clears the results. Recent books come first, so distinctBy keeps the
            // recent copy when a key is in both lists. Matches are sorted by title, ignoring case,
            // and capped at 40.
            results.value =
                    if (q.isEmpty()) emptyList()
                    else
                            (app.recentBooks + app.allBooks)
                                    .distinctBy { it.key }
                                    .filter {
                                        it.title.lowercase().contains(q) ||
                                                it.authors.any { a -> a.lowercase().contains(q) }
                                    }
                                    .sortedBy { it.title.lowercase() }
                                    .take(40)
        }
        AlertDialog(
                onDismissRequest = back,
                title = NotesImportDialogSingletons.chooseBookLabel,
                text = { BookChooserContent(search, results, choose) },
                confirmButton = { BookChooserCancelButton(back) },
        )
    }

    fun closeImport(app: AppState) {
        app.setChooserState(null)
    }

    fun confirmButtonAction(
            linkedBooks: SnapshotStateList<BookRecord>,
            importState: ChooserState,
            resolvedBooks: SnapshotStateMap<String, BookRecord>,
            checks: SnapshotStateMap<String, NotesImportCheck>,
            app: AppState,
            selected: SnapshotStateMap<String, Boolean>,
            summary: MutableState<String?>
    ) {
        var addedCount = 0
        var updatedCount = 0
        // The list is cleared first, so it holds only the books touched by this confirm.
        linkedBooks.clear()
        for (e in importState.entries) {
            // An entry with no resolved book or no check is skipped and adds nothing to the
            // counts.
            val book = resolvedBooks[e.entryId] ?: continue
            val check = checks[e.entryId] ?: continue
            // An entry missing from selected counts as not selected.
            val changes = saveNotes(app, check, book, selected[e.entryId] == true)
            addedCount += changes.added.size
            updatedCount += changes.updated.size
            // Several entries matched to one book add it only once, compared by key.
            if (linkedBooks.none { it.key == book.key }) linkedBooks.add(book)
        }
        // With 3 notes added and 1 updated, the two positional placeholders receive 3 and 1.
        summary.value = Localizer.localize("%1\$@ added, %2\$@ brought up to date.", addedCount, updatedCount)
    }

    fun stopChoosing(choosingFor: MutableState<String?>) {
        choosingFor.value = null
    }

    fun chooseBook(
            resolvedBooks: SnapshotStateMap<String, BookRecord>,
            entryId: String,
            checks: SnapshotStateMap<String, *>,
            choosingFor: MutableState<String?>,
            book: BookRecord
    ) {
        resolvedBooks[entryId] = book
        // Without a check, confirmButtonAction skips this entry until a new check is stored for
        // it.
        checks.remove(entryId)
        choosingFor.value = null
    }

    fun dismissMessage(message: MutableState<String?>) {
        message.value = null
    }

    @Composable fun DismissMessageButton(message: MutableState<String?>) {
        TextButton(onClick = { message.value = null }) { Text(Localizer.localize("Done")) }
    }
}
