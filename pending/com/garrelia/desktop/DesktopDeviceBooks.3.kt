package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.delay

@Composable
fun DeviceBookPresentations() {
    val theme = LocalCalibreTheme.current
    val sync = theme.markup
    val sendManager = sync.readers
    sync.progress // read only; the value is not used here

    // Closing the dialog clears selectedBook, so it does not reappear on the next recomposition.
    sync.selectedBook?.let { record ->
        SendToDeviceDialog(record, null) { sync.selectedBook = null }
    }

    // This dialog also opens after the confirm button of the device arrival dialog below sets
    // pendingImport.
    sync.pendingImport?.let { item ->
        SendToDeviceDialog(null, item) { sync.pendingImport = null }
    }

    sendManager.arrival?.let { arrival ->
        AlertDialog(
            onDismissRequest = { sendManager.arrival = null },
            title = { Text(arrival.displayName) },
            text = { Text(R.waitsInImportedFilesNote) },
            confirmButton = {
                Button(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("تأكيد إضافة الكتاب المستلم إلى العلاماتيات", this)
                    },
                    onClick = {
                        sync.readers.returnArrivedToImports()?.let { path ->
                            sync.pendingImport = ImportedItem(
                                uri = path.toUri().toString(),
                                name = arrival.displayName,
                            )
                        }
                    },
                ) { Text(R.readersTab) }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("تجاهل الكتاب المستلم من الجهاز الآخر", this)
                    },
                    onClick = { sendManager.declineArrived() },
                ) { Text(R.allDevicesButton) }
            },
        )
    }

    // With a candidate the user can open the existing book (add = false, no new records). The
    // second button always adds the book under suggestedTitle.
    sync.arrival?.let { arrival ->
        AlertDialog(
            onDismissRequest = { sync.arrival = null },
            title = { Text(R.addToWhichLibrary) },
            text = {
                Column {
                    // The button that opens an existing book is shown only when a matching
                    // candidate exists.
                    if (arrival.candidate != null) {
                        OutlinedButton(
                            modifier = Modifier.semantics {
                                setAccessibleLabel("فتح كتاب موجود في المكتبة ${arrival.candidate.title}", this)
                            },
                            onClick = { sync.acceptArrival(add = false, newRecords = emptyList()) },
                        ) { Text(arrival.candidate.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        Spacer(Modifier.height(6.dp))
                    }
                    OutlinedButton(
                        modifier = Modifier.semantics {
                            setAccessibleLabel("إضافة الكتاب المستلم باسم ${arrival.suggestedTitle}", this)
                        },
                        onClick = { sync.acceptArrival(add = true, newRecords = listOf(arrival.suggestedTitle)) },
                    ) { Text(R.boundLibraryFallback) }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("تجاهل الكتاب المستلم من المتصفح", this)
                    },
                    onClick = { sync.declineArrival() },
                ) { Text(R.allDevicesButton) }
            },
        )
    }

    // Dismissing clears both arrivalTriple and pendingImport, so neither this dialog nor the
    // import dialog comes back afterwards.
    sync.arrivalTriple?.let { (arrival, note, candidate) ->
        AlertDialog(
            onDismissRequest = {
                sync.arrivalTriple = null
                sync.pendingImport = null
            },
            title = { Text(arrival.suggestedTitle) },
            text = { Text(R.importedFilesNote) },
            confirmButton = {
                Column {
                    // Replacing passes note as the single new record. Adding to the selected
                    // library below passes an empty list.
                    OutlinedButton(
                        modifier = Modifier.semantics {
                            setAccessibleLabel("استبدال النسخة الموجودة في المكتبة ${candidate.title}", this)
                        },
                        onClick = { sync.acceptArrival(add = true, newRecords = listOf(note)) },
                    ) { Text(candidate.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(
                        modifier = Modifier.semantics {
                            setAccessibleLabel("إضافة الكتاب المستلم إلى ${theme.selectedLibrary.tab}", this)
                        },
                        onClick = { sync.acceptArrival(add = true, newRecords = emptyList()) },
                    ) { Text(theme.selectedLibrary.tab) }
                    Spacer(Modifier.height(6.dp))
                    // startImportingArrival leaves arrivalTriple untouched in this code.
                    OutlinedButton(
                        modifier = Modifier.semantics {
                            setAccessibleLabel("استيراد الكتاب المستلم إلى مكتبة أخرى", this)
                        },
                        onClick = { sync.startImportingArrival() },
                    ) { Text(R.sendToOtherDeviceNote) }
                }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("إلغاء قرار الكتاب المستلم", this)
                    },
                    onClick = {
                        sync.arrivalTriple = null
                        sync.pendingImport = null
                    },
                ) { Text(R.allDevicesButton) }
            },
        )
    }

    // Both dismissing and OK clear statusMessage, which closes the dialog.
    sendManager.statusMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { sendManager.statusMessage = null },
            title = { Text(R.sendToOtherDeviceNote) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { sendManager.statusMessage = null }) { Text(R.okButton) } },
        )
    }

    sync.statusText?.let { message ->
        // Invisible 1dp box that carries the status text for screen readers.
        Box(
            Modifier
                .size(1.dp)
                .semantics {
                    setAccessibleLabel(message, this)
                },
        )
        // Keyed on the message, so a different message restarts the 4 s timer. Posting an equal
        // string again does not restart it.
        LaunchedEffect(message) {
            delay(4_000)
            // After 4000 ms the text is cleared, which removes the 1dp box from the semantics
            // tree.
            sync.statusText = null
        }
    }
}

