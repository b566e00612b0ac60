package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text as TextLabel

// Part of the NotesImportDialog file: the book chooser content, with its text
// field and scrolling list of books. It uses these members of the same file:
//   private fun getText2(state: MutableState<String>): String
//   private fun setText2(state: MutableState<String>, s: String)
//   private fun getBooks(state: MutableState<List<BookRecord>>): List<BookRecord>
@Composable
private fun BookChooserContent(
    queryState: MutableState<String>,
    booksState: MutableState<List<BookRecord>>,
    onPick: (BookRecord) -> Unit
) {
    Column(Modifier.width(480.dp).height(460.dp)) {
        // The change handler is remembered, so the same lambda instance is kept across
        // recompositions.
        OutlinedTextField(
            value = getText2(queryState),
            onValueChange = remember { { s: String -> setText2(queryState, s) } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { TextLabel("Search books…") },
            singleLine = true
        )
        // The fixed 460dp height of the outer column bounds this scrolling list, so the search
        // field stays at the top while only the books scroll.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Every book is composed at once. clickable comes before padding, so the padded area
            // of a row also takes the tap.
            getBooks(booksState).forEach { book ->
                Column(
                    Modifier.fillMaxWidth().clickable { onPick(book) }
                        .padding(vertical = 8.dp)
                ) {
                    TextLabel(book.title, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // Calibre highlight files are left out of the format list
                    val fmt = book.files.filter { !it.isCalibreHighlights }
                        .joinToString(", ") { it.formatName }
                    // For authors "A", "B" and formats EPUB, PDF this reads "A, B · EPUB, PDF".
                    // With either side empty, the separator still shows.
                    TextLabel(
                        "${book.authors.joinToString(", ")} · " +
                        fmt,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
