package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.SharedDoc
import com.garrelia.core.readers.SharedLink
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text as AppText

// Screen for a document shared for editing: shows its owner and the user's role, and offers
// to make a notebook, open the linked book or pick a matching local PDF.
@Composable
public fun SharedDocumentScreen(id: Int): Unit {
  val library: LibraryController = LocalCalibreLibraryController.current
  val readers: SharedLinkController = library.getSharedLinkController()
  val scope: CoroutineScope = rememberCoroutineScope()
  readers.refresh()
  val doc: SharedDoc? = readers.getReaderHost().getSharedDocs().firstOrNull(
      predicate = { it.getId() == id },
  )
  val records: MutableState<List<BookRecord>?> = remember { mutableStateOf<List<BookRecord>?>(null)
      } 
  val busy: MutableState<Boolean> = remember { mutableStateOf(false)
      } 
  // Keyed on the fingerprint, so the PDF match lookup runs again only when the document's content
  // identity changes. Documents that are not PDFs never fill records, which stays null.
  LaunchedEffect(key1 = doc?.getFingerprint()) {
    if (doc != null && doc.getKind() == "pdf") {
      records.value = readers.findRecordsForDoc(doc)
    }
  }
  Column(modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopBar(title = doc?.getTitle() ?: Localizer.localize("Shared for Editing"))
    Column(modifier = Modifier.padding(horizontal = 24.dp
        ).widthIn(max = 720.dp
        ),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      if (doc == null) {
        AppText(text = Localizer.localize("Loading…"))
      } else {
        AppText(text = Localizer.localize("From %1\$@", doc.getOwner()?.getName() ?: ""))
        // A missing role is shown as "view".
        AppText(text = "${Localizer.localize("You")}: ${permissionLabel(doc.getRole() ?: "view")}")
        val link: SharedLink? = readers.getReaderHost().getLinks()[doc.getId()]
        // Once a link exists for this document, the branch below shows an open button instead of
        // the offer to make a notebook.
        if (doc.getKind() == "notebook" && link == null) {
          AppText(text = Localizer.localize("A notebook of the same paper and pages is made in your Local Library, with everything written on it."))
          // The button stays disabled while busy is true, so a second tap cannot start another
          // load.
          Button(onClick = { startLoadingDoc(scope, busy, readers, doc, library) },
            enabled = busy.value == false,
          ) { openingLabel(busy, this) }
        } else if (link != null) {
          val record: BookRecord? = library.allBooks.firstOrNull(
              predicate = { it.getKey() == link.getBookId() },
          )
          // If the linked book is not in the library, no button is shown.
          if (record != null) {
            Button(onClick = { refreshRecordSession(library, record) },
              content = { openRecordLabel(this) },
            )
          }
        } else if (records.value == null) {
          AppText(text = Localizer.localize("Looking at your PDFs…"))
        } else {
          AppText(text = Localizer.localize("Use a Copy I Have"), fontWeight = FontWeight.SemiBold)
          // The branch above already checked that records.value is not null.
          val list: List<BookRecord> = records.value!!
          if (list.isEmpty()) {
            AppText(text = Localizer.localize("No PDF on this device has the same pages."))
          }
          for (r: BookRecord in list) {
            Button(onClick = { openFirstPdf(r, readers, doc, scope, library) },
            ) { recordTitleLabel(r, this) }
          }
        }
        // Receiving is offered only for unlinked PDFs whose owner is known.
        if (doc.getKind() == "pdf" && link == null) {
          doc.getOwner()?.let { owner: ReadersPerson ->
            ReceiveFromOwner(library, doc, owner.getId(), owner.getName())
          }
        }
      }
    }
  }
}