@Composable
private fun AddPreviewHeader(
    title: String,
    kind: CalibreBookFormat,
    liked: Boolean,
    libraryName: String?,
    note: String,
) {
    val touch = LocalTouchScreen.current
    // A touch screen or a compact layout gets the roomier variant: a large cover, wider gaps and
    // one more line of note.
    val comfortable = touch || LocalCompactLayout.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        CoverFile(path = null, colors = CoverStore.placeholderColors(title), kind = kind, large = comfortable)
        Spacer(Modifier.width(if (comfortable) 12.dp else 10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 3, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
            if (liked) {
                Spacer(Modifier.height(if (comfortable) 8.dp else 4.dp))
                // When no library name is given, the fallback label is shown.
                BoundLibraryTag(libraryName ?: R.boundLibraryFallback)
            }
            // A blank or whitespace-only note shows neither the text nor its spacer.
            if (note.isNotBlank()) {
                Spacer(Modifier.height(if (comfortable) 8.dp else 4.dp))
                Text(
                    note,
                    maxLines = if (comfortable) 4 else 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The trailing gap is only needed in the roomier variant.
        if (comfortable) Spacer(Modifier.width(12.dp))
    }
}

/**
 * The order matters. Null clears the highlight first. A record that is already selected has its
 * selection toggled instead of being highlighted.
 */
private fun selectRecord(state: LibraryState, record: BookRecord?) {
    when {
        record == null -> state.setHighlighted(null)
        state.isSelected(record) -> state.toggleSelection(record)
        else -> state.setHighlightedId(record.id)
    }
}

/**
 * The label is trimmed, and a blank label leaves the modifier unchanged, so no empty
 * contentDescription is ever set.
 */
private fun applyContentDescription(label: String, modifier: Modifier): Modifier {
    val clean = label.trim()
    return if (clean.isEmpty()) modifier else modifier.semantics { contentDescription = clean }
}

@Composable
private fun Choice(
    label: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    compact: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is selectable with radio semantics, and it always reports true, because a
    // radio choice cannot be unselected by clicking it.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = { onChange(true) },
            )
            .then(applyContentDescription(description, Modifier))
            .padding(
                horizontal = if (compact) 4.dp else 0.dp,
                vertical = if (compact) 6.dp else 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button also reports true, and it carries the same description as the row.
        RadioButton(
            selected = selected,
            onClick = { onChange(true) },
            enabled = enabled,
            modifier = Modifier.then(applyContentDescription(description, Modifier)),
        )
        Text(
            label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = if (compact) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
        )
    }
}
