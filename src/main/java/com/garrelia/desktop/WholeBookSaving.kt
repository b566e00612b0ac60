package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.export.BookBundler
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.BookVersionMatcher
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.HighlightsFile
import com.garrelia.core.notes.ReadingNoteJson
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import androidx.compose.material3.Text

/**
 * Stands in for the native folder chooser when set: it is handed the title and
 * returns the folder, or `null` when nothing is chosen.
 */
internal var folderPicker: ((String) -> File?)? = null

/** The linked other edition of [record], or `null` when [record] holds an audio
 *  file of its own. */
fun findBookCopy(o: LibraryController, record: BookRecord): BookRecord? {
    // Markup files (isCalibreHighlights) do not count as the book's own audio.
    if (record.files.any { it.format == BookFormat.audio && !it.isCalibreHighlights }) return null
    val pairs = o.collectReadAlongPairs(record)
    // Pairs that point back to record are skipped; sibling versions are the fallback.
    return pairs.firstOrNull { it.first.key != record.key }?.first
        ?: BookVersionMatcher.findSiblingVersions(record, o.allBooks).firstOrNull()
}

/**
 * The file [f] of [record]: its local copy, or else a copy downloaded into [dir];
 * `null` when the book's server is not reachable or the download fails.
 */
private suspend fun fetchBookFile(o: LibraryController, record: BookRecord, f: BookFile, dir: File): File? {
    if (f.url.startsWith("file:")) return o.findLocalFile(record, f)
    // The local copy is taken only when the book keeps this format once.
    val sameFormatFiles = record.files.count {
        !it.isCalibreHighlights && it.formatName.equals(f.formatName, ignoreCase = true)
    }
    // With two files of one format the local lookup is skipped, so each file is downloaded from
    // its own url.
    if (sameFormatFiles == 1) {
        o.findLocalFile(record, f)?.let { return it }
    }
    val server = o.serverConnectionFor(record) ?: return null
    // A random name keeps parts apart in the shared folder, even when two files have the same
    // name.
    val name = UUID.randomUUID().toString()
    // With no dot in the file name, the lowercased format name becomes the extension; "book" in
    // format "EPUB" is saved as "<uuid>.epub".
    val ext = f.fileName.substringAfterLast('.', f.formatName.lowercase())
    val target = File(dir, "$name.$ext")
    return withContext(Dispatchers.IO) {
        // Any download exception yields null, which the callers report as "not connected to its
        // server".
        runCatching { server.catalogClient.downloadFile(f.url, target) { } }
            .map { target }.getOrNull()
    }
}

/**
 * Saves [record]'s chosen formats into [dir]: one ZIP when [zipped], else a folder
 * named after the bundle. The cover goes in when [withCover], the notes file when
 * [includeDetails]; [linkedEntry] is a linked book with the formats chosen of it.
 * Files with no local copy are fetched into a scratch folder that is deleted
 * afterwards. An exception ends up in the result's failures.
 */
