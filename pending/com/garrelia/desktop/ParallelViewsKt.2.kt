package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

/**
 * Reads with no provider above them fall back to defaultParallelState().
 */
val LocalParallelState: ProvidableCompositionLocal<CommandEntry> = compositionLocalOf { defaultParallelState() }

@Composable
private fun BookRow(
    scope: CoroutineScope,
    readBeside: ReadBesideState,
    selected: BookRecord,
    onDone: () -> Unit,
    pending: MutableState<Pair<BookRecord, BookRecord>?>,
    book: BookRecord,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable { launchBookAction(scope, readBeside, selected, book, onDone, pending) }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextLabel(book.title, style = MaterialTheme.typography.bodyLarge)
        // Books with no authors get no second line rather than an empty one.
        if (book.authors.isNotEmpty()) {
            TextLabel(
                book.authors.joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Opens the chosen book beside the selected one on the given scope.
private fun launchBookAction(
    scope: CoroutineScope,
    readBeside: ReadBesideState,
    selected: BookRecord,
    book: BookRecord,
    onDone: () -> Unit,
    pending: MutableState<Pair<BookRecord, BookRecord>?>,
) {
    // onDone runs only after openBooks returns, inside this coroutine, not at click time; if
    // openBooks throws, onDone is skipped.
    scope.launch {
        readBeside.openBooks(selected, book)
        onDone()
    }
}

private fun clearSelection(state: MutableState<Pair<BookRecord, BookRecord>?>) {
    state.value = null
}

/**
 * Cancel only clears the pending pair; no book is opened.
 */
private fun dismiss(state: MutableState<Pair<BookRecord, BookRecord>?>) {
    clearSelection(state)
}

private fun onActionConfirmed(
    onDone: () -> Unit,
    readBeside: ReadBesideState,
    record: BookRecord,
    pending: MutableState<Pair<BookRecord, BookRecord>?>,
) {
    // The pending pair is cleared before onDone and openBook run, so it is already null even if
    // openBook throws.
    pending.value = null
    onDone()
    readBeside.openBook(record)
}

@Composable
private fun ActionButton(
    onDone: () -> Unit,
    readBeside: ReadBesideState,
    record: BookRecord,
    pending: MutableState<Pair<BookRecord, BookRecord>?>,
) {
    TextButton(
        onClick = { onActionConfirmed(onDone, readBeside, record, pending) },
    ) { TextLabel("Open") }
}

@Composable
private fun CancelButton(state: MutableState<Pair<BookRecord, BookRecord>?>) {
    TextButton(
        onClick = { dismiss(state) },
    ) { TextLabel("Cancel") }
}

@Composable
private fun MessageText(text: String) {
    TextLabel(text)
}
