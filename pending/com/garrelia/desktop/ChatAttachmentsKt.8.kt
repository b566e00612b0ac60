package com.garrelia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ReadersChatLimits
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as AppText

private fun toggleBookFile(file: BookFile, selected: MutableState<List<BookFile>>) {
    // Removes the file if it is present and appends it otherwise.
    selected.value = if (selected.value.contains(file)) selected.value - file else selected.value + file
}

private fun setBookFileChecked(file: BookFile, selected: MutableState<List<BookFile>>, checked: Boolean) {
    selected.value = if (checked) selected.value + file else selected.value - file
}

private fun toggleFlag(flag: MutableState<Boolean>) {
    flag.value = !flag.value
}

private fun setFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Loads one file per attachment index when [multiple] is set, then hands the files to the library.
private fun launchAddAttachments(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    multiple: Boolean,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    menuOpen: MutableState<Boolean>,
) {
    busy.value = true
    scope.launch {
        // Indices run from 0 to maxAdds - 1 and files that fail to load are dropped. For example,
        // maxAdds 3 with index 1 failing yields two files. A maxAdds of 0 yields none.
        val files = if (multiple) {
            (0 until maxAdds).mapNotNull { idx ->
                loadAttachmentFile(controller, message, idx, true)
            }
        } else {
            emptyList()
        }

        // With multiple set and no file loaded, addBook is skipped and busy is cleared. The single
        // path always reaches addBook with an empty list.
        if (multiple && files.isEmpty()) {
            busy.value = false
            return@launch
        }

        val added = controller.addBook(message, files)
        // The menu stays open only when addBook returns a non-null result.
        menuOpen.value = added != null
        busy.value = false
    }
}

private fun onAddClick(
    multiple: Boolean,
    scope: CoroutineScope,
    clicked: MutableState<Boolean>,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    menuOpen: MutableState<Boolean>,
    journal: MutableState<ReadersChatLimits.Adds?>,
) {
    if (!multiple) {
        // The single path adds straight away with no limit check.
        launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
    } else {
        clicked.value = true
        scope.launch {
            val adds = SendLimitCheck(controller).evaluateAdds(
                context = message.context,
                maxAdds = maxAdds,
                needsDownloadExpand = false,
            )
            // Only NONE goes on to add. Any other result is stored in journal for the dialog, and
            // clicked is reset so the button leaves its "Adding…" state.
            if (adds == ReadersChatLimits.Adds.NONE) {
                launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
            } else {
                journal.value = adds
                clicked.value = false
            }
        }
    }
}

@Composable
private fun addsLabel(adds: ReadersChatLimits.Adds) {
    AppText(Localizer.localize(ReactionFormatter.addLimitTitle(adds)))
}

@Composable
private fun addsDescription(adds: ReadersChatLimits.Adds) {
    AppText(ReactionFormatter.buildAddLimitMessage(adds))
}

@Composable
private fun addButtonLabel(isAdd: Boolean, clicked: Boolean) {
    AppText(
        when {
            // The in-progress label wins over either add label.
            clicked -> Localizer.localize("Adding\u2026")
            isAdd -> Localizer.localize("Add to Local Library")
            else -> Localizer.localize("Add to Want to Read")
        }
    )
}

@Composable
private fun addButton(
    journal: MutableState<ReadersChatLimits.Adds?>,
) {
    TextButton(
        onClick = { clearAdds(journal) },
    ) { Text("Cancel") }
}

private fun clearAdds(journal: MutableState<ReadersChatLimits.Adds?>) {
    journal.value = null
}

private fun dismissAdds(journal: MutableState<ReadersChatLimits.Adds?>) {
    journal.value = null
}

@Composable
private fun confirmButton(
    isAdd: Boolean,
    scope: CoroutineScope,
    multiple: Boolean,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    journal: MutableState<ReadersChatLimits.Adds?>,
    clicked: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    // The dialog is closed before the add starts. The add runs without evaluating the limits
    // again.
    TextButton(
        onClick = {
            journal.value = null
            if (isAdd) {
                launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
            }
        },
    ) { confirmButtonLabel(isAdd) }
}

@Composable
private fun confirmButtonLabel(isAdd: Boolean) {
    AppText(if (isAdd) Localizer.localize("Add") else Localizer.localize("OK"))
}
