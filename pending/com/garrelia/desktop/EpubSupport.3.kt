package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.ManuscriptBook
import com.garrelia.core.manuscript.ManuscriptEditor
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import java.net.URI

/** Standard format for a chapter's heading: "Chapter %1$@" (translatable). */
private fun formatChapterTitle(number: Int): String =
    Localizer.localize("Chapter %1\$@", number)

@Composable
private fun ToolButton(
    icon: ImageVector,
    contentDescription: String,
    on: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The new checked value is ignored; on comes from the caller, so a click only calls onClick.
    FilledIconToggleButton(checked = on, onCheckedChange = { onClick() }, enabled = enabled) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/**
 * Chapters dialog; while a chapter is pending deletion a second dialog asks
 * to confirm it.
 */
@Composable
private fun ChaptersDialog(
    editor: ManuscriptEditor,
    revision: Int,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Chapter pending deletion; the confirm dialog shows while it is set.
    var pendingDeleteID by remember { mutableStateOf<String?>(null) }
    // The chapter list is read under the given revision.
    val chapters = revision.let { editor.manuscript.chapters }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ChaptersConfirmButton(onDismiss) },
        dismissButton = { ChaptersDismissButton(editor, onDismiss) },
        title = { Text(ManuscriptEditorComposables.chaptersTitleLabel) },
        text = {
            ChaptersDialogContent(
                chapters,
                editor,
                onDismiss,
                onSelect,
                pendingDeleteID,
                { pendingDeleteID = it },
            )
        },
    )
    // The confirm dialog is drawn over the chapters dialog only while a chapter ID is pending, and
    // dismissing it clears that ID.
    pendingDeleteID?.let { chapterID ->
        val chapterTitle = editor.manuscript.chapters.firstOrNull { it.id == chapterID }?.title ?: ""
        AlertDialog(
            onDismissRequest = { pendingDeleteID = null },
            confirmButton = { deleteChapterButton(editor, chapterID, { pendingDeleteID = it }) },
            dismissButton = { closeButton({ pendingDeleteID = it }) },
            title = {
                deleteConfirmText(chapterTitle)
            },
            text = { Text(ManuscriptEditorComposables.deleteWarningText) },
        )
    }
}

/**
 * Dialog for creating a new manuscript.
 */
@Composable
fun NewManuscriptDialog(onDismiss: () -> Unit) {
    val ctrl = LocalLibraryController.current
    val onAction = LocalActionDispatcher.current
    // The typed name starts empty and is kept only while the dialog stays in composition.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { saveButton(onDismiss, ctrl, onAction, name, { name = it }) },
        dismissButton = { cancelButton(onDismiss) },
        title = { Text(ManuscriptEditorComposables.newManuscriptText) },
        text = { newManuscriptForm(name, { name = it }) },
    )
}

/**
 * Writes one library book into a manuscript's EPUB: resolves the current record,
 * loads its cover bytes and hands both to ManuscriptBook.writeBook.
 */
private fun addBookToManuscript(
    ctrl: LibraryController,
    book: BookRecord,
    epub: File,
    manuscript: Manuscript,
    files: Map<String, ByteArray>,
    htmlByHref: MutableMap<String, String>,
) {
    // Use the controller's latest copy of the record so later edits are written; fall back to the
    // given record when it is not in recentBooks.
    val current = ctrl.recentBooks.find { it.id == book.id } ?: book
    // A cover URL that fails to parse or read gives null, so the EPUB is written without a cover
    // instead of the write failing.
    val cover = current.coverURL
        ?.let { runCatching { File(URI(it)).readBytes() }.getOrNull() }
    ManuscriptBook.writeBook(
        manuscript,
        files,
        title = current.title,
        authors = current.authors,
        language = current.resolveLanguage(),
        coverBytes = cover,
        to = epub,
        htmlByHref = htmlByHref,
    )
}

/** Stores the written EPUB's current size on the library record's EPUB files. */
private fun fixExpectedFileSize(
    ctrl: LibraryController,
    book: BookRecord,
    epub: File,
) {
    // Nothing is updated when the book is not in recentBooks.
    val current = ctrl.recentBooks.find { it.id == book.id } ?: return
    // Only EPUB entries get the new size; entries in other formats keep their stored sizeBytes.
    val updatedFiles = current.files.map { f ->
        if (f.format == BookFormat.epub) f.copy(sizeBytes = epub.length()) else f
    }
    ctrl.updateBook(current.copy(files = updatedFiles))
}
