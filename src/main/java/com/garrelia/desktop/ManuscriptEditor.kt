/*
 * Shows one chapter of a manuscript EPUB in a rich text field with a formatting toolbar, and
 * provides dialogs for the chapter list, fonts, renaming, leaving with unsaved changes and
 * creating a new manuscript. ManuscriptScreen gets its ManuscriptEditor from createManuscript,
 * which reads the local EPUB and wires saving back through addBookToManuscript and
 * fixExpectedFileSize. The editor's update callback bumps a revision counter, and values read
 * under that counter (text, selection, styles, chapters, pictures) are rebuilt from the editor on
 * each change. Field edits go the other way through update. LocalBookCreator and BookFileAppender
 * write a sample EPUB and a cover, and loadRecord and openManuscript register the resulting record
 * with the app state.
 */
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
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.model.BookRecord
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.manuscript.ManuscriptBook
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.notebook.PageStyle
import java.util.UUID
import org.jetbrains.skia.Image
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.garrelia.core.manuscript.NotManuscriptException
import java.awt.Color as AwtColor
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Text
import java.net.URI
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.ui.text.font.FontFamily
import com.garrelia.core.manuscript.BlockKind
import com.garrelia.core.manuscript.StyledText
import com.garrelia.core.manuscript.WordStyle
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.Check
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.ArrowDownward

