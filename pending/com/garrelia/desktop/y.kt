package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ReadersChatLimits
import com.garrelia.core.readers.ReadersMessage
import androidx.compose.material3.Text as TextLabel

@Composable
private fun ReadersMessage.bookFileLines(onColor: Color) {
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    val attachment = this.attachment ?: return
    val isFile = kind == "bookfile"
    // True when this message's file has expired; no Add button is offered then.
    val isExpired = isFilesExpired
    // A null hasFile counts as false here.
    val hasFile = this.hasFile == true
    val onServer = files?.any { it.onServer } == true
    // Keyed on messageId and retryCount, so the library lookup runs again only when the message
    // changes or a retry bumps the count.
    val inLocal = remember(messageId, appState.retryCount) { appState.findBookRecord(this) }
    val adding = remember { mutableStateOf(false) }
    // Shows the library label right after adding, before [inLocal] is updated.
    val justAdded = remember { mutableStateOf(false) }
    val addsState = remember { mutableStateOf<ReadersChatLimits.Adds?>(null) }
    // Falls back to the attachment's file list, then to 1; an empty list also counts as 1.
    val fileCount = (files?.size ?: (attachment.files?.size ?: 1)).coerceAtLeast(1)

    val format = attachment.book?.format ?: attachment.name.orEmpty()
    val description = when {
        !isFile -> Localizer.localize("Details only")
        isExpired -> Localizer.localize("Its file has expired")
        // A size of zero or less leaves the size out.
        size > 0 -> Localizer.localize("With its file (%1\$@, %2\$@)", format, ReactionFormatter.instance.formatFileSize(size))
        else -> Localizer.localize("With its file (%1\$@)", format)
    }
    TextLabel(description, color = onColor.copy(alpha = 0.8f))
    if (isFile && !isExpired && hasFile) {
        filesExpire?.let {
            TextLabel(Localizer.localize("File kept until %1\$@", ReactionFormatter.instance.formatDate(it)), color = onColor.copy(alpha = 0.8f))
        }
    }
    // Notes & highlights shipped alongside the book file.
    val hasNotes = files?.any { it.name.substringAfterLast('.', "").equals("calibre_highlights", ignoreCase = true) } == true
    // Compares the text after the last dot, ignoring case; a name with no dot never matches.
    if (hasNotes) {
        TextLabel(Localizer.localize("With notes & highlights"), color = onColor.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }

    // Own messages are read-only.
    if (mine) return

    if (inLocal != null || justAdded.value) {
        val noLocalFiles = inLocal?.localFiles?.isEmpty() == true
        // "Want to Read" shows when the found record has no local files, or when a details-only
        // message was just added.
        TextLabel(
            if (!noLocalFiles && (isFile || inLocal != null)) Localizer.localize("In your Local Library")
            else Localizer.localize("On your Want to Read"),
            color = Color(0xFF34C759),
        )
    } else if (isFile && isExpired) {
        // Expired file: nothing to show.
    } else if (isFile && this.hasFile == false && !onServer) {
        // The file's contents are no longer on the server.
        TextLabel(Localizer.localize("No longer on the server"), color = onColor.copy(alpha = 0.6f))
    } else {
        // adding, justAdded and addsState are state holders that stay the same across
        // recompositions, so they are not keys.
        val onAdd = remember(isFile, scope, fileCount, appState, this) {
            {
                onAddClick(isFile, scope, adding, fileCount, appState, this@bookFileLines, justAdded, addsState)
            }
        }
        TextButton(onClick = onAdd, enabled = !adding.value) {
            addButtonLabel(isFile, adding, this)
        }
    }

    addsState.value?.let { ads ->
        val atConnection = ads.openFrom == null && ads.left > 0
        AlertDialog(
            onDismissRequest = { dismissAdds(addsState) },
            confirmButton = {
                confirmButton(atConnection, scope, isFile, fileCount, appState, this@bookFileLines, addsState, adding, justAdded)
            },
            dismissButton = if (atConnection) {
                { addButton(addsState) }
            } else null,
            title = { addsLabel(ads) },
            text = { addsDescription(ads) },
        )
    }

}
