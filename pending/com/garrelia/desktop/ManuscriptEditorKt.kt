package com.garrelia.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.garrelia.core.manuscript.ManuscriptEditor
import androidx.compose.material3.Text as AppText

// This file shows part 5 of 7 of the top-level functions of ManuscriptEditorKt. The other parts
// hold its other functions, so a function used here but not declared here may be declared there.
// Listed members used here, declared in other parts:
// private fun writeFlagB(state: MutableState<Boolean>, value: Boolean)
// private fun writeFlagC(state: MutableState<Boolean>, value: Boolean)

private fun clearFlag(state: MutableState<Boolean>) { writeFlagB(state, false) }

private fun saveRecordAndClear(editor: ManuscriptEditor, appState: AppState,
                                showRecord: MutableState<Boolean>, recordAttr: String) {
    // The title is applied before the flag is cleared. If applyTitle throws, the record panel
    // stays shown.
    applyTitle(editor, appState, recordAttr)
    clearFlag(showRecord)
}

private fun readDraftText(state: MutableState<String>): String = state.value
private fun writeDraftText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Takes a nullable state and writes null, unlike the draft text, which is never null.
 */
private fun resetDraftText(state: MutableState<String?>) { writeText(state, null) }

@Composable
private fun DraftSaveButton(editor: ManuscriptEditor, chapter: String,
                             editingName: MutableState<String?>, draftName: MutableState<String>) {
    TextButton(
        onClick = { saveDraftAndClear(editor, chapter, editingName, draftName) },
        content = ManuscriptEditorComposables.instance.renameLabel
    )
}

private fun saveDraftAndClear(editor: ManuscriptEditor, chapter: String,
                               editingName: MutableState<String?>, draftName: MutableState<String>) {
    // The draft is read before the editing name is reset. The draft text itself is left as it is,
    // so it stays in place for the next rename.
    editor.renameChapter(chapter, readDraftText(draftName))
    resetDraftText(editingName)
}

@Composable
private fun ClearDraftButton(editingName: MutableState<String?>) {
    TextButton(
        onClick = { clearDraftAction(editingName) },
        content = ManuscriptEditorComposables.instance.cancelLabel
    )
}

private fun clearDraftAction(editingName: MutableState<String?>) { resetDraftText(editingName) }

@Composable
private fun DraftTextField(draftName: MutableState<String>) {
    OutlinedTextField(
        value = readDraftText(draftName),
        onValueChange = { updateDraftText(draftName, it) },
        modifier = Modifier.width(360.dp),
        singleLine = true
    )
}

private fun updateDraftText(draftName: MutableState<String>, value: String) { writeDraftText(draftName, value) }
private fun dismissPanel2(showLeavePanel: MutableState<Boolean>) { writeFlagC(showLeavePanel, false) }

@Composable
private fun DismissPanelButton(showLeavePanel: MutableState<Boolean>) {
    TextButton(
        onClick = { dismissPanelAction(showLeavePanel) },
        content = ManuscriptEditorComposables.instance.stayLabel
    )
}

private fun dismissPanelAction(showLeavePanel: MutableState<Boolean>) { writeFlagC(showLeavePanel, false) }

@Composable
private fun ConfirmButton(screenNav: NavigationState, showLeavePanel: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmAndDismiss(screenNav, showLeavePanel) },
        content = ManuscriptEditorComposables.instance.leaveWithoutSavingLabel
    )
}

/**
 * The panel flag is cleared before the screen is popped, so the dialog is already hidden when the
 * navigation state changes.
 */
private fun confirmAndDismiss(screenNav: NavigationState, showLeavePanel: MutableState<Boolean>) {
    writeFlagC(showLeavePanel, false)
    screenNav.removeLastItem()
}

@Composable
private fun ManuscriptTitleText(editor: ManuscriptEditor) {
    // A null saveError is shown as an empty string rather than hiding the text element.
    AppText(text = editor.saveError ?: "")
}

// The Boolean passed in is ignored; only the action runs.
private fun runAction(action: () -> Unit, divider: Boolean) { action() }

@Composable
private fun ToolIcon(vector: ImageVector, description: String) {
    Icon(imageVector = vector, contentDescription = description)
}

private fun readInputText(state: MutableState<String>): String = state.value
private fun writeInputText(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun ChaptersCloseButton(onClose: () -> Unit) {
    TextButton(
        onClick = onClose,
        content = ManuscriptEditorComposables.instance.editDoneLabel
    )
}

@Composable
private fun ChaptersConfirmButton(editor: ManuscriptEditor, onDone: () -> Unit) {
    TextButton(
        onClick = { finishChapters(editor, onDone) },
        content = ManuscriptEditorComposables.instance.addChapterLabel
    )
}

/**
 * The chapter is added before onDone runs, so the caller's callback sees the new chapter.
 */
private fun finishChapters(editor: ManuscriptEditor, onDone: () -> Unit) { editor.addChapter(); onDone() }
