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