suspend fun saveBookFiles(
    o: LibraryController, record: BookRecord, orderedFormats: List<String>,
    dir: File, zipped: Boolean, withCover: Boolean, includeDetails: Boolean,
    linkedEntry: Pair<BookRecord, List<String>>? = null,
): SavedWholeBook {
    val plan = BookBundler.planExport(
        record, orderedFormats, withCover,
        extraRecord = linkedEntry?.first,
        extraFormats = linkedEntry?.second ?: emptyList(),
    )
    val failures = plan.missing.map {
        Localizer.localize("%1\$@: the book has no %2\$@ file.", record.title, it)
    }.toMutableList()
    val scratch = withContext(Dispatchers.IO) { Files.createTempDirectory("whole-book").toFile() }
    try {
        val parts = plan.files.mapNotNull { p ->
            val file = fetchBookFile(o, p.book, p.file, scratch)
            if (file == null) {
                failures.add(Localizer.localize(
                    "%1\$@: not connected to its server.",
                    "${p.book.title} (${p.file.formatName})",
                ))
                null
            } else BookBundler.Part(file, p.name)
        }
        // Nothing fetched: nothing is saved.
        if (parts.isEmpty()) return SavedWholeBook(emptyList(), failures)
        val cover = if (withCover) {
            // A cover that cannot be loaded or converted is left out without a failure line.
            runCatching { loadCoverBytes(o, record) }.getOrNull()?.let { toJpeg(it) }
        } else null
        // A failure line is added only when there were notes; null from an empty book is expected,
        // and a failure with only page marks adds no line.
        val notes = if (includeDetails) {
            buildNotesFile(o, record).also { bytes ->
                if (bytes == null && o.getNotes(record).isNotEmpty()) {
                    failures.add(Localizer.localize(
                        "%1\$@ (notes): they could not be written.", record.title,
                    ))
                }
            }
        } else null
        // The bundle is built inside the scratch folder and then copied out into dir, because the
        // scratch folder is deleted in the finally block.
        val saved = withContext(Dispatchers.IO) {
            val finals = BookBundler.bundleBook(
                record, plan.base, parts, scratch, zipped, withCover, cover, notes,
                media = plan.exportMedia(record, linkedEntry?.first),
            )
            if (zipped) {
                // A ZIP bundle must come back as exactly one file; any other count throws here,
                // and the catch below turns that into a failure line.
                val zip = finals.single()
                // A file of the same name already in dir is overwritten.
                listOf(File(dir, zip.name).also { zip.copyTo(it, overwrite = true) })
            } else {
                // An existing folder named after the bundle is reused; its files of the same name
                // are replaced.
                val folder = File(dir, plan.base).apply { mkdirs() }
                finals.map { f -> File(folder, f.name).also { f.copyTo(it, overwrite = true) } }
            }
        }
        return SavedWholeBook(saved, failures)
    } catch (e: Exception) {
        // Any exception reports no saved files, even when some copies were already written into
        // dir.
        return SavedWholeBook(emptyList(), failures + "${record.title}: ${e.message ?: e}")
    } finally {
        // This runs on every path, including the early return when nothing was fetched and the
        // exception path, so no scratch files are left behind.
        withContext(Dispatchers.IO) { scratch.deleteRecursively() }
    }
}

/**
 * Fetches [record]'s chosen formats into a `fetched` folder inside [dir] and lays
 * the bundle's files out in [dir] unzipped, with the cover when [withCover] and
 * the notes file when [includeDetails]. Returns the files laid out, and a line for
 * each gap.
 */
suspend fun fetchBookFiles(
    o: LibraryController, record: BookRecord, orderedFormats: List<String>,
    withCover: Boolean, includeDetails: Boolean, dir: File,
): Pair<List<File>, List<String>> {
    val plan = BookBundler.planExport(record, orderedFormats, withCover)
    val missing = plan.missing.map {
        Localizer.localize("%1\$@: the book has no %2\$@ file.", record.title, it)
    }.toMutableList()
    // The fetched folder sits inside dir and is not removed, unlike the scratch folder in
    // saveBookFiles.
    val fetchDir = File(dir, "fetched").apply { mkdirs() }
    val parts = plan.files.mapNotNull { p ->
        val file = fetchBookFile(o, p.book, p.file, fetchDir)
        if (file == null) {
            missing.add(Localizer.localize(
                "%1\$@: not connected to its server.",
                "${p.book.title} (${p.file.formatName})",
            ))
            null
        } else BookBundler.Part(file, p.name)
    }
    // Nothing fetched: nothing is bundled.
    if (parts.isEmpty()) {
        return Pair(emptyList(), missing)
    }
    val cover = if (withCover) fetchCover(o, record) else null
    val notes = if (includeDetails) buildNotesFile(o, record) else null
    // Exceptions are not caught here; they reach the caller.
    val files = withContext(Dispatchers.IO) {
        BookBundler.bundleBook(
            record, plan.base, parts, dir, false, withCover, cover, notes,
            media = plan.exportMedia(record, null),
        )
    }
    return Pair(files, missing)
}

/** The book's cover as JPEG bytes, or null when it cannot be loaded or read. */
suspend fun fetchCover(o: LibraryController, record: BookRecord): ByteArray? =
    runCatching { loadCoverBytes(o, record) }.getOrNull()?.let { toJpeg(it) }

