package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.filled.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Title
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.FontEmbedder
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.ManuscriptEditor
import com.garrelia.core.reader.TextRange2
import com.garrelia.core.model.BookRecord
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text as AppText

// ---------------------------------------------------------------------------
// ManuscriptScreen
// ---------------------------------------------------------------------------

/** Editor screen for a manuscript book: chapter tabs, a formatting toolbar and the chapter text. */
@Composable
fun ManuscriptScreen(record: BookRecord) {
    val appState = App.appState
    val navigator = App.navigator
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val editor = remember(record) { openManuscript(appState, record) }
    val focusRequester = remember { FocusRequester() }

    // Bumped on every change the editor reports, so the screen recomposes.
    var updateCount by remember { mutableIntStateOf(0) }
    // Keyed on the editor, so a new record or leaving the screen flushes pending saves of the old
    // editor before it is dropped.
    DisposableEffect(editor) {
        editor.addUpdateListener { updateCount++ }
        onDispose {
            editor.flushSave()
        }
    }

    var showChapterDialog by remember { mutableStateOf(false) }
    var showLinkDialog by remember { mutableStateOf(false) }
    var chapterTitle by remember { mutableStateOf("") }
    var showCloseDialog by remember { mutableStateOf(false) }
    // Null until the field's first layout.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Held as a state object so the size calculation and the offset block read the latest measured
    // width.
    val containerWidth = remember { mutableIntStateOf(0) }
    var selectionReversed by remember { mutableStateOf(false) }
    // Selection and text from just before the last edit; used to restore a selection
    // that losing focus collapsed.
    var lastEdit by remember { mutableStateOf<Pair<TextRange2, String>?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Leaves at once only when everything is saved. Otherwise it asks first.
            IconButton(onClick = {
                if (editor.isSaved) {
                    navigator.back()
                } else {
                    showCloseDialog = true
                }
            }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            // One tab per chapter. Tapping a tab copies its title into the title field, and an
            // empty label shows as "Untitled".
            editor.chapters.forEach { chapter ->
                TextButton(onClick = { chapterTitle = chapter.title }) {
                    AppText(
                        chapter.label.ifEmpty { Localizer.localize("Untitled") },
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { showChapterDialog = true }) { Icon(Icons.Default.Title, contentDescription = null) }
            IconButton(onClick = { editor.toggleBold() }) { Icon(Icons.Default.FormatBold, contentDescription = null) }
            IconButton(onClick = { editor.toggleItalic() }) { Icon(Icons.Default.FormatItalic, contentDescription = null) }
            IconButton(onClick = { editor.toggleUnderline() }) { Icon(Icons.Default.FormatUnderlined, contentDescription = null) }
            IconButton(onClick = { showLinkDialog = true }) { Icon(Icons.Default.Link, contentDescription = null) }
            IconButton(onClick = { editor.toggleStrikethrough() }) { Icon(Icons.Default.FormatStrikethrough, contentDescription = null) }
            IconButton(onClick = { editor.toggleQuote() }) { Icon(Icons.Default.FormatQuote, contentDescription = null) }
            IconButton(onClick = { editor.toggleList(Manuscript.ListStyle.bulleted) }) {
                Icon(Icons.AutoMirrored.Filled.FormatListBulleted, contentDescription = null)
            }
            IconButton(onClick = { editor.toggleList(Manuscript.ListStyle.numbered) }) {
                Icon(Icons.Default.FormatListNumbered, contentDescription = null)
            }
            IconButton(onClick = { editor.indent(-1) }) { Icon(Icons.AutoMirrored.Filled.FormatIndentDecrease, contentDescription = null) }
            IconButton(onClick = { editor.indent(1) }) { Icon(Icons.AutoMirrored.Filled.FormatIndentIncrease, contentDescription = null) }
            IconButton(onClick = { addPicture(scope, appState, editor) }) { Icon(Icons.Default.AddPhotoAlternate, contentDescription = null) }
            IconButton(onClick = { editor.insertDivider() }) { Icon(Icons.Default.HorizontalRule, contentDescription = null) }
        }

        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // Rebuilt only when the editor reports a change or the direction flips. The editor
                // gives start and end, and selectionReversed puts them back in drag order so a
                // backward selection keeps its anchor.
                val fieldValue = remember(updateCount, selectionReversed) {
                    val selection = editor.selection
                    TextFieldValue(
                        editor.text,
                        if (selectionReversed) TextRange(selection.end, selection.start)
                        else TextRange(selection.start, selection.end))
                }
                // onValueChange records the selection and text before handing the new value to the
                // editor, because the focus handler compares against the state before the edit.
                // The IME composition range goes along too, or null when nothing is being
                // composed.
                BasicTextField(
                    value = fieldValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onFocusChanged { focusState ->
                            val (range, text) = lastEdit ?: return@onFocusChanged
                            // Restores the pre-edit selection only when focus is lost, the caret
                            // now sits collapsed at that selection's end, and the text is
                            // unchanged. For example, 3..8 collapsed to 8 goes back to 3..8.
                            if (!focusState.isFocused && editor.selection.collapsed && !range.collapsed &&
                                editor.selection.start == range.end && editor.text == text
                            ) {
                                editor.select(range)
                            }
                        }
                        .onSizeChanged { containerWidth.intValue = it.width }
                        .semantics { contentDescription = Localizer.localize("Chapter Text") },
                    onValueChange = { value ->
                        lastEdit = editor.selection to editor.text
                        selectionReversed = value.selection.reversed
                        editor.updateText(
                            value.text,
                            value.selection.start,
                            value.selection.end,
                            value.composition?.let { TextRange2(it.min, it.max) })
                    },
                    onTextLayout = { textLayout = it })

                // Images are overlaid only after the text has been laid out once. Each one's
                // bottom lines up with the bottom of the line holding its character position.
                textLayout?.let { layout ->
                    editor.images.forEachIndexed { index, image ->
                        val (width, height) = computeImageSize(density, containerWidth, image.bitmap)
                        val bottom = layout.getLineBottom(layout.getLineForOffset(image.position))
                        Image(
                            bitmap = image.bitmap,
                            contentDescription = null,
                            modifier = Modifier
                                .offset {
                                    // Horizontal offset is half the width left over, and vertical
                                    // is the line bottom minus the image height. Both are clamped
                                    // at zero so a wide or tall image starts at the edge rather
                                    // than off it.
                                    IntOffset(
                                        ((containerWidth.intValue - width) / 2).toInt().coerceAtLeast(0),
                                        (bottom - height).toInt().coerceAtLeast(0))
                                }
                                .size(width.dp, height.dp)
                                .clickable { editor.selectImage(index) })
                    }
                }
            }

            // Clicking below the text puts the caret at its end.
            Spacer(modifier = Modifier.fillMaxWidth().weight(1f).clickable {
                // A collapsed range at the text length puts the caret after the last character.
                editor.select(TextRange2(editor.text.length, editor.text.length))
                // requestFocus can throw when the requester is not attached yet. That failure is
                // ignored so the caret still moves.
                runCatching { focusRequester.requestFocus() }
            })
        }
    }

    if (showChapterDialog) {
        Dialog(onDismissRequest = { showChapterDialog = false }) {
            OutlinedTextField(value = chapterTitle, onValueChange = { chapterTitle = it })
        }
    }
}

