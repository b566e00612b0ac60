package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord

/**
 * Lists the books in a filterable dialog. Picking a row only calls onPick, so the caller must
 * close the dialog. Cancel and outside taps call onDismiss.
 */
@Composable
fun ChooseBookDialog(
    books: List<BookRecord>,
    onPick: (BookRecord) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Re-filters only when books or query changes. A blank query shows every book unfiltered, and
    // a book whose authors is null matches on its title alone.
    val list = remember(books, query) {
        if (query.isBlank()) books
        else books.filter {
            it.title.contains(query, ignoreCase = true) ||
                (it.authors?.contains(query, ignoreCase = true) ?: false)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose a book") },
        text = {
            Column(
                Modifier.width(460.dp).height(520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Title or author") },
                    singleLine = true,
                )
                // weight(1f) gives the list the height left in the 520dp column after the search
                // field, so long lists scroll inside the dialog.
                LazyColumn(Modifier.weight(1f)) {
                    // Books are keyed by their id so the list keeps item state while filtering
                    items(list, key = { it.id }) { book ->
                        ListItem(
                            headlineContent = { Text(book.title) },
                            supportingContent = { Text(book.authors ?: "") },
                            modifier = Modifier.fillMaxWidth().clickable { onPick(book) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
    )
}

/**
 * onConfirm gets the checked files and whether the other formats should be attached too.
 */
@Composable
fun ChooseFormatsDialog(
    files: List<BookFile>,
    otherFormatCount: Int,
    onConfirm: (List<BookFile>, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every file starts checked, so Attach is enabled on open unless files is empty.
    var selected by remember { mutableStateOf(files) }
    var includeOtherFormats by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                files.forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = file in selected,
                            onCheckedChange = { checked ->
                                selected = if (checked) selected + file else selected - file
                            },
                        )
                        Text(file.toString())
                    }
                }
                // With no other formats the row is hidden, so includeOtherFormats stays false.
                if (otherFormatCount > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = includeOtherFormats,
                            onCheckedChange = { includeOtherFormats = it },
                        )
                        Text("Also attach other formats")
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        confirmButton = {
            // The "other formats" choice only counts when there are other formats to attach
            TextButton(
                onClick = { onConfirm(selected, includeOtherFormats && otherFormatCount > 0) },
                enabled = selected.isNotEmpty(),
            ) {
                Text("Attach")
            }
        },
    )
}
