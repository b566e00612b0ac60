package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.Locale

@Composable
fun ChooseBookDialog(title: String, withFile: Boolean, dismiss: () -> Unit, chosen: (BookRecord) -> Unit) {
    val appState = getAppTheme().current
    val query = remember { mutableStateOf("") }
    // Only books that have at least one real file when a file is required
    val books = remember(appState.retryCount) { appState.allBooks.filter { !withFile || it.files.any { f -> !f.isCalibreHighlights } } }
    // Locale.ROOT keeps matching independent of the default locale.
    val lowercasedTrimmed = query.value.trim().lowercase(Locale.ROOT)
    // Filters on title plus space-joined authors, sorts by lowercased title and keeps at most 300
    // rows; recomputed only when the book list or query changes.
    val filtered = remember(books, lowercasedTrimmed) {
        (if (lowercasedTrimmed.isEmpty()) books else books.filter { b -> ((b.title + " " + b.authors.joinToString(" ")).lowercase(Locale.ROOT).contains(lowercasedTrimmed)) })
            .sortedWith(compareBy { b -> b.title.lowercase(Locale.ROOT) }).take(300)
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { ChooseBookButton(dismiss) },
        title = { ChooseBookText(title) },
        text = { chooseBookDialogContent(filtered, chosen, query) }
    )
}

@Composable
fun ChooseFormatsDialog(book: BookRecord, dismiss: () -> Unit, chosen: (List<BookFile>, Boolean) -> Unit) {
    val appState = getAppTheme().current
    val formats = remember(book) { book.files.filter { f -> !f.isCalibreHighlights } }
    // Starts with every non-highlights file selected and resets when the book changes.
    val selected = remember(book) { mutableStateOf(formats) }
    val translate = remember(book) { mutableStateOf(true) }
    val attachedCount = appState.columnState.size
    // Keyed on the column state size so the count refreshes when attachments are added or removed.
    val matching = remember(book, attachedCount) { appState.attachedFilesFor(book).size }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { chooseFormatsDialogContent(chosen, selected, translate, matching) },
        dismissButton = { cancelButtonContent(dismiss) },
        title = ChatAttachmentsComposables.instance.sendWithFileLabel,
        text = { ChatAttachmentsContent(formats, selected, matching, translate) }
    )
}