/**
 * With a title, its fonts are loaded and embedded first, and then it is applied. A null title is
 * passed to applyFont without embedding anything.
 */
private fun applyTitle(editor: ManuscriptEditor, appState: AppState, title: String?) {
    editor.applyFont(
        title?.also { editor.addEmbeddedFonts(title, FontEmbedder.loadFonts(title, appState.bookmarkStore.lookup(title))) })
}

/** Lets the user pick an image file, reads it off the main thread and adds it to the
 * editor; a file that cannot be read as a picture gets a message instead.
 */
private fun addPicture(scope: CoroutineScope, appState: AppState, editor: ManuscriptEditor) {
    val chooser = FileDialogs.createFileDialog(Localizer.localize("Add a Picture"), FileDialog.LOAD)
    // Showing the dialog blocks until it closes. file is null when the user cancels, and then
    // nothing is added.
    chooser.isVisible = true
    chooser.file?.let { name ->
        val picture = File(chooser.directory, name)
        scope.launch {
            // Scaling runs on the IO dispatcher. A null result means the file could not be read as
            // a picture.
            val jpeg = withContext(Dispatchers.IO) { scaleImageToJpeg(picture) }
            when {
                jpeg == null -> appState.showMessage(Localizer.localize("That file is not a picture this app reads."))
                else -> editor.addResource(jpeg.first, jpeg.second)
            }
        }
    }
}

/** What an image is drawn at: its own width, capped to the container's width once that
 * is known, with the height keeping the image's aspect ratio.
 */
private fun computeImageSize(density: Density, containerWidth: MutableIntState, bitmap: ImageBitmap): Pair<Float, Float> {
    // The container width is zero before the first measure. That maps to null here, so the image
    // keeps its own width.
    val available = with(density) { containerWidth.intValue.toDp().value }
        .takeIf { it > 0f }
    val width = minOf(bitmap.width.toFloat(), available ?: bitmap.width.toFloat())
    // Dividing by at least 1 keeps a zero-width bitmap from dividing by zero. A 1200x800 bitmap in
    // a 600-wide container gives 600 to 400.
    return width to (bitmap.height * width / bitmap.width.coerceAtLeast(1))
}
