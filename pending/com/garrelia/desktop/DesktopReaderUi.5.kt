package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.Pair

private fun defaultParallelHost(): CommandEntry? = null

/**
 * Null when no provider sets a value.
 */
val LocalParallelState = compositionLocalOf<CommandEntry?>(::defaultParallelHost)

@Composable
private fun ReadBesideDialog(
    session: ReaderSession,
    onDismiss: () -> Unit
) {
 val state = LocalAppTheme.current
 val appState = state
 // The session must hold at least one book, or first() throws.
 val book = session.books.first().book
 // State for search input and confirm dialog
 val searchText = remember { mutableStateOf("") }
 // While non-null, the confirmation dialog is shown; setting it back to null closes it.
 val pickedReadBeside = remember { mutableStateOf<Pair<BookRecord, String>?>(null) }
 val scope = rememberCoroutineScope()

  // Compute readable books excluding current, then similar and matches
  val readableBooks = remember(appState.retryCount) {
   appState.allBooks.filter { b ->
    b.key != book.key && b.files.any { file ->
     appState.isReadableFormat(file)
    }
   }
  }

  val searchQueryText = searchText.value

  // A whitespace-only query counts as empty and shows similar picks.
  val queryRaw = searchQueryText.trim().lowercase()

  val picks = remember(readableBooks, queryRaw) {
   if (queryRaw.isNotEmpty()) emptyList()
   else {
    val current = com.garrelia.core.reader.BookSearchIndex.Book(
     key = book.key,
     title = book.title,
     authors = book.authors
    )
    val input = readableBooks.map { b ->
     com.garrelia.core.reader.BookSearchIndex.Book(
      key = b.key,
      title = b.title,
      authors = b.authors
     )
    }
    val chosen = com.garrelia.core.reader.BookSearchIndex.findSimilar(
     currentBook = current,
     allBooks = input,
     beside = emptyList()
    )
    // Keys not found among readable books are dropped; the order from findSimilar is kept.
    chosen.mapNotNull { ch ->
     readableBooks.firstOrNull { b -> b.key == ch }
    }
   }
  }

  val candidates = remember(readableBooks, queryRaw) {
   val filtered = if (queryRaw.isEmpty()) readableBooks
   else {
    // Case-insensitive substring match over title then authors, e.g. "dune frank" matches "Dune"
    // by "Frank Herbert".
    readableBooks.filter { b ->
     val hay = (b.title + " " + b.authors.joinToString(" ")).lowercase()
     hay.contains(queryRaw)
    }
   }
   // Only the first 300 titles alphabetically are listed.
   filtered.sortedBy { b -> b.title.lowercase() }.take(300)
  }

  AlertDialog(
   onDismissRequest = onDismiss,
   title = { },
   text = {
    Column {
     Text(text = "Read beside", style = MaterialTheme.typography.titleMedium)
     OutlinedTextField(
      value = searchText.value,
      onValueChange = { searchText.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Search") },
      singleLine = true
     )
     Divider()
     LazyColumn(modifier = Modifier.fillMaxWidth()) {
      // Similar picks replace the alphabetical list only when there is no query and findSimilar
      // found something.
      val items = picks.ifEmpty { candidates }
      // LazyColumn keys must be unique, so two books with the same key in allBooks would make the
      // list fail.
      items(items, key = { b -> b.key }) { b ->
       Row(
        modifier = Modifier.fillMaxWidth().clickable {
         scope.launch(Dispatchers.Default) {
          val title = b.title
          kotlinx.coroutines.withContext(Dispatchers.Default) {
           pickedReadBeside.value = b to title
          }
         }
        }.padding(horizontal = 4.dp, vertical = 2.dp)
       ) {
        Column {
         Text(b.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
         Text(b.authors.joinToString(", "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
       }
       Divider()
      }
     }
    }
   },
   confirmButton = { ConfirmButton(onDismiss) },
  )
  // Confirmation dialog
  pickedReadBeside.value?.let { (pickedBook, pickedTitle) -> AlertDialog(
    onDismissRequest = { pickedReadBeside.value = null },
    title = { Text("Read beside") },
    text = {
      Text(pickedTitle)
    },
    confirmButton = { ActionButton(onDismiss, session, pickedBook, pickedReadBeside) },
    dismissButton = { CancelButton(pickedReadBeside) }
  ) }
 }
