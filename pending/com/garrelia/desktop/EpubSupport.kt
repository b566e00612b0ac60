package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.ManuscriptBook
import com.garrelia.core.manuscript.ManuscriptEditor
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notebook.PageStyle
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.manuscript.NotManuscriptException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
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
import java.net.URI
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

internal class BitmapLoader(private val editor: ManuscriptEditor, private val resourceName: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? {
        val bytes = editor.resources[resourceName] ?: return null
        // A missing resource and bytes that Skia cannot decode both return null instead of
        // throwing.
        return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
}

// Resets the update listener and flushes pending edits, ignoring any failure while saving.
internal class ListenerDisposable(
    private val editor: ManuscriptEditor,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is swapped out before the final save, so any update raised while flushing
        // reaches the no-op and not the disposed caller.
        editor.onUpdate = NoOpAction
        runCatching { editor.flushSave() }
    }
}

internal class ManuscriptCreator(
    private val controller: LibraryController,
    private val titleState: MutableState<String>,
    private val navigation: Navigation
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure, including one while writing the record, is shown as a status message, and
        // navigation happens only on success.
        runCatching {
            val title = titleState.value
            createManuscriptRecord(controller, title)
        }.onSuccess { record ->
            navigation.push(DesktopScreen.Manuscript(record))
        }.onFailure { error ->
            controller.statusMessage = Localizer.localize("The manuscript could not be made: %1\$@", error.message)
        }
    }
}

internal class ReadFileContents(private val file: File) : suspend (CoroutineScope) -> Pair<String, ByteArray?> {
    override suspend operator fun invoke(scope: CoroutineScope): Pair<String, ByteArray?> = readFileEntry(file)
}

internal class LocalBookCreator(private val title: String) : suspend (CoroutineScope) -> BookRecord {
    override suspend operator fun invoke(scope: CoroutineScope): BookRecord {
        // The random UUID keeps each local book's directory and cover name distinct. The "local-"
        // prefix marks the id as locally created.
        val id = "local-${UUID.randomUUID()}"
        val directory = File(AppDirectories.localDir, id).apply { mkdirs() }
        val file = File(directory, normalizeTitle(title))
        val book = Manuscript.addChapter(Localizer.localize("Chapter 1"))
        ManuscriptBook.writeBook(book, emptyMap(), title, emptyList(), bookKey(null), null, file)
        // The covers directory may not exist yet, so it is created first.
        val cover = File(AppDirectories.coversDir, "$id.img").apply { parentFile.mkdirs() }
        cover.writeBytes(CoverImages.renderCoverImage(title, PageStyle.plain))
        return BookRecord(
            id = id,
            title = title,
            files = listOf(BookFile("EPUB", BookFormat.epub, file.toURI().toString(), file.length())),
            coverURL = cover.toURI().toString(),
            updatedAt = System.currentTimeMillis(),
            sizeBytes = file.length(),
            source = "local:"
        )
    }
}

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}

internal class BookFileAppender(private val record: BookRecord) : suspend (CoroutineScope) -> BookRecord {
    override suspend operator fun invoke(scope: CoroutineScope): BookRecord {
        val directory = File(AppDirectories.localDir, record.id).apply { mkdirs() }
        val file = File(directory, normalizeTitle(record.title))
        val book = Manuscript.addChapter(Localizer.localize("Chapter 1"))
        ManuscriptBook.writeBook(book, emptyMap(), record.title, record.authors, bookKey(record), null, file)
        // An existing cover is kept. A plain cover is rendered only when the record has none.
        val cover = record.coverURL ?: run {
            val image = File(AppDirectories.coversDir, "${record.id}.img").apply { parentFile.mkdirs() }
            image.writeBytes(CoverImages.renderCoverImage(record.title, PageStyle.plain))
            image.toURI().toString()
        }
        return record.copy(
            files = record.files + BookFile("EPUB", BookFormat.epub, file.toURI().toString(), file.length()),
            coverURL = cover,
            sizeBytes = file.length()
        )
    }
}

suspend fun loadRecord(state: AppState, rawInput: String): BookRecord {
    val title = rawInput.trim().ifEmpty { localized("Manuscript") }
    val record = withContext(Dispatchers.IO) { LocalBookCreator(title) }
    withContext(Dispatchers.Main) { state.addBook(record) }
    return record
}