/** The cover's bytes as kept: a file on this computer, or read from its storage library or server. */
private suspend fun loadCoverBytes(o: LibraryController, record: BookRecord): ByteArray? {
    val url = record.coverURL ?: return null
    return withContext(Dispatchers.IO) {
        when {
            url.startsWith("file:") -> File(URI(url)).readBytes()
            record.isStorage -> o.storageLibraries.readUrl(url)
            else -> o.sessionFor(record)?.catalogClient?.let { it.fetchBytes(if (url.startsWith("http")) url else it.resolveUrl(url)) }
        }
    }
}

/** Re-encodes [bytes] as JPEG; when that fails, JPEG input is passed on as is. */
private fun toJpeg(bytes: ByteArray): ByteArray? =
    runCatching {
        // The re-encode uses JPEG quality 90.
        Image.makeFromEncoded(bytes).encodeToData(EncodedImageFormat.JPEG, 90)?.bytes
    }.getOrNull() ?: bytes.takeIf {
        // JPEG data starts with the bytes 0xFF 0xD8. Input that is neither re-encodable nor JPEG
        // gives null.
        it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte()
    }

/** The book's notes and its markups as one [HighlightsFile]'s bytes, null when it
 *  has neither or they cannot be written. The local EPUB copy is opened only when
 *  a note is EPUB-based. */
internal suspend fun buildNotesFile(o: LibraryController, record: BookRecord): ByteArray? =
    withContext(Dispatchers.IO) {
        val notes = o.getNotes(record)
        val pageMarks = o.pageTurnCallback.getMarkups(record.key)
        // With neither notes nor markups there is no file at all, not an empty one.
        if (notes.isEmpty() && pageMarks.isEmpty()) return@withContext null
        // Only the first EPUB or KEPUB file is used. It is looked up only when some note is
        // EPUB-based.
        val epubFile = record.files.firstOrNull {
            it.format == BookFormat.epub || it.format == BookFormat.kepub
        }?.takeIf {
            notes.any { ReadingNoteJson.isEpubBased(it) }
        }
        val book = epubFile?.let { o.findLocalFile(record, it) }
            ?.let { runCatching { EpubBook(it) }.getOrNull() }
        try {
            runCatching {
                HighlightsFile(
                    book = HighlightsFile.Book(record.title, record.authors, record.identifiers),
                    annotations = notes.map { ReadingNoteJson.toJson(it, book) },
                    markup = pageMarks.map { it.jsonObject },
                ).toJsonBytes()
            }.getOrNull()
        } finally {
            book?.close()
        }
    }

/**
 * Shows the folder picker ([folderPicker] when set, the Swing [JFileChooser]
 * otherwise), returning the chosen folder, or `null` when cancelled.
 */