@Composable
fun ManuscriptScreen(book: BookRecord) {
    val ctl = LocalAppState.current
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // The load either yields a usable editor or does not, and the failed
    // outcome is held rather than thrown.
    val editorResult = remember(book.id) {
        // The result is remembered under book.id, so the file is read once per book, and a failed
        // open stays on screen until a different book is shown.
        runCatching { createManuscript(ctl, book) }
    }
    val editor = editorResult.getOrNull()
    // Without an editor, only the title and the failure's message are shown; a missing message
    // fills the placeholder with an empty string.
    if (editor == null) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            ErrorMessageCard(book.title)
            Text(
                localized("The manuscript could not be opened: %1\$@", editorResult.exceptionOrNull()?.message ?: ""),
                Modifier.padding(24.dp),
            )
        }
        // Returning here skips every remember and effect below, so none of the editing state
        // exists for a book that failed to open.
        return
    }

    // Bumped whenever the editor reports a change; reading it subscribes to those changes.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on the editor, so the listener is installed once per editor; on dispose, the null
    // passes through the onChange setter, which stores an empty lambda, so later editor changes no
    // longer touch this screen's counter.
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
    // Reading revision inside let ties this value to the counter, so it is re-read from the editor
    // after every reported change; the same pattern is used for the styles, pictures and chapter
    // list below.
    val currentChapter = revision.let { editor.currentChapter }

    // Image pixels keyed by resource name, loaded once each.
    val images = remember { mutableStateMapOf<String, ImageBitmap>() }
    // The latest layout from onTextLayout, used only to find where each picture's line ends.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Width in pixels from onSizeChanged; it stays 0 until the field is first measured, which
    // computeImageSize treats as no width limit.
    var editorWidth by remember { mutableIntStateOf(0) }
    // Whether the caret sits at the start of the selection rather than its end.
    var selectionReversed by remember { mutableStateOf(false) }
    // Non-null while an input-method composition is in progress, so leaving focus can commit it.
    var pendingComposition by remember { mutableStateOf<TextRange?>(null) }

    // This set is the key of the effect below, so the loader relaunches only when the set of
    // picture names in the chapter changes.
    val imageNames = revision.let { editor.document.images.map { it.second }.toSet() }
    LaunchedEffect(imageNames) {
        // Names already in the map are skipped, so each picture is decoded once; a name whose
        // loader returns null is not stored and is tried again the next time the effect runs.
        for (name in imageNames) {
            if (images.containsKey(name)) continue
            // Decoding runs on the IO dispatcher, and the map is written back on the effect's own
            // context.
            val bitmap = withContext(Dispatchers.IO) { BitmapLoader(editor, name)(this) }
            if (bitmap != null) images[name] = bitmap
        }
    }
    // Line height reserved in the text for each loaded image.
    val imageSizes = imageNames.mapNotNull { name ->
        images[name]?.let { bitmap ->
            name to with(density) { computeImageSize(density, editorWidth, bitmap).second.dp.toSp() }
        }
    }.toMap()

    // The field value is rebuilt only when revision changes, from the editor's text, selection and
    // composition. When the user dragged backwards, the range is flipped so the caret stays where
    // they left it; for example, an editor selection of 3..8 with selectionReversed true becomes
    // TextRange(8, 3), with the caret at 3.
    val fieldValue = remember(revision) {
        val selection = if (selectionReversed) {
            TextRange(editor.selection.end, editor.selection.start)
        } else {
            TextRange(editor.selection.start, editor.selection.end)
        }
        TextFieldValue(editor.getTextContent(), selection, editor.composition?.let { TextRange(it.start, it.end) })
    }
    val placeholderColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The transformation is rebuilt when the document, the revision, the reserved image heights,
    // the font store's revision or the placeholder colour changes, so restyled text, newly loaded
    // pictures and newly added fonts all reach the display.
    val transformation = remember(
        editor.document,
        revision,
        imageSizes,
        ctl.bookmarkStore.revision,
        placeholderColor,
    ) {
        PageTextTransformation(editor.document, imageSizes, ctl.bookmarkStore::getFontFamily, placeholderColor)
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Saves first and leaves only if no save error is set afterwards; otherwise the leave
            // dialog shows the error and lets the user choose.
            TextButton(onClick = {
                editor.save()
                if (editor.saveError == null) nav.removeLastItem() else leaveConfirmShown = true
            }) {
                Text(localized("Done"))
            }
            // The current chapter's title doubles as the rename button and takes all remaining
            // width in the row.
            TextButton(
                onClick = { renamingChapterId = currentChapter.id },
                modifier = Modifier.weight(1f),
            ) {
                Text(currentChapter.title)
            }
            TextButton(onClick = { outlineShown = true }) {
                Text(localized("Chapters"))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Block and inline styles are read under revision so the toggle states follow each
            // reported edit or caret move.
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
                active = blockStyle is BlockKind.Heading,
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
            // The as? cast gives null for any block that is not a list item, so the comparison is
            // false and the button shows as off.
            ToolbarButton(
                Icons.AutoMirrored.Outlined.FormatListBulleted,
                localized("Bulleted List"),
                active = (blockStyle as? BlockKind.ListItem)?.style == Manuscript.ListKind.bulleted,
                onClick = { editor.toggleList(Manuscript.ListKind.bulleted) },
            )
            ToolbarButton(
                Icons.Outlined.FormatListNumbered,
                localized("Numbered List"),
                active = (blockStyle as? BlockKind.ListItem)?.style == Manuscript.ListKind.numbered,
                onClick = { editor.toggleList(Manuscript.ListKind.numbered) },
            )
            // Outdent and indent change the list level by -1 and +1.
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
            // Opens a file chooser; the picture is added later, once it has been encoded off the
            // main thread.
            ToolbarButton(
                Icons.Outlined.ImageIcon,
                localized("Picture"),
                onClick = {
                    addPicture(scope, ctl, editor)
                },
            )
            // While a save error is set, it is shown here with a Retry button that calls save
            // again.
            editor.saveError?.let { error ->
                Text(
                    error,
                    Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { editor.save() }) {
                    Text(localized("Retry"))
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
            // The text column is capped at 760dp and centred; pictures are positioned inside this
            // same box.
            Box(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            ) {
                // The direction of the selection and the composition are kept here before the text
                // goes to the editor. The editor gets the selection as min and max, so it always
                // receives start <= end, and the direction is restored when the next field value
                // is built.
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
                                // When focus leaves mid-composition, the composition is ended
                                // while its text is kept, so no half-composed range stays marked.
                                pendingComposition = null
                                editor.commitComposition()
                            }
                        }
                        .onSizeChanged { editorWidth = it.width }
                        .onPreviewKeyEvent { event ->
                            event.type == KeyEventType.KeyDown &&
                                handleKeyShortcut(editor, event, selectionReversed) { selectionReversed = it }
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
                // Pictures are drawn only while the laid-out text has the same length as the
                // editor's text, which skips frames where the layout still belongs to an earlier
                // edit and offsets would fall on the wrong lines.
                if (layout != null && layout.layoutInput.text.length == editor.text.length) {
                    for ((offset, name) in revision.let { editor.document.images }) {
                        val bitmap = images[name] ?: continue
                        val (width, height) = computeImageSize(density, editorWidth, bitmap)
                        // The picture's bottom edge is aligned with the bottom of the line holding
                        // its offset, the line whose height the transformation enlarged for it.
                        val lineBottom = layout.getLineBottom(layout.getLineForOffset(offset))
                        // computeImageSize gives dp values; they are turned into pixels for the
                        // offset and kept as dp for size. Example: editorWidth 1000px and widthPx
                        // 600 give an x offset of (1000 - 600) / 2 = 200, so the picture is
                        // centred.
                        val widthPx = with(density) { width.dp.toPx() }
                        val heightPx = with(density) { height.dp.toPx() }
                        Box(
                            Modifier
                                .offset {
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
                            // The close button in the picture's top-right corner deletes the
                            // picture at this offset.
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
            // The blank area under the text moves the caret to the end and focuses the field,
            // giving a large target below the last line.
            Spacer(
                Modifier
                    .height(200.dp)
                    .fillMaxWidth()
                    .clickable {
                        editor.moveCaretToEnd()
                        focusRequester.requestFocus()
                    },
            )
        }
    }
    if (outlineShown) {
        // The revision is passed so the dialog re-reads the chapter list after moves, additions
        // and deletions.
        ChapterOutlineDialog(
            editor,
            revision,
            onDismiss = { outlineShown = false },
            onRenameChapter = { renamingChapterId = it },
        )
    }
    if (fontPickerShown) {
        // Picking a name applies that font to the selection and closes the picker; picking the
        // Default entry passes null.
        FontPickerDialog(
            ctl.bookmarkStore,
            editor.inlineStyle.fontName,
            onDismiss = { fontPickerShown = false },
        ) { name ->
            editor.applyFont(name)
            fontPickerShown = false
        }
    }
    // The draft title is seeded from the chapter's current title when the dialog first appears,
    // and is empty if no chapter has that id. The editor is renamed only on confirm.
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
                    Text(localized("Rename"))
                }
            },
            dismissButton = {
                TextButton(onClick = { renamingChapterId = null }) {
                    Text(localized("Cancel"))
                }
            },
            title = { Text(localized("Rename Chapter")) },
            text = {
                OutlinedTextField(chapterTitle, { chapterTitle = it })
            },
        )
    }
    // Shown when saving on Done left an error. Keep Editing only closes the dialog, while Leave
    // pops the screen without saving again.
    if (leaveConfirmShown) {
        AlertDialog(
            onDismissRequest = { leaveConfirmShown = false },
            confirmButton = {
                TextButton(onClick = { leaveConfirmShown = false }) {
                    Text(localized("Keep Editing"))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    leaveConfirmShown = false
                    nav.removeLastItem()
                }) {
                    Text(localized("Leave"))
                }
            },
            title = { Text(localized("Unsaved Changes")) },
            text = { Text(editor.saveError ?: "") },
        )
    }
}

