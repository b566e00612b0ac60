package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteSortOrder
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * A book's notes and highlights as a list, in the order the notes preferences keep
 * ([com.garrelia.core.notes.NotePreferences.sortOrder]): searched, shared (copied as text), sent
 * to the book's calibre server, deleted, or gone to. [chapterOrder] is the book's chapters in
 * reading order; [add] starts a new note.
 */
@Composable
internal fun BookNotesList(
    record: BookRecord,
    notes: List<ReadingNote>,
    chapterOrder: List<String>,
    add: () -> Unit,
    goTo: (ReadingNote) -> Unit,
    dismiss: () -> Unit,
) {
    val app = LocalAppState.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var query by remember { mutableStateOf("") }
    var sortOpen by remember { mutableStateOf(false) }
    var actionsOpen by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<List<ReadingNote>?>(null) }
    val order = app.notePreferences.sortOrder
    val shown = remember(notes, query, order, chapterOrder) {
        order.sortNotes(notes.filter { it.matchesQuery(query) }, chapterOrder)
    }
    fun share(chosen: List<ReadingNote>) {
        clipboard.setText(AnnotatedString(NotesExporter.notesText(chosen, true)))
        app.setStatusMessage(Localizer.localize("Copied."))
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss, content = NotesListSingletons.doneAction) },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { NotesListSingletons.notesAndHighlightsTitle() }
                IconButton(onClick = add, content = NotesListSingletons.addNoteIcon)
                Box {
                    IconButton(onClick = { actionsOpen = true }, content = NotesListSingletons.notesActionsIcon)
                    DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                        DropdownMenuItem(text = { Text(order.label) }, onClick = { sortOpen = true; actionsOpen = false })
                        DropdownMenuItem(text = { Row(content = NotesListSingletons.shareAction) }, enabled = shown.isNotEmpty(), onClick = {
                            share(shown)
                            actionsOpen = false
                        })
                        if (app.canSyncNotes(record)) {
                            DropdownMenuItem(text = { Row(content = NotesListSingletons.uploadAction) }, enabled = shown.isNotEmpty(), onClick = {
                                actionsOpen = false
                                scope.launch {
                                    runCatching { app.pushNotes(record, shown) }
                                        .onSuccess { app.setStatusMessage(Localizer.localize("%1\$@ notes were sent.", it)) }
                                        .onFailure { app.showError(it.message ?: it.toString()) }
                                }
                            })
                        }
                        DropdownMenuItem(text = { Row(content = NotesListSingletons.deleteAction) }, enabled = shown.isNotEmpty(), onClick = {
                            deleting = shown
                            actionsOpen = false
                        })
                    }
                    DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                        for (choice in NoteSortOrder.entries) {
                            DropdownMenuItem(text = { Text(choice.label) }, onClick = {
                                app.updateNotePreferences { it.withSortOrder(choice) }
                                sortOpen = false
                            })
                        }
                    }
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = NotesListSingletons.searchNotesLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(Modifier.heightIn(max = 420.dp).fillMaxWidth()) {
                    items(shown, key = { it.id }) { note ->
                        NoteRow(note, open = { goTo(note) }, share = { share(listOf(note)) }, delete = { deleting = listOf(note) })
                        HorizontalDivider()
                    }
                }
            }
        },
    )
    deleting?.let { doomed ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            text = NotesListSingletons.deleteWarningText,
            confirmButton = {
                TextButton(onClick = {
                    doomed.forEach { app.deleteNote(it) }
                    deleting = null
                }, content = NotesListSingletons.deleteActionConfirm)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = NotesListSingletons.cancelAction) },
        )
    }
}

/** One note of the list: its colour, the words it marks and what was written about them. */
@Composable
private fun NoteRow(note: ReadingNote, open: () -> Unit, share: () -> Unit, delete: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(12.dp).background(Color(note.color.rgb.argb), CircleShape))
        Column(Modifier.weight(1f)) {
            note.quote?.takeIf { it.isNotBlank() }?.let {
                Text("“${it.trim()}”", fontStyle = FontStyle.Italic, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            note.text.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        }
        Box {
            TextButton(onClick = { menuOpen = true }) { Text("…") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Row(content = NotesListSingletons.shareAction) }, onClick = { share(); menuOpen = false })
                DropdownMenuItem(text = { Row(content = NotesListSingletons.deleteAction) }, onClick = { delete(); menuOpen = false })
            }
        }
    }
}