fun chooseFolder(title: String): File? {
    // When set, the override replaces the Swing dialog completely.
    folderPicker?.let { return it(title) }
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        // Only folders can be chosen, and the all-files filter is not offered.
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** "format" for a single file, "format, N tracks" for several. */
fun trackLabel(format: String, count: Int): String =
    if (count > 1) Localizer.localize("%1\$@, %2\$@ tracks", format, count) else format

/**
 * The label of the markup option, from the counts of notes and of marked pages.
 */
fun markupSummary(notes: Int, pageMarks: Int): String = when {
    // With both counts at zero this reads "Its Markup (0 Pages)"; the dialog shows this label only
    // when one of the counts is above zero.
    notes == 0 ->
        if (pageMarks == 1) Localizer.localize("Its Markup (1 Page)")
        else Localizer.localize("Its Markup (%1\$@ Pages)", pageMarks)
    // When both counts are above zero, the page count is left out of the label.
    pageMarks == 0 ->
        if (notes == 1) Localizer.localize("Its Note or Highlight")
        else Localizer.localize("Its %1\$@ Notes and Highlights", notes)
    else -> Localizer.localize(
        "Its %1\$@ Notes and Highlights, Its Markup", notes,
    )
}

/**
 * The dialog to pick which of [record]'s files to save and what to include,
 * then save them. It cannot be dismissed while the book is prepared and written.
 */
@Composable
fun SaveWholeBookDialog(record: BookRecord, onDismiss: () -> Unit) {
    val o = LocalAppState.current
    val scope = rememberCoroutineScope()
    // The linked edition's formats are offered too, keyed with "audiobook:".
    val linkedBook = remember(record.key) { findBookCopy(o, record) }
    // The "audiobook:" prefix keeps a linked format apart from an own format of the same name.
    val formatOptions = remember(record.key, linkedBook?.key) {
        BookBundler.formatCounts(record).map { (f, n) -> f to trackLabel(f, n) } +
            linkedBook?.let { lb ->
                BookBundler.formatCounts(lb).map { (f, n) ->
                    "audiobook:$f" to "${trackLabel(f, n)} · " +
                        Localizer.localize("Its Audiobook")
                }
            }.orEmpty()
    }
    // The selection resets only when record.key changes.
    var selected by remember(record.key) {
        // The first option starts selected. With no options the set is empty and Save stays
        // disabled.
        mutableStateOf(setOfNotNull(formatOptions.firstOrNull()?.first))
    }
    var withCover by remember { mutableStateOf(true) }
    var withMarkup by remember { mutableStateOf(true) }
    var zipped by remember { mutableStateOf(true) }
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState

    // Counts for the markup option's label.
    val noteCount = o.getNotes(record).size
    val pageMarkCount = o.pageTurnCallback.getMarkups(record.key).size

    AlertDialog(
        // The dialog stays open while the book is written.
        onDismissRequest = { if (!preparing) onDismiss() },
        title = {
            Text(saveWholeLabel(record))
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The section heading beside its select-all toggle.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (formatOptions.size > 1) Localizer.localize("Formats")
                        else Localizer.localize("Format"),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    if (formatOptions.size > 1) {
                        // When every option is selected the button clears them all; otherwise it
                        // selects them all.
                        val nothingToClear: Boolean =
                            selected.size == formatOptions.size
                        TextButton(
                            onClick = {
                                selected = if (nothingToClear) emptySet()
                                else formatOptions.map { it.first }.toSet()
                            },
                        ) {
                            Text(
                                if (nothingToClear) Localizer.localize("Choose None")
                                else Localizer.localize("Choose All"),
                            )
                        }
                    }
                }
                formatOptions.forEach { (f, label) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 40.dp)
                            .clickable {
                                // A click on the row toggles the same state as the checkbox.
                                selected = if (f in selected) selected - f else selected + f
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = f in selected,
                            onCheckedChange = {
                                selected = if (it) selected + f else selected - f
                            },
                        )
                        Text(label)
                    }
                }
                Spacer(Modifier.width(8.dp))
                Toggle(Localizer.localize("Its Cover and Details"), withCover) { withCover = it }
                Text(
                    Localizer.localize("Its title, authors, series, tags, identifiers, description and the rest, as calibre keeps them (an album's or a film's tracks too)."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (noteCount > 0 || pageMarkCount > 0) {
                    Toggle(markupSummary(noteCount, pageMarkCount), withMarkup) { withMarkup = it }
                }
                Toggle(Localizer.localize("In One ZIP File"), zipped) { zipped = it }
                if (preparing) {
                    Text(
                        Localizer.localize("Preparing %1\$@…", record.title),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selected.isNotEmpty() && !preparing,
                onClick = {
                    val dir = chooseFolder(
                        Localizer.localize("Save “%1\$@” Into", record.title),
                    ) ?: return@TextButton
                    val order = formatOptions.map { it.first }.filter { it in selected }
                    // The chosen formats of the linked book, without their prefix.
                    val linkedFormats = order.filter { it.startsWith("audiobook:") }
                        .map { it.removePrefix("audiobook:") }
                    preparing = true
                    scope.launch {
                        // Saves, clears preparing, shows what was saved and what failed, then closes the dialog.
                        BookSaveLambda(
                            o, record, order, dir, noteCount, pageMarkCount, linkedFormats, linkedBook, onDismiss,
                            mutableStateOf(zipped), mutableStateOf(withCover), mutableStateOf(withMarkup), preparingState,
                        )()
                    }
                },
            ) { Text(Localizer.localize("Save")) }
        },
        dismissButton = {
            TextButton(enabled = !preparing, onClick = onDismiss) {
                Text(Localizer.localize("Cancel"))
            }
        },
    )
}

/** The dialog's title: what is saved, of which book. */
private fun saveWholeLabel(record: BookRecord): String =
    Localizer.localize("Save “%1\$@” Whole", record.title)

/** A labelled switch across the dialog's width. */
@Composable
private fun Toggle(label: String, on: Boolean, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = change)
    }
}