/**
 * The let-free also runs before applyFont, so a named family's files are loaded through
 * FontEmbedder and embedded in the book before the font is applied; a null title embeds nothing
 * and applies no font.
 */
private fun applyTitle(editor: ManuscriptEditor, appState: AppState, title: String?) {
    editor.applyFont(
        title?.also { editor.addEmbeddedFonts(title, FontEmbedder.load(title, appState.bookmarkStore.getFamilyFiles(title))) })
}

/** Lets the user pick an image file, reads it off the main thread and adds it to the
 * editor; a file that cannot be read as a picture gets a message instead.
 */
private fun addPicture(scope: CoroutineScope, appState: AppState, editor: ManuscriptEditor) {
    // The chosen file is read right after the dialog is made visible, so this depends on the
    // dialog blocking until it closes; a cancelled dialog leaves file null, and nothing happens.
    val chooser = createFileDialog(Localizer.localize("Add a Picture"), FileDialog.LOAD)
    chooser.isVisible = true
    chooser.file?.let { name ->
        val picture = File(chooser.directory, name)
        scope.launch {
            // Decoding and re-encoding run on the IO dispatcher; the result is a generated
            // resource name and the JPEG bytes.
            val jpeg = withContext(Dispatchers.IO) { encodeImage(picture) }
            when {
                // A null result, meaning unreadable or not an image, gives the user a message
                // instead of a resource.
                jpeg == null -> appState.showMessage(Localizer.localize("That file is not a picture this app reads."))
                else -> editor.addResource(jpeg.first, jpeg.second)
            }
        }
    }
}

/** What an image is drawn at: its own width, capped to the container's width once that
 * is known, with the height keeping the image's aspect ratio.
 */
private fun computeImageSize(density: Density, containerWidth: Int, bitmap: ImageBitmap): Pair<Float, Float> {
    // The container width is turned into dp; a non-positive width (not yet measured) becomes null,
    // which means no cap. Example: a 1200x800 bitmap in a 600dp container gives width 600 and
    // height 800 * 600 / 1200 = 400. The bitmap's pixel counts are used as dp, and
    // coerceAtLeast(1) keeps a zero-width bitmap from dividing by zero.
    val available = with(density) { containerWidth.toDp().value }
        .takeIf { it > 0f }
    val width = minOf(bitmap.width.toFloat(), available ?: bitmap.width.toFloat())
    return width to (bitmap.height * width / bitmap.width.coerceAtLeast(1))
}

private fun clearFlag(state: MutableState<Boolean>) { writeFlagB(state, false) }

/**
 * Applies the named font, loading and embedding its files first, then clears the flag.
 */
private fun saveRecordAndClear(editor: ManuscriptEditor, appState: AppState,
                                showRecord: MutableState<Boolean>, recordAttr: String) {
    applyTitle(editor, appState, recordAttr)
    clearFlag(showRecord)
}

/**
 * Plain accessors over the draft title state, shared by the rename buttons and field below.
 */
private fun readDraftText(state: MutableState<String>): String = state.value
private fun writeDraftText(state: MutableState<String>, value: String) { state.value = value }
private fun resetDraftText(state: MutableState<String?>) { writeText(state, null) }

@Composable
private fun DraftSaveButton(editor: ManuscriptEditor, chapter: String,
                             editingName: MutableState<String?>, draftName: MutableState<String>) {
    // Save renames the chapter with the draft text and then clears the editing id.
    TextButton(
        onClick = { saveDraftAndClear(editor, chapter, editingName, draftName) },
        content = ManuscriptEditorComposables.renameLabel
    )
}

/**
 * The rename comes before clearing the id, so the draft is read while the dialog's state is still
 * set.
 */
private fun saveDraftAndClear(editor: ManuscriptEditor, chapter: String,
                               editingName: MutableState<String?>, draftName: MutableState<String>) {
    editor.renameChapter(chapter, readDraftText(draftName))
    resetDraftText(editingName)
}

