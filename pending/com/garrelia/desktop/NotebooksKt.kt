package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notebook.PageStyle
import com.garrelia.core.notebook.PdfNotebook
import java.io.File
import java.util.UUID

/**
 * Builds a notebook for an existing record, or from the typed title when record is null. On
 * failure it shows the message and clears saving so another attempt can be made.
 */
private suspend fun runCreateNotebook(
    record: BookRecord?,
    controller: LibraryController,
    paperType: MutableState<PageStyle>,
    text: MutableState<String>,
    onDone: () -> Unit,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    kotlin.runCatching {
        if (record != null) createNotebookFromRecord(controller, record, paperType.value) else createNotebook(controller, text.value, paperType.value)
    }.onSuccess { created ->
        onDone()
        controller.exportBookFile(created)
    }.onFailure { cause ->
        error.value = Localizer.localize("The notebook could not be made: %1\$@", cause.message)
        saving.value = false
    }
}

/**
 * Adds a one-page PDF under localDir/<record id>. An existing coverURL is kept; a cover is
 * rendered only when it is null.
 */
private suspend fun attachPdfToRecord(record: BookRecord, style: PageStyle, scale: Double): BookRecord {
    val dir = File(AppDirectories.localDir, record.id).apply { mkdirs() }
    val file = File(dir, fileNameFor(record.title))
    PdfNotebook.writeSinglePage(style, scale, file)
    val cover = record.coverURL ?: run {
        File(AppDirectories.coversDir, "${record.id}.img").apply {
            parentFile.mkdirs()
            writeBytes(CoverImageRenderer.renderCoverImage(record.title, style))
        }.toURI().toString()
    }
    // fileSizeBytes becomes the new PDF's size, not the total of all files.
    return record.copy(
        files = record.files + BookFile("PDF", BookFormat.pdf, file.toURI().toString(), file.length()),
        coverURL = cover,
        fileSizeBytes = file.length(),
    )
}

private suspend fun createLocalBook(title: String, style: PageStyle, scale: Double): BookRecord {
    // The random UUID gives each local book its own directory and cover file name.
    val localId = "local-" + UUID.randomUUID()
    val dir = File(AppDirectories.localDir, localId).apply { mkdirs() }
    val file = File(dir, fileNameFor(title))
    PdfNotebook.writeSinglePage(style, scale, file)
    val cover = File(AppDirectories.coversDir, "$localId.img").apply {
        parentFile.mkdirs()
        writeBytes(CoverImageRenderer.renderCoverImage(title, style))
    }
    val url = file.toURI().toString()
    return BookRecord(
        id = localId, title = title,
        files = listOf(BookFile("PDF", BookFormat.pdf, url, file.length())),
        coverURL = cover.toURI().toString(), lastModifiedAt = System.currentTimeMillis(), fileSizeBytes = file.length(),
        sourceId = "local:",
    )
}
