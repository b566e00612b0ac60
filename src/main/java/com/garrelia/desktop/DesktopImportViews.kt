package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookRecord
import java.util.UUID
import androidx.compose.material3.Text

/** The import views of the media sections that are more than a file chooser. */
object DesktopImportViews {
    /**
     * Adds an audiobook that has no file yet (one listened to elsewhere, or whose files come
     * later): its title and authors (separated by &) go into this computer's library, and it shows
     * under Audiobooks with "No file yet".
     */
    @Composable
    fun addWithoutAFileDialog(dismiss: () -> Unit) {
        val controller = LocalAppState.current
        var title by remember { mutableStateOf("") }
        var authors by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(Localizer.localize("Add Without a File…")) },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(Localizer.localize("Title")) }, singleLine = true)
                    OutlinedTextField(authors, { authors = it }, Modifier.fillMaxWidth(), label = { Text(Localizer.localize("Authors")) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = title.isNotBlank(), onClick = {
                    controller.addBook(
                        BookRecord(
                            id = "local-" + UUID.randomUUID(),
                            title = title.trim(),
                            authors = authors.split("&").map { it.trim() }.filter { it.isNotEmpty() },
                            updatedAt = System.currentTimeMillis(),
                            libraryID = "local:",
                            media = MediaInfo(MediaKind2.audiobook, emptyList()),
                        ),
                    )
                    dismiss()
                }) { Text(Localizer.localize("Add")) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(Localizer.localize("Cancel")) } },
        )
    }
}