@Composable
private fun ClearDraftButton(editingName: MutableState<String?>) {
    TextButton(
        onClick = { clearDraftAction(editingName) },
        content = ManuscriptEditorComposables.cancelLabel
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
        content = ManuscriptEditorComposables.stayLabel
    )
}

private fun dismissPanelAction(showLeavePanel: MutableState<Boolean>) { writeFlagC(showLeavePanel, false) }

@Composable
private fun ConfirmButton(screenNav: NavigationState, showLeavePanel: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmAndDismiss(screenNav, showLeavePanel) },
        content = ManuscriptEditorComposables.leaveWithoutSavingLabel
    )
}

/**
 * Hides the panel and then leaves the screen.
 */
private fun confirmAndDismiss(screenNav: NavigationState, showLeavePanel: MutableState<Boolean>) {
    writeFlagC(showLeavePanel, false)
    screenNav.removeLastItem()
}

@Composable
private fun ManuscriptTitleText(editor: ManuscriptEditor) {
    Text(text = editor.saveError ?: "")
}

// The Boolean passed in is ignored; only the action runs.
private fun runAction(action: () -> Unit, divider: Boolean) { action() }

@Composable
private fun ToolIcon(vector: ImageVector, description: String) {
    Icon(imageVector = vector, contentDescription = description)
}

private fun readInputText(state: MutableState<String?>): String? = state.value
private fun writeInputText(state: MutableState<String?>, value: String?) { state.value = value }

@Composable
private fun ChaptersCloseButton(onClose: () -> Unit) {
    TextButton(
        onClick = onClose,
        content = ManuscriptEditorComposables.editDoneLabel
    )
}

@Composable
private fun ChaptersConfirmButton(editor: ManuscriptEditor, onDone: () -> Unit) {
    TextButton(
        onClick = { finishChapters(editor, onDone) },
        content = ManuscriptEditorComposables.addChapterLabel
    )
}

/**
 * Adds a chapter and then closes the dialog.
 */
private fun finishChapters(editor: ManuscriptEditor, onDone: () -> Unit) { editor.addChapter(); onDone() }

