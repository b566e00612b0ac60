package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.outlined.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FontDownload
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.Image as ImageIcon
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.manuscript.BlockStyle
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.model.BookRecord
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text as AppText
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.Dialog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.FontEmbedder
import com.garrelia.core.manuscript.ManuscriptEditor
import com.garrelia.core.reader.TextRange2
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ManuscriptScreen(book: BookRecord) {
    val ctl = LocalLibraryController.current
    val nav = LocalNavigation.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // The load either yields a usable editor or does not, and the failed
    // outcome is held rather than thrown.
    val editorResult = remember(book.id) {
        runCatching { openEditor(ctl, book) }
    }
    val editor = editorResult.getOrNull()
    // Everything after this point assumes a working editor, so the error view returns early.
    if (editor == null) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            ErrorMessageCard(book.title)
            AppText(
                localized("The manuscript could not be opened: %1\$@", editorResult.exceptionOrNull()?.message ?: ""),
                Modifier.padding(24.dp),
            )
        }
        return
    }

    // Bumped whenever the editor reports a change; reading it subscribes to those changes.
    var revision by remember { mutableIntStateOf(0) }
    // The callback is cleared on dispose so the editor no longer bumps the revision of a screen
    // that has left composition.
    DisposableEffect(editor) {
        editor.onChange = { revision++ }
        onDispose { editor.onChange = null }
    }
    var outlineShown by remember { mutableStateOf(false) }
    var fontPickerShown by remember { mutableStateOf(false) }
    var renamingChapterId by remember { mutableStateOf<String?>(null) }
    var leaveConfirmShown by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // Reading revision first makes this value recomputed after every editor change.
    val currentChapter = revision.let { editor.currentChapter }

    // Image pixels keyed by resource name, loaded once each.
    val images = remember { mutableStateMapOf<String, ImageBitmap>() }
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Stays 0 until the field is first measured.
    var editorWidth by remember { mutableIntStateOf(0) }
    // Whether the caret sits at the start of the selection rather than its end.
    var selectionReversed by remember { mutableStateOf(false) }
    var pendingComposition by remember { mutableStateOf<TextRange?>(null) }

    // The set of image names changes when images are added or removed, and that restarts the
    // loading effect below.
    val imageNames = revision.let { editor.document.images.map { it.second }.toSet() }
    // Names already in the map are skipped. A null bitmap is not stored, so that name is tried
    // again the next time the set changes.
    LaunchedEffect(imageNames) {
        for (name in imageNames) {
            if (images.containsKey(name)) continue
            val bitmap = withContext(Dispatchers.IO) { editor.resourceBitmap(name) }
            if (bitmap != null) images[name] = bitmap
        }
    }
    // Line height reserved in the text for each loaded image.
    val imageSizes = imageNames.mapNotNull { name ->
        images[name]?.let { bitmap ->
            name to with(density) { imageDisplaySize(density, editorWidth, bitmap).second.dp.toSp() }
        }
    }.toMap()

    // Rebuilt only when revision changes. The editor keeps an ordered start..end, so the caret
    // direction comes from selectionReversed. For example, a reversed selection 3..7 becomes
    // TextRange(7, 3), which puts the caret at 3.
    val fieldValue = remember(revision) {
        val selection = if (selectionReversed) {
            TextRange(editor.selection.end, editor.selection.start)
        } else {
            TextRange(editor.selection.start, editor.selection.end)
        }
        TextFieldValue(editor.text, selection, editor.composition?.let { TextRange(it.start, it.end) })
    }
    val placeholderColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The document is keyed both by identity and by its generation, so edits made in place to the
    // same document still rebuild the transformation.
    val transformation = remember(
        editor.document,
        editor.document.generation,
        imageSizes,
        ctl.fonts.generation,
        placeholderColor,
    ) {
        ManuscriptTransformation(editor.document, imageSizes, ctl.fonts::shown, placeholderColor)
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaving only happens when the save succeeds. On failure, the error stays on the
            // toolbar and the user is asked to confirm.
            TextButton(onClick = {
                editor.save()
                if (editor.saveError == null) nav.dispatchBack() else leaveConfirmShown = true
            }) {
                AppText(localized("Done"))
            }
            TextButton(
                onClick = { renamingChapterId = currentChapter.id },
                modifier = Modifier.weight(1f),
            ) {
                AppText(currentChapter.title)
            }
            TextButton(onClick = { outlineShown = true }) {
                AppText(localized("Chapters"))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val blockStyle = revision.let { editor.blockStyle }
            val inlineStyle = revision.let { editor.inlineStyle }
            ToolbarButton(
                Icons.AutoMirrored.Outlined.Undo,
                localized("Undo"),
                enabled = editor.canUndo,
                onClick = { editor.undo() },
            )
            ToolbarButton(
                Icons.AutoMirrored.Outlined.Redo,
                localized("Redo"),
                enabled = editor.canRedo,
                onClick = { editor.redo() },
            )
            ToolbarButton(
                Icons.Outlined.Title,
                localized("Heading"),
                active = blockStyle is BlockStyle.Heading,
                onClick = { editor.toggleHeading() },
            )
            ToolbarButton(
                Icons.Outlined.FontDownload,
                localized("Font"),
                active = inlineStyle.fontName != null,
                onClick = { fontPickerShown = true },
            )
            ToolbarButton(
                Icons.Outlined.FormatBold,
                localized("Bold"),
                active = inlineStyle.bold,
                onClick = { editor.toggleBold() },
            )
            ToolbarButton(
                Icons.Outlined.FormatItalic,
                localized("Italic"),
                active = inlineStyle.italic,
                onClick = { editor.toggleItalic() },
            )
            ToolbarButton(
                Icons.AutoMirrored.Outlined.FormatListBulleted,
                localized("Bulleted List"),
                active = (blockStyle as? BlockStyle.ListItem)?.style == Manuscript.ListStyle.bulleted,
                onClick = { editor.toggleList(Manuscript.ListStyle.bulleted) },
            )
            ToolbarButton(
                Icons.Outlined.FormatListNumbered,
                localized("Numbered List"),
                active = (blockStyle as? BlockStyle.ListItem)?.style == Manuscript.ListStyle.numbered,
                onClick = { editor.toggleList(Manuscript.ListStyle.numbered) },
            )
            ToolbarButton(
                Icons.AutoMirrored.Outlined.FormatIndentDecrease,
                localized("Outdent"),
                onClick = { editor.outdent() },
            )
            ToolbarButton(
                Icons.AutoMirrored.Outlined.FormatIndentIncrease,
                localized("Indent"),
                onClick = { editor.indent() },
            )
            ToolbarButton(
                Icons.Outlined.ImageIcon,
                localized("Picture"),
                onClick = {
                    scope.launch { ctl.pickImage()?.let { editor.insertImage(it) } }
                },
            )
            editor.saveError?.let { error ->
                AppText(
                    error,
                    Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Tries the save again while still on the screen.
                TextButton(onClick = { editor.save() }) {
                    AppText(localized("Retry"))
                }
            }
        }
        HorizontalDivider()
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            ) {
                BasicTextField(
                    value = fieldValue,
                    onValueChange = { value ->
                        selectionReversed = value.selection.reversed
                        pendingComposition = value.composition
                        editor.update(value.text, value.selection.min, value.selection.max, value.composition)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 300.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged { focus ->
                            if (!focus.isFocused && pendingComposition != null) {
                                pendingComposition = null
                                editor.commitComposition()
                            }
                        }
                        .onSizeChanged { editorWidth = it.width }
                        .onPreviewKeyEvent { event ->
                            event.type == KeyEventType.KeyDown &&
                                handleEditorKey(editor, event, selectionReversed) { selectionReversed = it }
                        }
                        .semantics(properties = ::editorSemantics),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        lineHeight = TextUnit.Unspecified,
                    ),
                    visualTransformation = transformation,
                    onTextLayout = { textLayout = it },
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
                // Images are drawn over the space their placeholders reserve,
                // once the layout matches the editor's current text.
                val layout = textLayout
                // Images are placed only when the last layout was built from text of the editor's
                // current length. A layout from before an edit could put an image on the wrong
                // line, or be asked for an offset past its end.
                if (layout != null && layout.layoutInput.text.length == editor.text.length) {
                    for ((offset, name) in revision.let { editor.document.images }) {
                        val bitmap = images[name] ?: continue
                        val (width, height) = imageDisplaySize(density, editorWidth, bitmap)
                        val lineBottom = layout.getLineBottom(layout.getLineForOffset(offset))
                        // imageDisplaySize gives dp values, but the offset needs pixels.
                        val widthPx = with(density) { width.dp.toPx() }
                        val heightPx = with(density) { height.dp.toPx() }
                        Box(
                            Modifier
                                .offset {
                                    // Centres the image across the editor width and lines its
                                    // bottom up with the bottom of the placeholder's line. For
                                    // example, with editorWidth 700 px and widthPx 300, x is 200.
                                    IntOffset(
                                        ((editorWidth - widthPx) / 2).roundToInt(),
                                        (lineBottom - heightPx).roundToInt(),
                                    )
                                }
                                .size(width.dp, height.dp),
                            contentAlignment = Alignment.TopEnd,
                        ) {
                            Image(
                                bitmap,
                                localized("Picture"),
                                Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                            IconButton(
                                onClick = { editor.removeImage(offset) },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(Icons.Outlined.Close, contentDescription = null)
                            }
                        }
                    }
                }
            }
            Spacer(
                Modifier
                    .height(200.dp)
                    .fillMaxWidth()
                    .clickable {
                        // A click below the text places the caret at the end and gives the field
                        // focus, so the empty area acts as part of the page.
                        editor.moveCaretToEnd()
                        focusRequester.requestFocus()
                    },
            )
        }
    }
    if (outlineShown) {
        ChapterOutlineDialog(
            editor,
            revision,
            onDismiss = { outlineShown = false },
            onRenameChapter = { renamingChapterId = it },
        )
    }
    if (fontPickerShown) {
        FontPickerDialog(
            ctl.fonts,
            editor.inlineStyle.fontName,
            onDismiss = { fontPickerShown = false },
        ) { name ->
            editor.applyFont(name)
            // The picker closes only after the font is applied.
            fontPickerShown = false
        }
    }
    renamingChapterId?.let { chapterId ->
        var chapterTitle by remember {
            mutableStateOf(editor.manuscript.chapters.firstOrNull { it.id == chapterId }?.title ?: "")
        }
        AlertDialog(
            onDismissRequest = { renamingChapterId = null },
            confirmButton = {
                TextButton(onClick = {
                    editor.renameChapter(chapterId, chapterTitle)
                    renamingChapterId = null
                }) {
                    AppText(localized("Rename"))
                }
            },
            dismissButton = {
                TextButton(onClick = { renamingChapterId = null }) {
                    AppText(localized("Cancel"))
                }
            },
            title = { AppText(localized("Rename Chapter")) },
            text = {
                OutlinedTextField(chapterTitle, { chapterTitle = it })
            },
        )
    }
    // Shown only when a save from Done has failed. Leave goes back without a successful save.
    if (leaveConfirmShown) {
        AlertDialog(
            onDismissRequest = { leaveConfirmShown = false },
            confirmButton = {
                TextButton(onClick = { leaveConfirmShown = false }) {
                    AppText(localized("Keep Editing"))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    leaveConfirmShown = false
                    nav.dispatchBack()
                }) {
                    AppText(localized("Leave"))
                }
            },
            title = { AppText(localized("Unsaved Changes")) },
            text = { AppText(editor.saveError ?: "") },
        )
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

@Composable
fun ChaptersDialogContent(
    chapters: List<Manuscript.Chapter>,
    editor: ManuscriptEditor,
    onDone: () -> Unit,
    onChapterSelected: (String) -> Unit,
    state: MutableState<Manuscript.Chapter?>,
) {
    Column(
        modifier = Modifier
            .width(480.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        chapters.forEachIndexed { index, chapter ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The editor switches chapter before onDone runs.
                TextButton(
                    onClick = {
                        editor.switchChapter(chapter.id)
                        onDone()
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    // An empty title falls back to the localized "Untitled" so the row is never
                    // blank.
                    val title = chapter.title.ifEmpty { Localizer.localize("Untitled") }
                    AppText(
                        text = title,
                        fontWeight = if (chapter.id == editor.chapterId) {
                            FontWeight.Bold
                        } else {
                            null
                        },
                        maxLines = 1,
                    )
                }
                TextButton(onClick = { onChapterSelected(chapter.id) }) {
                    ButtonLabels.renameManuscriptLabel()
                }
                // Both move buttons are disabled at the ends, so moveChapter never gets an index
                // outside 0 until size - 1. For example, the first row cannot target -1.
                IconButton(
                    onClick = { editor.moveChapter(index, index - 1) },
                    enabled = index > 0,
                ) {
                    ButtonLabels.moveUpIcon()
                }
                IconButton(
                    onClick = { editor.moveChapter(index, index + 1) },
                    enabled = index < chapters.size - 1,
                ) {
                    ButtonLabels.moveDownIcon()
                }
                // The delete button is hidden when a single chapter remains, so this list can
                // never remove the last chapter.
                if (chapters.size > 1) {
                    // Clicking delete only records the chapter in the shared state and removes
                    // nothing; deletion is left to whoever watches that state.
                    IconButton(onClick = { state.onChapterClicked(chapter) }) {
                        chapter.chapterDeleteIcon()
                    }
                }
            }
        }
    }
}

@Composable
fun Manuscript.Chapter.chapterDeleteIcon() {
    val description = Localizer.localize("Delete chapter")
    Icon(Icons.Default.Delete, contentDescription = description, tint = CalibreRose)
}

private fun MutableState<Manuscript.Chapter?>.onChapterClicked(chapter: Manuscript.Chapter) {
    value = chapter
}
