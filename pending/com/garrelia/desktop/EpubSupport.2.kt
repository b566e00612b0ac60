package com.garrelia.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.manuscript.ManuscriptBook
import com.garrelia.core.manuscript.ManuscriptEditor
import com.garrelia.core.manuscript.NotManuscriptException
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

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
