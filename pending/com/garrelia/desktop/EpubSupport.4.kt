package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.ManuscriptEditor
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

/** Ask before deleting a chapter that has content; delete an empty one at once. */
private fun onChapterClicked(
    editor: ManuscriptEditor,
    chapter: Manuscript.Chapter,
    editing: MutableState<String?>,
) {
    // A chapter with content is not removed here; its id goes into editing, and removal waits for
    // confirmChapterDelete. An empty chapter is removed at once with no prompt.
    if (editor.hasChapterContent(chapter.id)) {
        writeInputText(editing, chapter.id)
    } else {
        editor.removeChapter(chapter.id)
    }
}

/**
 * The description carries the chapter title, so each delete icon is told apart by accessibility
 * tools.
 */
@Composable
private fun chapterDeleteIcon(chapter: Manuscript.Chapter) = Icon(
    imageVector = Icons.Outlined.DeleteOutline,
    contentDescription = Localizer.localize("Delete %1\$@", chapter.title),
    tint = MaterialTheme.colorScheme.error,
)

private fun clearSelection(state: MutableState<String?>) = writeInputText(state, null)

@Composable
private fun deleteChapterButton(
    editor: ManuscriptEditor,
    chapterId: String,
    editing: MutableState<String?>,
) = TextButton(
    onClick = remember(editor, chapterId) {
        { confirmChapterDelete(editor, chapterId, editing) }
    },
    content = { TextLabel(text = Localizer.localize("Delete")) },
)

private fun confirmChapterDelete(
    editor: ManuscriptEditor,
    chapterId: String,
    editing: MutableState<String?>,
) {
    // The chapter is removed before editing is cleared, so the pending id is dropped only after
    // the delete has been issued.
    editor.removeChapter(chapterId)
    writeInputText(editing, null)
}

@Composable
private fun closeButton(editing: MutableState<String?>) = TextButton(
    onClick = remember { { dismissDialog(editing) } },
    content = { TextLabel(text = Localizer.localize("Cancel")) },
)

/**
 * Writing null ends a pending delete without removing anything, as clearSelection does.
 */
private fun dismissDialog(editing: MutableState<String?>) = writeInputText(editing, null)

@Composable
private fun deleteConfirmText(title: String) = TextLabel(
    text = Localizer.localize("Delete “%1\$@”?", title),
)

private fun readTitleText(state: MutableState<String>): String = state.value

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun saveButton(
    onDismiss: () -> Unit,
    appState: AppState,
    dispatcher: ActionDispatcher,
    title: MutableState<String>
) = TextButton(
    onClick = remember(onDismiss, appState, dispatcher) {
        { submitManuscript(onDismiss, appState, title, dispatcher) }
            },
    content = { TextLabel(text = Localizer.localize("Create")) },
)

private fun submitManuscript(
    onDismiss: () -> Unit,
    appState: AppState,
    title: MutableState<String>,
    dispatcher: ActionDispatcher,
) {
    // The dialog is dismissed before creation starts, so closing does not wait for the launched
    // ManuscriptCreator.
    onDismiss()
    appState.scope.launch(block = ManuscriptCreator(appState, title, dispatcher))
}

@Composable
private fun cancelButton(onDismiss: () -> Unit) =
    TextButton(onClick = onDismiss, content = { TextLabel(text = Localizer.localize("Cancel")) })

@Composable
private fun newManuscriptForm(title: MutableState<String>) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    TextLabel(text = Localizer.localize("A book you write, chapter by chapter, kept as an EPUB."))
    // The title is kept to one line.
    OutlinedTextField(
        value = readTitleText(title),
        onValueChange = remember { { value: String -> setText(title, value) } },
        modifier = Modifier.width(360.dp),
        label = { TextLabel(text = Localizer.localize("Title")) },
        singleLine = true,
    )
}
