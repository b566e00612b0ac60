package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.NotesImportCheck

/**
 * Dialog for importing notes and highlights into the books of [arrival]. While a book chooser or a
 * note viewer is open, that is shown instead of the main dialog.
 */
@Composable
internal fun NotesImportDialog(arrival: ChooserState) {
  val appTheme = getAppTheme().current
  // All dialog state is keyed on arrival.id, so it starts fresh when a different arrival is shown
  // and survives recomposition otherwise.
  val entries = remember(arrival.id) {
    mutableStateMapOf<String, BookRecord>().apply { arrival.entries.forEach { put(it.entryId, it.book) } }
  }
  val checks = remember(arrival.id) { mutableStateMapOf<String, NotesImportCheck>() }
  val selected = remember(arrival.id) { mutableStateMapOf<String, Boolean>() }
  val resolved = remember(arrival.id) { mutableStateOf<String?>(null) }
  val ambiguous = remember(arrival.id) { mutableStateListOf<ChooserItem>() }
  val typedAlias = remember(arrival.id) { mutableStateOf<String?>(null) }
  val viewerFor = remember(arrival.id) { mutableStateOf<String?>(null) }
  // Remembered so dismiss stays the same lambda while appTheme is unchanged.
  val dismiss = remember(appTheme) { { closeChooser(appTheme) } }

  // Load the notes of every matched book that has not been checked yet.
  LaunchedEffect(arrival.id, entries.toMap()) {
    // The effect is keyed on a copy of entries, so it reruns when a book mapping changes. Entries
    // without a book are skipped, and an entry that already has a check is not loaded again.
    arrival.entries.forEach { entry ->
      val record = entries[entry.entryId] ?: return@forEach
      if (checks[entry.entryId] == null) checks[entry.entryId] = loadBookNotes(appTheme, entry.file, record)
    }
  }

  val chooserEntryId = getMessage(typedAlias)
  // The book chooser takes precedence over the note viewer and the main dialog, and returning
  // keeps only one dialog on screen.
  if (chooserEntryId != null) {
    val book = arrival.entries.firstOrNull { it.entryId == chooserEntryId }
    BookChooserDialog(
      title = book?.file?.book?.title.orEmpty(),
      onDismiss = remember(typedAlias) { { clearQuery(typedAlias) } },
      onPick = remember(entries, chooserEntryId, checks, typedAlias) { { pick -> chooseBook(entries, chooserEntryId, checks, typedAlias, pick) } },
    )
    return
  }
  val notesCompanionTitle = getTitle(viewerFor)
  if (notesCompanionTitle != null) {
    // With no check for this id, the viewer dialog shows no text.
    val viewer = checks[notesCompanionTitle]
    AlertDialog(
      onDismissRequest = remember(viewerFor) { { clearMessage(viewerFor) } },
      confirmButton = { DismissMessageButton(viewerFor) },
      title = { Text(NotesImportDialogSingletons.wordedOtherwiseLabel) },
      text = { viewer?.let { renderNoteList(it, checks, notesCompanionTitle) } },
    )
    return
  }
  AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = { renderConfirmButton(ambiguous, arrival, entries, checks, appTheme, selected, resolved) },
    dismissButton = { renderCancelButton(dismiss, resolved) },
    title = { Text(NotesImportDialogSingletons.notesAndHighlightsLabel) },
    text = { notesImportContent(arrival, entries, typedAlias, checks, selected, viewerFor, resolved, ambiguous, dismiss, appTheme) },
  )
}