@Composable
fun ChaptersDialogContent(
    chapters: List<Manuscript.Chapter>,
    editor: ManuscriptEditor,
    onDone: () -> Unit,
    onChapterSelected: (String) -> Unit,
    state: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .width(480.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Each row offers select, rename, move up, move down and, when allowed, delete; index is
        // the chapter's position in the list passed in.
        chapters.forEachIndexed { index, chapter ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Switching chapter also closes the dialog.
                TextButton(
                    onClick = {
                        editor.switchChapter(chapter.id)
                        onDone()
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    val title = chapter.title.ifEmpty { Localizer.localize("Untitled") }
                    Text(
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
                // Move up is disabled at index 0 and move down at the last index; with three
                // chapters, the row at index 2 can only move up.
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
                // Delete is offered only while there is more than one chapter, so this list never
                // removes the last one.
                if (chapters.size > 1) {
                    // This calls the top-level onChapterClicked: a chapter with content is held in
                    // state for the confirm dialog, and an empty chapter is removed at once.
                    IconButton(onClick = { onChapterClicked(editor, chapter, state) }) {
                        // The call on a receiver resolves to the public extension with the filled
                        // Delete icon, not to the private function that takes the chapter as an
                        // argument.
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
    Icon(Icons.Default.Delete, contentDescription = description, tint = MaterialTheme.colorScheme.error)
}

/**
 * Holds the given chapter in this state.
 */
private fun MutableState<Manuscript.Chapter?>.onChapterClicked(chapter: Manuscript.Chapter) {
    value = chapter
}

/**
 * Decodes a named picture resource from the editor with Skia. It returns null when the editor has
 * no bytes under that name or when decoding throws; the scope argument is not used.
 */
internal class BitmapLoader(private val editor: ManuscriptEditor, private val resourceName: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? {
        val bytes = editor.resources[resourceName] ?: return null
        return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
}

// Resets the update listener and flushes pending edits, ignoring any failure while saving.
internal class ListenerDisposable(
    private val editor: ManuscriptEditor,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        editor.onUpdate = NoOpAction
        runCatching { editor.flushSave() }
    }
}

internal class ManuscriptCreator(
    private val controller: LibraryController,
    private val titleState: MutableState<String>,
    private val navigation: NavigationState
) : suspend (CoroutineScope) -> Unit {
    /**
     * The title is read when the block runs, not when it was created, so the text present at the
     * moment of launch is used. Success opens the new manuscript's screen, and any failure becomes
     * a status message that carries the error's message.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            val title = titleState.value
            loadRecord(controller, title)
        }.onSuccess { record ->
            navigation.push(DesktopScreen.Manuscript(record))
        }.onFailure { error ->
            controller.statusMessage = Localizer.localize("The manuscript could not be made: %1\$@", error.message)
        }
    }
}

/**
 * Falls back to the file's own name with null bytes when the file cannot be read as an image.
 */
internal class ReadFileContents(private val file: File) : suspend (CoroutineScope) -> Pair<String, ByteArray?> {
    override suspend operator fun invoke(scope: CoroutineScope): Pair<String, ByteArray?> = encodeImage(file) ?: (file.name to null)
}

internal class LocalBookCreator(private val title: String) : suspend (CoroutineScope) -> BookRecord {
    override suspend operator fun invoke(scope: CoroutineScope): BookRecord {
        // Creates a new local book. The id is "local-" plus a random UUID, the EPUB goes in that
        // id's folder under a name made from the title, and it is written with no resources, no
        // authors, the default-locale language and no cover bytes. A cover rendered from the title
        // is stored separately under the id. The file is written before its length is read, so
        // both size fields match the written EPUB.
        val id = "local-${UUID.randomUUID()}"
        val directory = File(AppDirectories.localDir, id).apply { mkdirs() }
        val file = File(directory, sanitizeFileName(title))
        val book = Manuscript.createSample(Localizer.localize("Chapter 1"))
        ManuscriptBook.writeBook(book, emptyMap(), title, emptyList(), resolveLanguage(null), null, file)
        val cover = File(AppDirectories.coversDir, "$id.img").apply { parentFile.mkdirs() }
        cover.writeBytes(CoverImageRenderer.renderCoverImage(title, PageStyle.plain))
        return BookRecord(
            id = id,
            title = title,
            files = listOf(BookFile("EPUB", BookFormat.epub, file.toURI().toString(), file.length())),
            coverURL = cover.toURI().toString(),
            updatedAt = System.currentTimeMillis(),
            fileSizeBytes = file.length(),
            libraryID = "local:"
        )
    }
}

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}

internal class BookFileAppender(private val record: BookRecord) : suspend (CoroutineScope) -> BookRecord {
    /**
     * Gives an existing record a fresh sample manuscript EPUB in its own folder, written with the
     * record's title, authors and language. An existing cover URL is kept, and one is rendered
     * only when absent. The new EPUB entry is appended to the record's files, and the record's
     * size is set to that file's length.
     */
    override suspend operator fun invoke(scope: CoroutineScope): BookRecord {
        val directory = File(AppDirectories.localDir, record.id).apply { mkdirs() }
        val file = File(directory, sanitizeFileName(record.title))
        val book = Manuscript.createSample(Localizer.localize("Chapter 1"))
        ManuscriptBook.writeBook(book, emptyMap(), record.title, record.authors, resolveLanguage(record), null, file)
        val cover = record.coverURL ?: run {
            val image = File(AppDirectories.coversDir, "${record.id}.img").apply { parentFile.mkdirs() }
            image.writeBytes(CoverImageRenderer.renderCoverImage(record.title, PageStyle.plain))
            image.toURI().toString()
        }
        return record.copy(
            files = record.files + BookFile("EPUB", BookFormat.epub, file.toURI().toString(), file.length()),
            coverURL = cover,
            fileSizeBytes = file.length()
        )
    }
}

/**
 * A title that is blank after trimming becomes the localized "Manuscript". The files are written
 * on the IO dispatcher, and the record is added to the library on the main dispatcher.
 */
suspend fun loadRecord(state: AppState, rawInput: String): BookRecord {
    val title = rawInput.trim().ifEmpty { localized("Manuscript") }
    val record = withContext(Dispatchers.IO) { LocalBookCreator(title)(this) }
    withContext(Dispatchers.Main) { state.addBook(record) }
    return record
}

/**
 * Throws NotManuscriptException unless canExport passes. Otherwise an EPUB is appended on the IO
 * dispatcher and the library record is replaced on the main dispatcher.
 */
suspend fun openManuscript(state: AppState, record: BookRecord): BookRecord {
    if (!canExport(state, record)) throw NotManuscriptException()
    val opened = withContext(Dispatchers.IO) { BookFileAppender(record)(this) }
    withContext(Dispatchers.Main) { state.updateBook(opened) }
    return opened
}

fun canExport(state: AppState, record: BookRecord): Boolean = isMissingFiles(state, record)

/**
 * Returns the book's manuscript EPUB, or null when the record is not local, has no EPUB entry, has
 * no local file, or its file holds no manuscript. The app state's copy of the record is preferred,
 * since it may list files added after this record was captured.
 */
fun findEpubFile(
    state: AppState,
    record: BookRecord,
): File? {
    if (!record.isLocal) return null
    val current = state.recentBooks.firstOrNull { it.id == record.id } ?: record
    val epubFile = current.files.firstOrNull { it.format == BookFormat.epub } ?: return null
    val file = state.findLocalFile(record = record, bookFile = epubFile) ?: return null
    return if (ManuscriptBook.containsManuscript(file)) file else null
}

/**
 * Throws NotManuscriptException when there is no manuscript EPUB, and lets any read error from
 * readBook propagate to the screen's runCatching. The returned editor writes saves back into the
 * same EPUB through addBookToManuscript, refreshes the recorded file size after changes, and names
 * new chapters with formatChapterTitle.
 */
fun createManuscript(
    state: AppState,
    record: BookRecord,
): ManuscriptEditor {
    val epubFile = findEpubFile(state, record) ?: throw NotManuscriptException()
    val loaded = ManuscriptBook.readBook(epubFile)
    return ManuscriptEditor(
        book = loaded,
        scope = state.getScope(),
        saveAction = { manuscript, pictures, fonts -> addBookToManuscript(state, record, epubFile, manuscript, pictures, fonts) },
        onChanged = { fixExpectedFileSize(state, record, epubFile) },
        newChapterNamer = ::formatChapterTitle,
    )
}

// Scales the image down to at most 1600 px on its longer side and re-encodes it as JPEG on a white background.
private fun encodeImage(file: File): Pair<String, ByteArray>? {
    // ImageIO returns null for formats it cannot read, and exceptions are caught; both end in
    // null.
    val source = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
    // min caps the scale at 1.0, so images are never enlarged. A 4000x3000 image gives 1600 / 4000
    // = 0.4 and becomes 1600x1200, while an 800x600 image stays 800x600.
    val scale = min(1.0, 1600.0 / max(source.width, source.height))
    val scaled =
        BufferedImage(
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_RGB,
        )
    scaled.createGraphics().apply {
        // The RGB target has no alpha, so the canvas is painted white first and any transparent
        // areas come out white rather than black.
        color = AwtColor.WHITE
        fillRect(0, 0, scaled.width, scaled.height)
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(source, 0, 0, scaled.width, scaled.height, null)
        dispose()
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(scaled, "jpg", out)
    // The name is "img-", then the first eight characters of a hyphen-free random UUID, then
    // ".jpg".
    val name = "img-" + UUID.randomUUID().toString().replace("-", "").take(8) + ".jpg"
    return name to out.toByteArray()
}

private fun handleKeyShortcut(
    editor: ManuscriptEditor,
    event: KeyEvent,
    autoScroll: Boolean,
    onMoved: (Boolean) -> Unit,
): Boolean {
    // Shortcuts need Ctrl or Meta and no Alt; anything else returns false so the field handles the
    // key itself.
    if ((!event.isCtrlPressed && !event.isMetaPressed) || event.isAltPressed) return false
    when (event.key) {
        Key.I -> editor.applyItalicStyle()
        Key.B -> editor.applyBoldStyle()
        // Shift+Z and Y both redo, and plain Z undoes.
        Key.Z -> if (event.isShiftPressed) editor.redo() else editor.undo()
        Key.Y -> editor.redo()
        // Home and End go to the editor's selectFromEdge. Shift extends the selection, and the
        // anchor offset is the selection's end when the flag passed in is true, otherwise its
        // start. The Boolean it returns is handed to onMoved, which the screen stores as the
        // selection direction.
        Key.MoveHome, Key.MoveEnd -> {
            onMoved(
                editor.selectFromEdge(
                    fromEnd = event.key == Key.MoveEnd,
                    extend = event.isShiftPressed,
                    offset = if (autoScroll) editor.selection.end else editor.selection.start,
                ),
            )
        }
        else -> return false
    }
    return true
}

/**
 * Each character from the set of path and reserved characters becomes '-', and the result is cut
 * to 80 characters; a blank result falls back to "Manuscript". Example: "A/B: C" becomes "A-B-
 * C.epub".
 */
private fun sanitizeFileName(title: String): String {
    val cleaned =
        title.map { ch -> if (ch in "/\\:?%*|\"<>") '-' else ch }
            .joinToString("")
            .take(80)
    return (cleaned.ifBlank { "Manuscript" }) + ".epub"
}

/**
 * Uses the record's first language, then the default locale's language, and "und" when that is
 * empty.
 */
private fun resolveLanguage(record: BookRecord?): String = record?.languages?.firstOrNull() ?: Locale.getDefault().language.ifEmpty { "und" }

/** Standard format for a chapter's heading: "Chapter %1$@" (translatable). */
private fun formatChapterTitle(number: Int): String =
    Localizer.localize("Chapter %1\$@", number)

@Composable
private fun ToolbarButton(
    icon: ImageVector,
    contentDescription: String,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The toggle's new checked value is ignored and only onClick runs. The shown state comes back
    // through active when the editor's change recomposes the screen.
    FilledIconToggleButton(checked = active, onCheckedChange = { onClick() }, enabled = enabled) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/**
 * Chapters dialog; while a chapter is pending deletion a second dialog asks
 * to confirm it.
 */
@Composable
private fun ChapterOutlineDialog(
    editor: ManuscriptEditor,
    revision: Int,
    onDismiss: () -> Unit,
    onRenameChapter: (String) -> Unit,
) {
    // Chapter pending deletion; the confirm dialog shows while it is set.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // The delegate and the content share one state object, so the content's delete button setting
    // an id makes the confirm dialog below appear.
    var pendingDeleteID by pendingDelete
    // The chapter list is read under the given revision.
    val chapters = revision.let { editor.manuscript.chapters }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ChaptersCloseButton(onDismiss) },
        dismissButton = { ChaptersConfirmButton(editor, onDismiss) },
        title = ManuscriptEditorComposables.chaptersTitleLabel,
        text = {
            ChaptersDialogContent(
                chapters,
                editor,
                onDismiss,
                onRenameChapter,
                pendingDelete,
            )
        },
    )
    // The title is looked up fresh and is empty if the chapter is gone; confirming removes the
    // chapter and cancelling only clears the id.
    pendingDeleteID?.let { chapterID ->
        val chapterTitle = editor.manuscript.chapters.firstOrNull { it.id == chapterID }?.title ?: ""
        AlertDialog(
            onDismissRequest = { pendingDeleteID = null },
            confirmButton = { deleteChapterButton(editor, chapterID, pendingDelete) },
            dismissButton = { closeButton(pendingDelete) },
            title = {
                deleteConfirmText(chapterTitle)
            },
            text = ManuscriptEditorComposables.deleteWarningText,
        )
    }
}

/**
 * Dialog for creating a new manuscript.
 */
@Composable
fun NewManuscriptDialog(onDismiss: () -> Unit) {
    // The title typed here stays in a state object that outlives the dialog, because creation
    // reads it only when the launched block runs.
    val ctrl = LocalAppState.current
    val onAction = LocalActions.current
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { saveButton(onDismiss, ctrl, onAction, name) },
        dismissButton = { cancelButton(onDismiss) },
        title = ManuscriptEditorComposables.newManuscriptText,
        text = { newManuscriptForm(name) },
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
    fonts: Map<String, ByteArray>,
) {
    // Writes the manuscript, its resources and its fonts into the EPUB using the library's latest
    // title, authors and language. The cover is read from the record's cover URL as a file URI,
    // and any failure, such as a missing file or a URI that is not a file, gives no cover.
    val current = ctrl.recentBooks.find { it.id == book.id } ?: book
    val cover = current.coverURL
        ?.let { runCatching { File(URI(it)).readBytes() }.getOrNull() }
    ManuscriptBook.writeBook(
        manuscript,
        files,
        title = current.title,
        authors = current.authors,
        language = resolveLanguage(current),
        cover = cover,
        file = epub,
        fonts = fonts,
    )
}

/** Stores the written EPUB's current size on the library record's EPUB files. */
private fun fixExpectedFileSize(
    ctrl: LibraryController,
    book: BookRecord,
    epub: File,
) {
    // Does nothing when the book is no longer in the library. Otherwise every EPUB entry of the
    // record takes the file's current length.
    val current = ctrl.recentBooks.find { it.id == book.id } ?: return
    val updatedFiles = current.files.map { f ->
        if (f.format == BookFormat.epub) f.copy(sizeBytes = epub.length()) else f
    }
    ctrl.updateBook(current.copy(files = updatedFiles))
}

/** Ask before deleting a chapter that has content; delete an empty one at once. */
private fun onChapterClicked(
    editor: ManuscriptEditor,
    chapter: Manuscript.Chapter,
    editing: MutableState<String?>,
) {
    // Storing the id shows the confirm dialog; a chapter without content is removed without
    // asking.
    if (editor.hasChapterContent(chapter.id)) {
        writeInputText(editing, chapter.id)
    } else {
        editor.removeChapter(chapter.id)
    }
}

/**
 * JvmName keeps this function from clashing on the JVM with the extension of the same name, since
 * both take a Chapter as their first parameter.
 */
@Composable
@JvmName("chapterDeleteIconOf")
private fun chapterDeleteIcon(chapter: Manuscript.Chapter) = Icon(
    imageVector = Icons.Outlined.DeleteOutline,
    contentDescription = Localizer.localize("Delete %1\$@", chapter.title),
    tint = MaterialTheme.colorScheme.error,
)

private fun clearSelection(state: MutableState<String?>) = writeInputText(state, null)

/**
 * The click handler is remembered per editor and chapter id; it removes the chapter and then
 * clears the pending id, which closes the confirm dialog.
 */
@Composable
private fun deleteChapterButton(
    editor: ManuscriptEditor,
    chapterId: String,
    editing: MutableState<String?>,
) = TextButton(
    onClick = remember(editor, chapterId) {
        { confirmChapterDelete(editor, chapterId, editing) }
    },
    content = { Text(text = Localizer.localize("Delete")) },
)

private fun confirmChapterDelete(
    editor: ManuscriptEditor,
    chapterId: String,
    editing: MutableState<String?>,
) {
    // Removal comes before clearing, so the dialog closes only after the chapter is gone.
    editor.removeChapter(chapterId)
    writeInputText(editing, null)
}

@Composable
private fun closeButton(editing: MutableState<String?>) = TextButton(
    onClick = remember { { dismissDialog(editing) } },
    content = { Text(text = Localizer.localize("Cancel")) },
)

private fun dismissDialog(editing: MutableState<String?>) = writeInputText(editing, null)

@Composable
private fun deleteConfirmText(title: String) = Text(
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
    content = { Text(text = Localizer.localize("Create")) },
)

/**
 * The dialog is dismissed first. Creation runs on the app state's scope, which is not tied to the
 * dialog, so it continues after the dialog leaves composition.
 */
private fun submitManuscript(
    onDismiss: () -> Unit,
    appState: AppState,
    title: MutableState<String>,
    dispatcher: ActionDispatcher,
) {
    onDismiss()
    // ManuscriptCreator is itself the suspend block and receives the launched coroutine's scope as
    // its argument.
    appState.scope.launch(block = ManuscriptCreator(appState, title, dispatcher))
}

@Composable
private fun cancelButton(onDismiss: () -> Unit) =
    TextButton(onClick = onDismiss, content = { Text(text = Localizer.localize("Cancel")) })

@Composable
private fun newManuscriptForm(title: MutableState<String>) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    Text(text = Localizer.localize("A book you write, chapter by chapter, kept as an EPUB."))
    OutlinedTextField(
        value = readTitleText(title),
        onValueChange = remember { { value: String -> setText(title, value) } },
        modifier = Modifier.width(360.dp),
        label = { Text(text = Localizer.localize("Title")) },
        singleLine = true,
    )
}

// ---- The manuscript editor under the names this screen reads it by ----

private var ManuscriptEditor.onChange: (() -> Unit)?
    get() = onUpdate
    set(value) {
        // A null value becomes an empty lambda, so onUpdate is never null and the getter never
        // returns null.
        onUpdate = value ?: {}
    }

private val ManuscriptEditor.currentChapter: Manuscript.Chapter get() = getCurrentChapter()

/** The chapter's text with its marks and pictures. */
private val ManuscriptEditor.document: StyledText get() = text

private val StyledText.images: List<Pair<Int, String>> get() = pictures()

/**
 * The Done button reads saveError right after this call, which presumes the save has finished by
 * the time it returns.
 */
private fun ManuscriptEditor.save() = saveBlocking()

private val ManuscriptEditor.blockStyle: BlockKind get() = currentBlockKind()

private val BlockKind.ListItem.style: Manuscript.ListKind get() = kind

private val ManuscriptEditor.inlineStyle: WordStyle get() = getToolbarState()

private val WordStyle.fontName: String? get() = font

private val ManuscriptEditor.canUndo: Boolean get() = hasUndo()

private val ManuscriptEditor.canRedo: Boolean get() = hasRedo()

private fun ManuscriptEditor.toggleHeading() = cycleHeading()

private fun ManuscriptEditor.toggleBold() = applyBoldStyle()

private fun ManuscriptEditor.toggleItalic() = applyItalicStyle()

private fun ManuscriptEditor.toggleList(kind: Manuscript.ListKind) = toggleListKind(kind)

private fun ManuscriptEditor.outdent() = adjustListLevel(-1)

private fun ManuscriptEditor.indent() = adjustListLevel(1)

/** Hands the field's new text, selection and composition to the editor. */
private fun ManuscriptEditor.update(newText: String, start: Int, end: Int, composition: TextRange?) =
    applyTextChange(newText, start, end, composition?.let { com.garrelia.core.reader.TextRange(it.min, it.max) })

/** Ends the composition in progress, keeping the text it left. */
private fun ManuscriptEditor.commitComposition() =
    applyTextChange(getTextContent(), selection.start, selection.end, null)

/** Deletes the picture at [offset]. */
private fun ManuscriptEditor.removeImage(offset: Int) = removePicture(offset)

/**
 * Sets a collapsed selection at the text's length.
 */
private fun ManuscriptEditor.moveCaretToEnd() = setSelection(com.garrelia.core.reader.TextRange(text.length, text.length))

/** The fonts a run can be set in: the book's default, or one of the fonts added in the app. */
@Composable
private fun FontPickerDialog(
    fonts: FontFamilyRepository,
    current: String?,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    // The family names are re-read when the font store's revision changes.
    val names = remember(fonts.revision) { fonts.getFamilies().map { it.name } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(localized("Cancel")) } },
        title = { Text(localized("Font")) },
        text = {
            Column(Modifier.width(360.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The leading null entry stands for the book's default font, and picking it passes
                // null on.
                for (name in listOf<String?>(null) + names) {
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(name) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each name is previewed in its own family; the Default entry keeps the
                        // theme's font.
                        Text(
                            name ?: localized("Default"),
                            Modifier.weight(1f),
                            fontFamily = name?.let { fonts.getFontFamily(it) },
                        )
                        // The check marks the current font; a null current marks the Default
                        // entry.
                        if (name == current) Icon(Icons.Outlined.Check, null)
                    }
                }
            }
        },
    )
}

/** The head of the screen when the manuscript could not be opened. */
@Composable
private fun ErrorMessageCard(title: String) {
    Row(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Outlined.WarningAmber, null, tint = MaterialTheme.colorScheme.error)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/** What assistive tools call the chapter's text field. */
private fun editorSemantics(receiver: SemanticsPropertyReceiver) {
    // Gives the text field a localized accessibility description.
    receiver.contentDescription = localized("Chapter Text")
}

// The small state writers the dialogs' buttons share.
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Labels and icons of the chapter list's buttons. */
private object ButtonLabels {
    @Composable
    fun renameManuscriptLabel() = Text(localized("Rename"))

    @Composable
    fun moveUpIcon() = Icon(Icons.Outlined.ArrowUpward, localized("Move Up"))

    @Composable
    fun moveDownIcon() = Icon(Icons.Outlined.ArrowDownward, localized("Move Down"))
}