suspend fun openManuscript(state: AppState, record: BookRecord): BookRecord {
    if (!canExport(state, record)) throw NotManuscriptException()
    val opened = withContext(Dispatchers.IO) { BookFileAppender(record) }
    withContext(Dispatchers.Main) { state.updateBook(opened) }
    return opened
}

fun canExport(state: AppState, record: BookRecord): Boolean = isMissingFiles(state, record)

fun findEpubFile(
    state: AppState,
    record: BookRecord,
): File? {
    if (!record.isLocal) return null
    // The copy in recentBooks takes precedence over the passed record, which is the fallback when
    // absent.
    val current = state.recentBooks.firstOrNull { it.id == record.id } ?: record
    val epubFile = current.files.firstOrNull { it.getFormat() == BookFormat.epub } ?: return null
    val file = state.findLocalFile(record = record, bookFile = epubFile) ?: return null
    return if (ManuscriptBook.containsManuscript(file)) file else null
}

fun createManuscript(
    state: AppState,
    record: BookRecord,
): ManuscriptEditor {
    val epubFile = findEpubFile(state, record) ?: throw NotManuscriptException()
    val loaded = ManuscriptBook.readBook(epubFile)
    return ManuscriptEditor(
        initial = loaded,
        scope = state.getScope(),
        addBook = { manuscript, title, language -> state.addBookToManuscript(record, epubFile, manuscript, title, language) },
        onSave = { state.updateEpubFileSizes(record, epubFile) },
        chapterHeading = ::formatChapterTitle,
    )
}

// Scales the image down to at most 1600 px on its longer side and re-encodes it as JPEG on a white background.
private fun encodeImage(file: File): Pair<String, ByteArray>? {
    // Returns null when the file cannot be read or is not a format ImageIO decodes.
    val source = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
    // Never upscales: a 4000x3000 image gets scale 0.4 and becomes 1600x1200, while one at or
    // under 1600 px keeps scale 1.0.
    val scale = min(1.0, 1600.0 / max(source.width, source.height))
    val scaled =
        BufferedImage(
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_RGB,
        )
    // The white fill must come before drawing, because TYPE_INT_RGB has no alpha and transparent
    // pixels would otherwise turn black.
    scaled.createGraphics().apply {
        color = Color.WHITE
        fillRect(0, 0, scaled.width, scaled.height)
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(source, 0, 0, scaled.width, scaled.height, null)
        dispose()
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(scaled, "jpg", out)
    val name = "img-" + UUID.randomUUID().toString().replace("-", "").take(8) + ".jpg"
    return name to out.toByteArray()
}

private fun handleKeyShortcut(
    editor: ManuscriptEditor,
    event: KeyEvent,
    autoScroll: Boolean,
    onMoved: (Boolean) -> Unit,
): Boolean {
    // Needs Ctrl or Meta, and any Alt combination is left alone; returning false lets the event
    // pass on.
    if ((!event.isCtrlPressed && !event.isMetaPressed) || event.isAltPressed) return false
    when (event.key) {
        Key.I -> editor.applyItalicStyle()
        Key.B -> editor.applyBoldStyle()
        Key.Z -> if (event.isShiftPressed) editor.redo() else editor.undo()
        Key.Y -> editor.redo()
        Key.MoveHome, Key.MoveEnd -> {
            onMoved(
                editor.extendSelection(
                    atEnd = event.key == Key.MoveEnd,
                    wholeWord = event.isShiftPressed,
                    from = if (autoScroll) editor.selection.end else editor.selection.start,
                ),
            )
        }
        else -> return false
    }
    // True marks the shortcut as consumed.
    return true
}

private fun sanitizeFileName(title: String): String {
    // Replaces path-reserved characters with '-' and truncates to 80 characters, so "A/B: C"
    // becomes "A-B- C.epub".
    val cleaned =
        title.map { ch -> if (ch in "/\\:?%*|\"<>") '-' else ch }
            .joinToString("")
            .take(80)
    return (cleaned.ifBlank { "Manuscript" }) + ".epub"
}

/**
 * "und" is the BCP 47 code for an undetermined language.
 */
private fun resolveLanguage(record: BookRecord?): String = record?.getFirstLanguage() ?: Locale.getDefault().language.ifEmpty { "und" }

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
