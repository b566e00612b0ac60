/*
 * Builds the desktop chat's attachment and message UI with Compose, along with the helpers behind
 * it: choosing a book and its formats to send, preparing and sending photos and files, and
 * rendering received messages, polls, photos, files and shared books. Sending runs from the
 * dialogs through prepareUpload or sendWholeBook to the readers client's sendMessage, and
 * compressImage shrinks images first. Received attachments are fetched through loadAttachmentFile,
 * which caches each download under the data directory by message id and file index, so repeated
 * views reuse one copy. The poll card and the add-to-library controls keep their state in
 * remembered MutableState values that coroutine handlers update, and an add is checked against
 * chat limits before launchAddAttachments hands files to the library.
 */
package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import com.garrelia.core.readers.PollActions
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPoll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReactionFormatter
import java.awt.FileDialog
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import com.garrelia.core.readers.PollApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.readers.ReadersAttachment
import com.garrelia.core.readers.ReadersMessageRef
import com.garrelia.core.readers.MessageRefParser
import com.garrelia.core.readers.ChatCommand
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.SharedBookMatcher
import java.io.IOException
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.garrelia.core.notes.HighlightsJson
import com.garrelia.core.notes.NoteFileDetector
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer.localize as Loc
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import com.garrelia.core.readers.ReadersChatLimits

/**
 * A modal book picker. The query typed in chooseBookDialogContent flows back through the shared
 * query state and recomputes filtered. Picking a book only calls chosen, so the caller closes the
 * dialog, and the Cancel button just calls dismiss.
 */
@Composable
fun ChooseBookDialog(title: String, withFile: Boolean, dismiss: () -> Unit, chosen: (BookRecord) -> Unit) {
    val appState = LocalAppState.current
    val query = remember { mutableStateOf("") }
    // Only books that have at least one real file when a file is required
    val books = remember(appState.retryCount) { appState.allBooks.filter { !withFile || it.files.any { f -> !f.isCalibreHighlights } } }
    // Trimmed and lowercased with Locale.ROOT so matching does not depend on the user's locale;
    // for example "  Dune " becomes "dune".
    val lowercasedTrimmed = query.value.trim().lowercase(Locale.ROOT)
    // A book matches when its title and authors, joined by spaces, contain the query, so one query
    // can span title and author. Results are sorted by lowercased title and capped at 300 rows, so
    // an empty query lists the first 300 books alphabetically.
    val filtered = remember(books, lowercasedTrimmed) {
        (if (lowercasedTrimmed.isEmpty()) books else books.filter { b -> ((b.title + " " + b.authors.joinToString(" ")).lowercase(Locale.ROOT).contains(lowercasedTrimmed)) })
            .sortedWith(compareBy { b -> b.title.lowercase(Locale.ROOT) }).take(300)
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { ChooseBookButton(dismiss) },
        title = { ChooseBookText(title) },
        text = { chooseBookDialogContent(filtered, chosen, query) }
    )
}

/**
 * The second step after a book is chosen. Every real format starts checked and notes start
 * included. chosen receives the checked files and whether the notes go; the send button forces
 * that flag to false when the book has no notes.
 */
@Composable
fun ChooseFormatsDialog(book: BookRecord, dismiss: () -> Unit, chosen: (List<BookFile>, Boolean) -> Unit) {
    val appState = LocalAppState.current
    // Calibre highlight files are not offered as formats; notes are chosen with the separate
    // checkbox instead.
    val formats = remember(book) { book.files.filter { f -> !f.isCalibreHighlights } }
    val selected = remember(book) { mutableStateOf(formats) }
    val translate = remember(book) { mutableStateOf(true) }
    val attachedCount = appState.notesRevision
    // Keyed on the notes revision so the count refreshes when notes are added or removed.
    val matching = remember(book, attachedCount) { appState.notes(book).size }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { chooseFormatsDialogContent(chosen, selected, translate, matching) },
        dismissButton = { cancelButtonContent(dismiss) },
        title = ChatAttachmentsComposables.sendWithFileLabel,
        text = { ChooseFormatsContent(formats, selected, matching, translate) }
    )
}

/**
 * Content of the format chooser: one checkable row per book file and, when the
 * book has notes or highlights, a row to include them with a short explanation.
 */
@Composable
private fun ChooseFormatsContent(
    files: List<BookFile>,
    selected: MutableState<List<BookFile>>,
    noteCount: Int,
    includeNotes: MutableState<Boolean>,
) {
    Column {
        for (file in files) {
            // A click anywhere on the row flips the file, while the checkbox sets it from its own
            // checked value; both replace the list so Compose sees a new state value.
            Row(
                Modifier.fillMaxWidth().clickable { toggleBookFile(file, selected) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(selected.value.contains(file), { setBookFileChecked(file, selected, it) })
                Text(file.formatName)
            }
        }
        // The notes row and its explanation appear only when the book has at least one note, so a
        // book without notes never offers them.
        if (noteCount > 0) {
            Row(
                Modifier.fillMaxWidth().clickable { toggleFlag(includeNotes) }.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(includeNotes.value, { setFlag(includeNotes, it) })
                // A count of 1 uses the singular phrase; any other count is substituted into the
                // plural phrase, so 3 gives the three-notes wording.
                Text(
                    if (noteCount == 1) Localizer.localize("Include My 1 Note or Highlight")
                    else Localizer.localize("Include My %1$@ Notes & Highlights", noteCount)
                )
            }
            Text(
                Localizer.localize("They are taken into the book on your friend's side, where their words are in its text."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Fetches the attachment of [message] in the background. */
private fun openAttachment(scope: CoroutineScope, chat: AppState, message: ReadersMessage) {
    scope.launch { downloadAttachment(chat, message) }
}

/** Imports a received book into the library. */
private fun importBook(chat: AppState, bytes: ByteArray) {
    importFromBytes(chat, bytes)
}

@Composable
private fun RowScope.importingLabel(record: BookRecord) {
    Text(Localizer.localize("Import into \u201c%1$@\u201d\u2026", record.title))
}

/**
 * Sends [votes] for the poll and stores the poll the server returns.
 * Does nothing while a submission is still running.
 */
private fun submitVotes(
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    votes: List<Int>
) {
    // The submitting flag is the only guard against double votes: a second tap while a request
    // runs is dropped, and a poll that has not loaded yet cannot be voted on.
    if (poll != null && !submitting.value) {
        submitting.value = true
        scope.launch {
            // When this yields null, pollState is left as it was, and the card keeps showing the
            // poll it already had.
            val updated = readers.runSuspended { readers.client.votePoll(votes, chatId, messageId) }
            if (updated != null) {
                pollState.value = updated
            }
            // These resets run whether or not the vote succeeded, so the card always leaves
            // revoting mode and drops the pending multi-answer selection.
            submitting.value = false
            revoting.value = false
            selection.value = emptySet()
        }
    }
}

private fun openPollMenu(open: MutableState<Boolean>) {
    open.value = true
}

@Composable
private fun pollMoreIcon(tint: Color) {
    Icon(
        Icons.Outlined.MoreHoriz,
        Localizer.localize("Poll"),
        tint = tint.copy(alpha = 0.8f)
    )
}

private fun closePollMenu(open: MutableState<Boolean>) {
    open.value = false
}

/**
 * Adds one menu item per available action. Each click handler is remembered per option and poll,
 * so recomposition does not rebuild it. The MutableState arguments are captured as objects, so
 * their current values are read when the item is clicked.
 */
@Composable
private fun ColumnScope.pollOptionsMenu(
    options: List<PollActions.PollAction>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    open: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    revoting: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    pollState: MutableState<ReadersPoll?>
) {
    for (option in options) {
        DropdownMenuItem(
            {
                pollOptionLabel(option)
            },
            remember(option, poll, scope, readers, chatId, messageId) {
                {
                    onPollOptionSelected(
                        option, poll, scope, open, selection, revoting, submitting,
                        readers, chatId, messageId, pollState
                    )
                }
            }
        )
    }
}

@Composable
private fun pollOptionLabel(option: PollActions.PollAction) {
    // The end action is drawn in the theme's error colour; every other action keeps the default
    // text colour.
    Text(
        PollActions.label(option),
        color = if (option == PollActions.PollAction.end) MaterialTheme.colorScheme.error else Color.Unspecified
    )
}

private fun onPollOptionSelected(
    option: PollActions.PollAction,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    open: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    revoting: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>
) {
    // The menu is closed before any action runs, so it does not stay open while a request is in
    // flight.
    open.value = false
    when (option) {
        PollActions.PollAction.change -> {
            // Start revoting from the options already voted for
            val mine = poll?.mine ?: emptyList()
            selection.value = mine.toSet()
            revoting.value = true
        }

        // Taking a vote back sends an empty vote list through the same guarded path as voting, so
        // it also clears revoting and the selection afterwards.
        PollActions.PollAction.takeBack -> {
            submitVotes(poll, scope, submitting, readers, chatId, messageId, pollState, revoting, selection, emptyList())
        }

        PollActions.PollAction.end -> {
            // Ending the poll skips the submitting guard and leaves the selection alone; only a
            // non-null result replaces the poll on screen.
            scope.launch {
                val updated = readers.runSuspended { PollApi.closePoll(readers.client, chatId, messageId) }
                if (updated != null) {
                    pollState.value = updated
                }
            }
        }
    }
}

/** Toggles an option in the selection, or votes for it right away. */
private fun onPollOptionClick(
    selecting: Boolean,
    selected: Boolean,
    option: Int,
    selection: MutableState<Set<Int>>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>
) {
    // In multi-answer polls a tap toggles the option in the pending selection; in single-answer
    // polls it votes at once. Example: with selection {0, 2}, a tap on the selected option 2
    // leaves {0}.
    if (selecting) {
        selection.value = if (selected) selection.value - option else selection.value + option
    } else {
        submitVotes(poll, scope, submitting, readers, chatId, messageId, pollState, revoting, selection, listOf(option))
    }
}

/** Votes for the currently selected options. */
private fun onVoteSelectionClick(
    selection: MutableState<Set<Int>>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>
) {
    // The pending set is sent as a list in the set's iteration order; the Vote button that calls
    // this is disabled while the set is empty.
    submitVotes(
        poll,
        scope,
        submitting,
        readers,
        chatId,
        messageId,
        pollState,
        revoting,
        selection,
        selection.value.toList()
    )
}

/**
 * Fetches file [index] of a message into a per-message cache and returns it, or null on any
 * failure. The name comes from the message's files, then the attachment's files, then the
 * attachment's name, then "file". Example: message 42 with index 1 lands in chat/42-1 under the
 * data directory, so separate files of one message never collide. Errors reach the user only when
 * showErrors is set and the failure is an ApiException.
 */
suspend fun loadAttachmentFile(
    appState: AppState,
    message: ReadersMessage,
    index: Int = 0,
    showErrors: Boolean = false
): File? = withContext(Dispatchers.IO) {
    val name = message.files?.getOrNull(index)?.name
        ?: message.attachment?.files?.getOrNull(index)?.name
        ?: message.attachment?.name
        ?: "file"
    // The directory is created before the cache lookup so that the download has a place to write.
    val dir = File(AppDirectories.dataDir, "chat/${message.id}-$index").also { it.mkdirs() }
    val file = File(dir, sanitizeFileName(name, "file"))
    // Reuse a previously downloaded copy
    if (file.exists() && file.length() > 0) return@withContext file
    // The value of the try is whatever the client's download returns, and that becomes the
    // function's result.
    try {
        appState.navigationState.client.downloadMessageFile(message.id, index, file)
    } catch (failure: Throwable) {
        if (showErrors && failure is ApiException) appState.reportError(failure.message)
        null
    }
}

/**
 * Blocks on the AWT save dialog and suggests the source's name. Cancelling leaves directory null,
 * so nothing is written; an existing file at the chosen path is overwritten.
 */
private fun saveFileCopy(source: File) {
    val dialog = createFileDialog(Localizer.localize("Save"), FileDialog.SAVE)
    dialog.file = source.name
    dialog.isVisible = true
    val directory = dialog.directory ?: return
    val fileName = dialog.file ?: source.name
    source.copyTo(File(directory, fileName), overwrite = true)
}

/**
 * Returns null when the reader cancels the dialog; otherwise returns the chosen file in its
 * directory.
 */
fun pickFileToSend(): File? {
    val dialog = createFileDialog(Localizer.localize("Send a Photo or File"), FileDialog.LOAD)
    dialog.isVisible = true
    val fileName = dialog.file ?: return null
    return File(dialog.directory, fileName)
}

/**
 * The platform probe is tried first, and an exception counts as no answer. Only when the probe
 * gives nothing does the extension decide, case-insensitively: "photo.JPG" maps to image/jpeg,
 * while an unknown extension yields null, which callers treat as a non-image.
 */
fun probeMimeType(file: File): String? =
    runCatching { Files.probeContentType(file.toPath()) }.getOrNull() ?: when (file.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        else -> null
    }

/**
 * Makes an image fit within maxBytes as a JPEG. Returns null when the image is unreadable or
 * cannot be made small enough. An image whose long edge is at most 2048 and whose file is already
 * within maxBytes is returned as the same file, unconverted.
 */
fun compressImage(file: File, maxBytes: Long): File? {
    val original = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
    val longEdge = maxOf(original.width, original.height)
    if (longEdge <= 2048 && file.length() <= maxBytes) return file
    // One JPEG writer is reused for every attempt and disposed in the finally block, including on
    // the early returns.
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    try {
    // Shrink the long edge by a quarter each round until the JPEG fits
    var targetEdge = minOf(2048, longEdge)
    // For a 4000 px long edge, the edges tried are 2048, 1536, 1152, 864, 648, 486, 364, 273 and
    // 204, each at three qualities: at most 27 encodings before 204 * 3 / 4 = 153 drops below 200.
    // A source under 2048 starts at its own size, so its first round only lowers quality.
    while (targetEdge >= 200) {
        val scale = targetEdge.toDouble() / longEdge
        // Both sides are scaled by the same factor and kept at least 1 px. TYPE_INT_RGB has no
        // alpha channel, which suits JPEG, since JPEG cannot store alpha.
        val resized = BufferedImage(
            (original.width * scale).toInt().coerceAtLeast(1),
            (original.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_RGB
        )
        val graphics = resized.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Drawing with a white background colour fills transparent pixels with white, so they do
        // not come out black in the RGB image.
        graphics.drawImage(original, 0, 0, resized.width, resized.height, java.awt.Color.WHITE, null)
        graphics.dispose()
        // Quality is lowered before the size, so each size keeps as much detail as the byte limit
        // allows.
        for (quality in listOf(0.8f, 0.6f, 0.45f)) {
            val buffer = ByteArrayOutputStream()
            ImageIO.createImageOutputStream(buffer).use { output ->
                writer.output = output
                writer.write(
                    null,
                    IIOImage(resized, null, null),
                    writer.defaultWriteParam.apply {
                        compressionMode = ImageWriteParam.MODE_EXPLICIT
                        compressionQuality = quality
                    }
                )
            }
            if (buffer.size() <= maxBytes) {
                // The result goes into a new temporary file named after the source, and it is
                // removed when the JVM exits.
                return File.createTempFile(file.nameWithoutExtension + "-", ".jpg").apply {
                    writeBytes(buffer.toByteArray())
                    deleteOnExit()
                }
            }
        }
        targetEdge = targetEdge * 3 / 4
    }
    return null
    } finally {
        writer.dispose()
    }
}

/**
 * Checks the chat limits and readies a file for sending. Non-images are checked against free
 * space, remaining file count and largest file size, and are marked ask = true. Images are checked
 * only for remaining photos, then recompressed and marked ask = false. When limits cannot be
 * fetched, non-images pass unchecked.
 */
internal suspend fun prepareUpload(appState: AppState, file: File): ReadyToSend? {
    val limits = appState.navigationState.fetchChatLimits()
    val mime = probeMimeType(file)
    // A null MIME type does not count as an image, so unknown files take the file path.
    if (mime?.startsWith("image/") != true) {
        if (limits != null) {
            if (!limits.hasRoom) {
                appState.reportError(Localizer.localize("Unable to upload files due to space.")); return null
            }
            if (limits.file.left == 0) {
                appState.reportError(
                    ReactionFormatter.buildSendLimitMessage(limits.file, Localizer.localize("files"))
                )
                return null
            }
            if (file.length() > limits.file.largest) {
                appState.reportError(
                    ReactionFormatter.buildFileLimitMessage(
                        file.length(),
                        Localizer.localize("A file"),
                        limits.file
                    )
                )
                return null
            }
        }
        return ReadyToSend(file = file, limits = limits, ask = true)
    }
    if (limits != null && limits.photo.left == 0) {
        appState.reportError(
            ReactionFormatter.buildSendLimitMessage(limits.photo, Localizer.localize("photos"))
        )
        return null
    }
    // Without limits, the photo cap defaults to 500 * 1024 = 512000 bytes.
    val photoLimit = limits?.photo?.largest ?: 500 * 1024L
    // Compression decodes and re-encodes the whole image, so it runs on the IO dispatcher.
    val prepared = withContext(Dispatchers.IO) { compressImage(file, photoLimit) }
    if (prepared == null) {
        appState.reportError(Localizer.localize("This photo could not be made small enough to send."))
        return null
    }
    return ReadyToSend(file = prepared, limits = limits, ask = false)
}

/**
 * Sends one file as a photo or plain-file message with no text. Width and height are read only for
 * images. If the image cannot be decoded they stay null, but the message is still sent as a photo.
 */
suspend fun AppState.sendFile(
    file: File,
    target: MessageTarget,
    onProgress: (Double) -> Unit,
): ReadersMessage? {
    val mime = probeMimeType(file)
    val isImage = mime?.startsWith("image/") == true
    val dims: Pair<Int, Int>? = if (isImage) {
        runCatching {
            // ImageIO.read returns null for formats it cannot decode; the early return makes dims
            // null instead of failing.
            val image = ImageIO.read(file) ?: return@runCatching null
            image.width to image.height
        }.getOrNull()
    } else null
    val attachment = ReadersAttachment(
        name = file.name,
        mime = mime,
        width = dims?.first,
        height = dims?.second,
    )
    return readers.client.sendMessage(
        kind = if (isImage) "photo" else "file",
        attachment = attachment,
        files = listOf(file),
        text = "",
        target,
        onProgress,
    )
}


/**
 * Renders a message's text in one of three ways: a me command as an italic action line, plain text
 * when there are no refs, or an annotated string whose ref segments are clickable links passed to
 * open.
 */
@Composable
fun MessageWords(
    message: ReadersMessage,
    color: Color,
    open: (ReadersMessageRef) -> Unit,
) {
    // Chat commands are shown as an italic action line: "<author> <action>"
    val command = ChatCommand.running(message.text)?.takeIf { it.first == ChatCommand.me }?.second
    if (command != null) {
        // The author falls back to the signed-in reader's name, then to a localized "You".
        val author = message.from?.name
            ?: LocalAppState.current.readers.user?.name
            ?: Localizer.localize("You")
        Text(
            text = "$author $command",
            color = color,
            fontStyle = FontStyle.Italic
        )
        return
    }
    val refs = message.refs.orEmpty()
    if (refs.isEmpty()) {
        Text(text = message.text, color = color)
        return
    }
    val annotated = AnnotatedString.Builder()
    // splitByRefs yields the segments in text order, each paired with its ref, or with null for
    // plain text.
    MessageRefParser.splitByRefs(message.text, refs).forEach { (segment, ref) ->
        if (ref == null) {
            annotated.append(segment)
            return@forEach
        }
        val linkStyle = SpanStyle(
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
        // The listener is remembered per open callback and ref, so the annotation keeps the same
        // instance across recompositions.
        val clickable = remember(open, ref) {
            LinkInteractionListener { link ->
                dispatchLinkClick(open, ref, link)
            }
        }
        annotated.pushLink(
            LinkAnnotation.Clickable(
                tag = ref.text,
                styles = TextLinkStyles(linkStyle),
                linkInteractionListener = clickable,
            )
        )
        // pop runs in finally so the builder's link stack stays balanced even if append throws.
        try {
            annotated.append(segment)
        } finally {
            annotated.pop()
        }
    }
    Text(
        text = annotated.toAnnotatedString(),
        color = color,
    )
}

/**
 * A scrollable list of title and subtitle pairs, at most 220 dp tall; chosen receives the index of
 * the tapped item in items.
 */
@Composable
fun SuggestionBar(
    items: List<Pair<String, String>>,
    chosen: (item: Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        suggestionItems(items, chosen, this)
    }
}

// Sends a whole book, optionally with its notes, as a chat message.
// Returns null when the server reports that there is no space left, after calling onNoSpace.
suspend fun sendWholeBook(
   state: AppState,
   selection: BookToSend,
   target: MessageTarget,
   onNoSpace: () -> Unit,
   onProgress: (Double) -> Unit
): ReadersMessage? {
   // Only ApiException is caught. Every other failure propagates to the caller, including the
   // IOException for a file that is neither local nor downloadable.
   try {
      // Use the local copy of each book file, downloading the ones that are missing.
      val files = selection.files().map { bookFile ->
         state.localFile(selection.record(), bookFile)
            ?: state.downloadFile(selection.record(), bookFile)
            ?: throw IOException(Localizer.localize("Not connected to its server."))
      }
      // The format names joined with commas, for example "A, B" for two files, are passed to
      // toSharedBook.
      val names = selection.files().joinToString(", ", transform = ::bookName)
      // A notes file is made only when notes were asked for and the book has any. The inner
      // runCatching deletes the temporary directory when the export fails, including when
      // buildNotesFile returns null. The outer getOrNull then turns that failure into no notes
      // file, so the book is still sent without notes.
      val noteFile = if (selection.includeNotes() && state.notes(selection.record()).isNotEmpty()) {
         withContext(Dispatchers.IO) {
            runCatching {
               val dir = Files.createTempDirectory("notes").toFile()
               runCatching {
               val file = File(dir, notesExportName(selection.record()))
               val export = buildNotesFile(state, selection.record())
               file.writeBytes(export ?: error("no notes"))
               file
               }.onFailure { dir.deleteRecursively() }.getOrThrow()
            }.getOrNull()
         }
      } else {
         null
      }
      try {
         val client = state.readersService().client
         // The attachment takes the name of the first file in the selection.
         val name = files.first().name
         val matcher = SharedBookMatcher
         val record = selection.record()
         // The scaled cover, the record and the joined format names make up the shared book sent
         // with the files.
         val cover = fetchScaledCover(state, selection.record())
         val book = matcher.toSharedBook(record, cover, names)
         val attachment = ReadersAttachment(name, book = book)
         // When present, the notes file is uploaded after the book files in the same bookfile
         // message, with no text.
         return client.sendMessage("bookfile", attachment, files + listOfNotNull(noteFile), "", target, onProgress)
      } finally {
         // The notes export lives in its own temporary directory.
         noteFile?.parentFile?.deleteRecursively()
      }
   } catch (e: ApiException) {
      // Only the server's no_space code is handled here: onNoSpace runs and null is returned. Any
      // other API error is rethrown.
      if (e.code != "no_space") {
         throw e
      }
      onNoSpace()
      return null
   }
}

/** A book chosen to be sent in a chat: the files picked, and whether the reader's notes go too. */
class BookToSend(private val book: BookRecord, private val chosen: List<BookFile>, private val withNotes: Boolean) {
   fun record(): BookRecord = book
   fun files(): List<BookFile> = chosen
   fun includeNotes(): Boolean = withNotes
}

/** The format of a file sent with a book, as the shared book lists them. */
private fun bookName(file: BookFile): String = file.formatName

/** The name of the notes file sent along with a book. */
private fun notesExportName(record: BookRecord): String = sanitizeFileName(record.title) + ".calibre_highlights"

// Contenido adjunto de un mensaje del chat según su `kind`: préstamo, sondeo, foto,
// fichero/nota de voz (con "Guardar") y libro compartido con su portada en base64.
@Composable
fun MessageAttachment(message: ReadersMessage, chat: MessageTarget, onColor: Color) {
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    // A message without an attachment renders nothing, and kinds not listed in the when below
    // render nothing either.
    val attachment = message.attachment ?: return
    // El servidor ya no conserva ninguno de los ficheros del mensaje.
    val lostOnServer = message.hasFile == false && (message.files ?: emptyList()).none { it.onServer }

    when (message.kind) {
        "loan" -> attachment.loan?.let { LoanCard(it, attachment.title, attachment.event) }

        "poll" -> // El sondeo solo se muestra dentro de un grupo.
            if (chat is MessageTarget.Club) {
                renderPollCard(message, chat.id, onColor)
            }

        "photo" -> {
            // produceState restarts only when the message id changes. Its value stays null while
            // downloading and also when the download or decoding fails.
            val image = produceState<ImageBitmap?>(null, message.id) {
                val file = loadAttachmentFile(appState, message)
                value = file?.let {
                    withContext(Dispatchers.IO) {
                        // Decoding reads the whole file into memory and runs on the IO dispatcher.
                        runCatching { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }.getOrNull()
                    }
                }
            }.value

            // An expired message takes precedence over a lost file. Otherwise the ellipsis label
            // is shown, both while loading and when the photo could not be decoded.
            if (image == null) {
                Text(
                    when {
                        message.isFilesExpired() -> Localizer.localize("Photo expired")
                        lostOnServer -> Localizer.localize("No longer on the server")
                        else -> Localizer.localize("Photo\u2026")
                    },
                    color = onColor
                )
            } else {
                // A fixed 280 dp width with FillWidth keeps the photo's aspect ratio.
                Image(
                    bitmap = image,
                    contentDescription = attachment.name ?: Localizer.localize("Photo"),
                    modifier = Modifier.width(280.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.FillWidth
                )
            }
        }

        "file", "voice" -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column {
                    Text(if (message.kind == "voice") Localizer.localize("Voice message") else attachment.name ?: Localizer.localize("A file"), color = onColor, fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            message.isFilesExpired() -> Localizer.localize("File expired")
                            lostOnServer -> Localizer.localize("No longer on the server")
                            else -> formatSize(attachment.size)
                        },
                        color = onColor.copy(alpha = 0.8f)
                    )
                }
                // The Save button is hidden only when no file remains on the server. accept
                // carries the attachment's name, so the saved copy can use it.
                if (lostOnServer == false) {
                    TextButton(onClick = { launchChatSend(scope, appState, message, index = 0, accept = attachment.name ?: "") }) {
                        Text(Localizer.localize("Save"))
                    }
                }

                // Si es un fichero de notas, ofrece el libro de la biblioteca al que pertenecen.
                if (!message.mine && !lostOnServer && !message.isFilesExpired()) {
                    val fileName = attachment.name
                    // Any name ending in .json counts as a notes file, as does any name the
                    // detector recognizes as a highlights file.
                    val isNotesFile = fileName != null &&
                        (NoteFileDetector.isHighlightsFile(fileName) || fileName.endsWith(".json", ignoreCase = true))

                    if (isNotesFile) {
                        // Descargamos los bytes y buscamos el libro de la primera entrada de notas.
                        val parsed = produceState<Pair<BookRecord, ByteArray>?>(null, message.id) {
                            val file = loadAttachmentFile(appState, message)
                            val bytes = file?.let { withContext(Dispatchers.IO) { runCatching { it.readBytes() }.getOrNull() } }
                            value = bytes?.let { b ->
                                runCatching { HighlightsJson.parseHighlights(b) }.getOrNull()
                                    ?.firstOrNull()
                                    ?.let { mergeBookRecords(appState, it) }
                                    ?.let { rec -> Pair(rec, b) }
                            }
                        }.value

                        // Botón con el libro encontrado.
                        if (parsed != null) {
                            // The import reuses the bytes already downloaded rather than fetching
                            // the file again.
                            Button(onClick = { importFromBytes(appState, parsed.second) }) {
                                Text(Localizer.localize("Open \u201c%1\$@\u201d", parsed.first.title))
                            }
                        }
                    }
                }
            }
        }

        "book", "bookfile" -> {
            val book = attachment.book
            if (book != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Decoded once per cover string. The MIME decoder tolerates line breaks in the
                    // base64, and any decoding failure simply hides the cover.
                    val image = remember(book.cover) {
                        book.cover?.let { base64 ->
                            runCatching {
                                SkiaImage.makeFromEncoded(
                                    Base64.getMimeDecoder().decode(base64)
                                )
                                    .toComposeImageBitmap()
                            }.getOrNull()
                        }
                    }

                    if (image != null) {
                        Image(bitmap = image, contentDescription = null, modifier = Modifier.width(54.dp))
                    }

                    Column(
                        modifier = Modifier.width(220.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(book.title, color = onColor, fontWeight = FontWeight.SemiBold)
                        Text(book.authors.joinToString(", "), color = onColor.copy(alpha = 0.8f))

                        // Ficheros del libro en el servidor.
                        message.bookFileLines(onColor)
                    }
                }
            }
        }
    }
}

// The poll card shown under a chat message: keeps the poll fresh, lists its options and lets the
// reader vote on them.
@Composable
private fun renderPollCard(message: ReadersMessage, clubId: Int, onColor: Color) {
    val session = LocalAppState.current.navigationState
    val scope = rememberCoroutineScope()
    // A message whose attachment carries no poll id shows no card.
    val pollId = message.attachment?.poll ?: return
    // All card state lives in this composition. busy is handed to the handlers as the revoting
    // flag, and sending as the submitting flag.
    val pollState = remember { mutableStateOf<ReadersPoll?>(null) }
    val selectedIndices = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    // The effect restarts when the poll id changes and is cancelled when the card leaves the
    // composition, which is what ends the infinite loop.
    LaunchedEffect(pollId) {
        // Reload the poll every 30 seconds; failed loads keep the last known state.
        while (true) {
            runCatching { session.client.getPoll(pollId, clubId) }.getOrNull()
                ?.let { pollState.setPollState(it) }
            delay(30000L)
        }
    }
    val poll = pollState.getPoll()
    // Until the first load succeeds, the options and the multiple flag come from the message's
    // attachment, and no percentages or status are shown.
    val options: List<ReadersPoll.Option> = poll?.options
        ?: (message.attachment?.options ?: emptyList()).map { ReadersPoll.Option(it) }
    val multiple = poll?.multiple ?: (message.attachment?.multiple ?: false)
    // Both are computed by PollActions from the loaded poll and the revoting flag.
    val canVote = PollActions.canVote(poll, busy.getBusy())
    val actions = PollActions.availableActions(poll, busy.getBusy())
    // On the reader's own messages the accent uses the bubble's text colour instead of the theme's
    // primary colour.
    val bar = if (message.mine) onColor else MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier.width(300.dp).padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (multiple) {
                    Localizer.localize("Poll, several answers")
                } else {
                    Localizer.localize("Poll")
                },
                modifier = Modifier.weight(1f),
                color = onColor.copy(alpha = 0.8f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            // The menu button appears only when PollActions offers at least one action.
            if (actions.isNotEmpty()) {
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menuOpen.openPollMenu() },
                        modifier = Modifier.size(28.dp),
                    ) {
                        pollMoreIcon(onColor)
                    }
                    DropdownMenu(
                        expanded = menuOpen.isOpen(),
                        onDismissRequest = { menuOpen.closePollMenu() },
                    ) {
                        pollOptionsMenu(
                            actions,
                            poll,
                            scope,
                            session,
                            pollId,
                            clubId,
                            menuOpen,
                            selectedIndices,
                            busy,
                            sending,
                            pollState,
                        )
                    }
                }
            }
        }
        options.forEachIndexed { index, option ->
            val chosen = poll?.mine?.contains(index) == true
            // When voting is possible, each option is a tappable row; otherwise it shows the
            // results.
            if (canVote) {
                val selected = index in selectedIndices.getSelectedIndices()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(onColor.copy(alpha = 0.1f))
                        .clickable(enabled = !sending.isSending()) {
                            onPollOptionClick(
                                multiple,
                                selected,
                                index,
                                selectedIndices,
                                poll,
                                scope,
                                sending,
                                session,
                                pollId,
                                clubId,
                                pollState,
                                busy,
                            )
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (multiple) {
                            // Multi-answer rows show a checked or empty box; single-answer rows
                            // show a plain circle, since a tap votes at once.
                            if (selected) "☑" else "☐"
                        } else {
                            "○"
                        },
                        modifier = Modifier.padding(end = 10.dp),
                        color = bar,
                    )
                    Text(text = option.text, modifier = Modifier.weight(1f), color = onColor)
                }
            } else {
                // share is used as a fraction of the row width, so 0.25 fills a quarter of the
                // row. Before the poll loads, options are drawn without a bar.
                val share = if (poll != null) with(PollActions) { option.sharedStandard(poll) } else null
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(onColor.copy(alpha = 0.08f)),
                ) {
                    if (share != null) {
                        // A bar showing this option's share of the vote, drawn behind the row.
                        Box(modifier = Modifier.matchParentSize()) {
                            // The bar is drawn stronger for options the reader voted for.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(share.toFloat())
                                    .testTag("pollShare")
                                    .background(bar.copy(alpha = if (chosen) 0.3f else 0.18f)),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = option.text,
                            color = onColor,
                        )
                        if (chosen) {
                            Text(
                                text = " ✓",
                                color = bar,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        val percent = if (poll != null) with(PollActions) { option.percentLabel(poll) } else null
                        if (percent != null) {
                            Text(
                                text = percent,
                                color = onColor.copy(alpha = 0.8f),
                            )
                        }
                    }
                }
            }
        }
        // The Vote button exists only for multi-answer polls while voting. It needs a non-empty
        // selection and no send in progress.
        if (canVote && multiple) {
            Button(
                onClick = {
                    onVoteSelectionClick(
                        selectedIndices,
                        poll,
                        scope,
                        sending,
                        session,
                        pollId,
                        clubId,
                        pollState,
                        busy,
                    )
                },
                enabled = selectedIndices.getSelectedIndices().isNotEmpty() && !sending.isSending(),
            ) {
                Text(text = Localizer.localize("Vote"))
            }
        }
        if (poll != null) {
            Text(
                text = with(PollActions) { poll.statusLine() },
                color = onColor.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun MessageText(
    text: String,
) {
    val annotationRegex = """\*([^*]+)\*""".toRegex()

    val annotated = buildAnnotatedString {
        var lastIndex = 0
        annotationRegex.findAll(text).forEach { match ->
            val range = match.range
            append(text.substring(lastIndex, range.first))
            withStyle(
                SpanStyle(background = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                append(match.groupValues[1])
            }
            lastIndex = range.last + 1
        }
        append(text.substring(lastIndex))
    }
    Text(annotated)
}

/**
 * Draws one message bubble, at most 560 dp wide and coloured by whether the user sent it, with an
 * optional timestamp followed by its blocks in order. The bubble sits in a SelectionContainer, so
 * its text can be selected and copied.
 */
@Composable
internal fun ReadersMessageItem(
    message: ReadersMessage,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    SelectionContainer {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            Surface(
                modifier = Modifier.widthIn(max = 560.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (message.isFromUser) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    message.sentAtTimestampSeconds?.let { seconds ->
                        Text(
                            text = formatChatTimestamp(seconds),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    message.blocks.forEach { block ->
                        ReadersMessageBlock(
                            block = block,
                            itemIndex = itemIndex,
                            onMessagePartClicked = onMessagePartClicked,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one block according to its type; quotes, lists and paragraphs all pass their text to
 * ReadersMessageContent.
 */
@Composable
private fun ReadersMessageBlock(
    block: ReadersMessageBlock,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    when (val block = block) {
        is ReadersMessageBlock.BlockQuote -> {
            // A quote with an attribution is an indented column ending in a dash line naming the
            // source; a quote without one gets a vertical bar instead.
            if (block.attribution != null) {
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    ReadersMessageContent(block.content, itemIndex, onMessagePartClicked)
                    Text(
                        text = "— ${block.attribution}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // IntrinsicSize.Min sizes the row to its content, so the fillMaxHeight bar matches
                // the quote's height instead of collapsing.
                Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                Box(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
                        .width(3.dp)
                        .fillMaxHeight(),
                )
                val quoteContent = block.content
                Column(modifier = Modifier.padding(end = 16.dp)) {
                    ReadersMessageContent(quoteContent, itemIndex, onMessagePartClicked)
                }
                }
            }
        }
        is ReadersMessageBlock.BulletList -> {
            Column {
                block.items.forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = "•",
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Column {
                            ReadersMessageContent(item, itemIndex, onMessagePartClicked)
                        }
                    }
                }
            }
        }
        is ReadersMessageBlock.NumberedList -> {
            Column {
                block.items.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Numbers come from each item's position starting at 1, so the third item
                        // is labelled "3.".
                        Text(
                            text = "${index + 1}.",
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Column {
                            ReadersMessageContent(item, itemIndex, onMessagePartClicked)
                        }
                    }
                }
            }
        }
        is ReadersMessageBlock.Paragraph -> {
            ReadersMessageContent(block.content, itemIndex, onMessagePartClicked)
        }
    }
}

/**
 * Turns a content's words into one annotated string, appended in order. Every word type with a
 * target becomes a clickable link that reports its ref through onMessagePartClicked; a footnote
 * without a target is plain subscript text.
 */
@Composable
private fun ReadersMessageContent(
    content: ReadersMessageContent,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    // Link that reports the referenced message part when clicked.
    fun refLink(ref: ReadersMessageRef) = LinkAnnotation.Clickable(
        tag = ref.toString(),
        linkInteractionListener = { onMessagePartClicked(ref) },
    )

    val annotated = buildAnnotatedString {
        for (word in content.words) {
            when (word) {
                is ReadersMessageWord.FootnoteRef -> {
                    withStyle(
                        SpanStyle(
                            baselineShift = BaselineShift.Subscript,
                            fontSize = 12.sp,
                            color = Color(0xFF1A73E8),
                        )
                    ) {
                        val target = word.target
                        if (target != null) {
                            val annotation = refLink(target)
                            withLink(annotation) {
                                append(word.title)
                            }
                        } else {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.OneTimeTappable -> {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1A73E8),
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.Regular -> {
                    append(word.text)
                }
                is ReadersMessageWord.Spoiler -> {
                    // A hidden spoiler draws its text in the same colour as its background, so it
                    // cannot be read but can still be clicked.
                    withStyle(
                        SpanStyle(
                            background = Color.Black,
                            color = Color.Black,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.content)
                        }
                    }
                }
                is ReadersMessageWord.SpoilerShown -> {
                    // A shown spoiler keeps the dark background but uses the default text colour,
                    // so its content becomes visible.
                    withStyle(
                        SpanStyle(
                            background = Color.Black,
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.content)
                        }
                    }
                }
                is ReadersMessageWord.Style -> {
                    val spanStyle = SpanStyle(
                        color = Color(0xFF1A73E8),
                        fontSize = 12.sp,
                    )
                    withStyle(spanStyle) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.Tappable -> {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1A73E8),
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
            }
        }
    }

    Text(annotated)
}

/**
 * Adds one row per suggestion to the caller's lazy list, each text cut to one line. The subtitle
 * is localized, while the title is shown as given. A click passes the suggestion's index.
 */
private fun suggestionItems(
    suggestions: List<Pair<String, String?>>,
    onItemClick: (Int) -> Unit,
    scope: LazyListScope,
) {
    scope.run {
            items(suggestions.size) { index ->
                val (title, subtitle) = suggestions[index]
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItemClick(index) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    if (subtitle != null) {
                        Text(
                            text = Loc(subtitle),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
}

/**
 * Lists the commands with their slash-prefixed names right-aligned in a fixed 140 dp column, so
 * each usage and description lines up beside its name.
 */
@Composable
fun ChatCommandsDialog(
    commands: List<ChatCommand>,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ChatAttachmentsComposables.commandsLabel,
        text = {
            LazyColumn(
                modifier = Modifier
                    .width(460.dp)
                    .heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(commands) { command ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            modifier = Modifier.width(140.dp),
                            contentAlignment = Alignment.TopEnd,
                        ) {
                            Text(
                                text = "/" + command.name,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Right,
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(text = command.usage, fontWeight = FontWeight.SemiBold)
                                Text(
                                    text = command.description,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ChatAttachmentsComposables.doneLabel)
        },
    )
}

/**
 * Lists the books, filtered by the caller through [queryState]. Picking a row only calls onPick,
 * so the caller must close the dialog.
 */
@Composable
private fun chooseBookDialogContent(
    list: List<BookRecord>,
    onPick: (BookRecord) -> Unit,
    queryState: MutableState<String>,
) {
    // Delegating to the caller's state makes each keystroke recompute the filtered list in
    // ChooseBookDialog, which then passes the new list back in.
    var query by queryState
            Column(
                Modifier.width(460.dp).height(520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ChatAttachmentsComposables.titleOrAuthorLabel,
                    singleLine = true,
                )
                LazyColumn(Modifier.weight(1f)) {
                    // Books are keyed by their id so the list keeps item state while filtering
                    items(list, key = { it.id }) { book ->
                        ListItem(
                            headlineContent = { Text(book.title) },
                            supportingContent = { Text(book.authors.joinToString(", ")) },
                            modifier = Modifier.fillMaxWidth().clickable { onPick(book) },
                        )
                    }
                }
            }
}

@Composable
private fun ChooseBookButton(dismiss: () -> Unit) {
    TextButton(onClick = dismiss, content = ChatAttachmentsComposables.cancelButtonLabel)
}

@Composable
private fun ChooseBookText(title: String) {
    Text(title)
}

/**
 * The send button of the format chooser: onConfirm gets the checked files and whether the notes
 * go too.
 */
@Composable
private fun chooseFormatsDialogContent(
    onConfirm: (List<BookFile>, Boolean) -> Unit,
    selectedState: MutableState<List<BookFile>>,
    includeState: MutableState<Boolean>,
    otherFormatCount: Int,
) {
    val selected by selectedState
    val includeOtherFormats by includeState
            // The notes choice only counts when there are notes to send
            TextButton(
                onClick = { onConfirm(selected, includeOtherFormats && otherFormatCount > 0) },
                enabled = selected.isNotEmpty(),
                content = ChatAttachmentsComposables.sendLabel,
            )
}

@Composable
private fun cancelButtonContent(onDismiss: () -> Unit) {
            TextButton(onClick = onDismiss, content = ChatAttachmentsComposables.cancelSendLabel)
}

/**
 * Builds a new list so the state change is observed: a checked file is removed, and an unchecked
 * one is appended.
 */
private fun toggleBookFile(file: BookFile, selected: MutableState<List<BookFile>>) {
    selected.value = if (selected.value.contains(file)) selected.value - file else selected.value + file
}

/**
 * Follows the checkbox's own new value rather than the file's current presence in the list.
 */
private fun setBookFileChecked(file: BookFile, selected: MutableState<List<BookFile>>, checked: Boolean) {
    selected.value = if (checked) selected.value + file else selected.value - file
}

private fun toggleFlag(flag: MutableState<Boolean>) {
    flag.value = !flag.value
}

private fun setFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Loads one file per attachment index when [multiple] is set, then hands the files to the library.
private fun launchAddAttachments(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    multiple: Boolean,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    menuOpen: MutableState<Boolean>,
) {
    // busy is set before launching so the button disables at once; every exit path below resets
    // it.
    busy.value = true
    scope.launch {
        // For a book file, indexes 0 until maxAdds are downloaded with errors shown and failures
        // skipped; for details only, no files are fetched. Example: maxAdds 3 with index 1 failing
        // yields two files.
        val files = if (multiple) {
            (0 until maxAdds).mapNotNull { idx ->
                loadAttachmentFile(controller, message, idx, true)
            }
        } else {
            emptyList()
        }

        // If a book file yields no files at all, nothing is added.
        if (multiple && files.isEmpty()) {
            busy.value = false
            return@launch
        }

        val added = controller.addBook(message, files)
        // The flag passed as menuOpen becomes true only when addBook returns a non-null result.
        menuOpen.value = added != null
        busy.value = false
    }
}

/**
 * Details-only adds go straight to launchAddAttachments; book-file adds first check the chat's add
 * limit.
 */
private fun onAddClick(
    multiple: Boolean,
    scope: CoroutineScope,
    clicked: MutableState<Boolean>,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    menuOpen: MutableState<Boolean>,
    journal: MutableState<ReadersChatLimits.Adds?>,
) {
    if (!multiple) {
        launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
    } else {
        // Set before the limit check, so the button shows its adding label while the request runs.
        clicked.value = true
        scope.launch {
            // A failed check or one without a limit in force counts as no limit.
            val adds = controller.readersSession.fetchChatLimits(message.id)?.adds
            // Only no limit goes on to add. Any other result is stored in journal for the dialog, and
            // clicked is reset so the button leaves its "Adding…" state.
            if (adds == null || !adds.limited || adds.already) {
                launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
            } else {
                journal.value = adds
                clicked.value = false
            }
        }
    }
}

@Composable
private fun addsLabel(adds: ReadersChatLimits.Adds) {
    Text(Localizer.localize(ReactionFormatter.addLimitTitle(adds)))
}

@Composable
private fun addsDescription(adds: ReadersChatLimits.Adds) {
    Text(ReactionFormatter.buildAddLimitMessage(adds))
}

/**
 * The adding label takes precedence over the kind of add.
 */
@Composable
private fun addButtonLabel(isAdd: Boolean, clicked: Boolean) {
    Text(
        when {
            clicked -> Localizer.localize("Adding\u2026")
            isAdd -> Localizer.localize("Add to Local Library")
            else -> Localizer.localize("Add to Want to Read")
        }
    )
}

/**
 * The dismiss button of the limit dialog. It only clears the stored limit, and that closes the
 * dialog.
 */
@Composable
private fun addButton(
    journal: MutableState<ReadersChatLimits.Adds?>,
) {
    TextButton(
        onClick = { clearAdds(journal) },
    ) { Text("Cancel") }
}

private fun clearAdds(journal: MutableState<ReadersChatLimits.Adds?>) {
    journal.value = null
}

/**
 * Clearing the stored limit is what removes the dialog, since bookFileLines shows the dialog only
 * while the value is set.
 */
private fun dismissAdds(journal: MutableState<ReadersChatLimits.Adds?>) {
    journal.value = null
}

/**
 * The confirm button of the limit dialog. It always closes the dialog and starts the add only when
 * isAdd is set.
 */
@Composable
private fun confirmButton(
    isAdd: Boolean,
    scope: CoroutineScope,
    multiple: Boolean,
    maxAdds: Int,
    controller: AppState,
    message: ReadersMessage,
    journal: MutableState<ReadersChatLimits.Adds?>,
    clicked: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            journal.value = null
            if (isAdd) {
                launchAddAttachments(scope, clicked, multiple, maxAdds, controller, message, menuOpen)
            }
        },
    ) { confirmButtonLabel(isAdd) }
}

@Composable
private fun confirmButtonLabel(isAdd: Boolean) {
    Text(if (isAdd) Localizer.localize("Add") else Localizer.localize("OK"))
}

/**
 * Renders the status lines of a shared-book message and, on other people's messages, the control
 * to add the book. It tells whether the file came along, when it expires and whether notes came
 * too. Then it shows one of four things: the library status, nothing for an expired file, a
 * lost-file note or an Add button. The limit dialog appears while a limit result is stored.
 */
@Composable
private fun ReadersMessage.bookFileLines(onColor: Color) {
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    val attachment = this.attachment ?: return
    val isFile = kind == "bookfile"
    // True when this message's file has expired; no Add button is offered then.
    val isExpired = isFilesExpired()
    val hasFile = this.hasFile == true
    val onServer = files?.any { it.onServer } == true
    // The book is matched against the library again whenever the message id or retryCount changes.
    val inLocal = remember(id, appState.retryCount) { SharedBookMatcher.findMatchingBook(this, appState.allBooks, emptyMap()) }
    val adding = remember { mutableStateOf(false) }
    // Shows the library label right after adding, before [inLocal] is updated.
    val justAdded = remember { mutableStateOf(false) }
    val addsState = remember { mutableStateOf<ReadersChatLimits.Adds?>(null) }
    // The message's files count, else the attachment's files count, else 1, and never less than 1.
    // This is the number of indexes launchAddAttachments downloads.
    val fileCount = (files?.size ?: (attachment.files?.size ?: 1)).coerceAtLeast(1)

    val format = attachment.book?.format ?: attachment.name.orEmpty()
    // The cases are checked in order, so a details-only message never reports expiry, and the size
    // appears only when the total is positive.
    val description = when {
        !isFile -> Localizer.localize("Details only")
        isExpired -> Localizer.localize("Its file has expired")
        totalAttachmentSize() > 0 -> Localizer.localize("With its file (%1\$@, %2\$@)", format, ReactionFormatter.formatFileSize(totalAttachmentSize()))
        else -> Localizer.localize("With its file (%1\$@)", format)
    }
    Text(description, color = onColor.copy(alpha = 0.8f))
    // The keep-until date is shown only while the file is still present and unexpired.
    if (isFile && !isExpired && hasFile) {
        filesExpire?.let {
            Text(Localizer.localize("File kept until %1\$@", ReactionFormatter.formatDate(it)), color = onColor.copy(alpha = 0.8f))
        }
    }
    // Notes & highlights shipped alongside the book file.
    val hasNotes = files?.any { it.name.substringAfterLast('.', "").equals("calibre_highlights", ignoreCase = true) } == true
    // Detection by extension matches the .calibre_highlights name that notesExportName gives the
    // notes sendWholeBook attaches.
    if (hasNotes) {
        Text(Localizer.localize("With notes & highlights"), color = onColor.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
    }

    // Own messages are read-only.
    if (mine) return

    if (inLocal != null || justAdded.value) {
        // noLocalFiles is true only when a matched book has files and none of them is found
        // locally. Example: right after an add with no match yet, inLocal is null, so noLocalFiles
        // is false. A book file then reads as in the Local Library, and a details-only book reads
        // as on Want to Read.
        val noLocalFiles = inLocal?.files?.none { appState.findLocalFile(inLocal, it) != null } == true
        Text(
            if (!noLocalFiles && (isFile || inLocal != null)) Localizer.localize("In your Local Library")
            else Localizer.localize("On your Want to Read"),
            color = Color(0xFF34C759),
        )
    } else if (isFile && isExpired) {
        // Expired file: nothing to show.
    } else if (isFile && this.hasFile == false && !onServer) {
        // The file's contents are no longer on the server.
        Text(Localizer.localize("No longer on the server"), color = onColor.copy(alpha = 0.6f))
    } else {
        // The click handler is remembered on the values it captures, so the button keeps a stable
        // lambda across recompositions.
        val onAdd = remember(isFile, scope, fileCount, appState, this) {
            {
                onAddClick(isFile, scope, adding, fileCount, appState, this@bookFileLines, justAdded, addsState)
            }
        }
        TextButton(onClick = onAdd, enabled = !adding.value) {
            addButtonLabel(isFile, adding.value)
        }
    }

    addsState.value?.let { ads ->
        val atConnection = ads.openFrom == null && ads.left > 0
        // atConnection, meaning no openFrom and some adds left, makes the dialog offer Add with a
        // Cancel button. Any other limit result shows only OK, which just closes the dialog.
        AlertDialog(
            onDismissRequest = { dismissAdds(addsState) },
            confirmButton = {
                confirmButton(atConnection, scope, isFile, fileCount, appState, this@bookFileLines, addsState, adding, justAdded)
            },
            dismissButton = if (atConnection) {
                { addButton(addsState) }
            } else null,
            title = { addsLabel(ads) },
            text = { addsDescription(ads) },
        )
    }

}

/** The readers' session, as the poll card's actions take it. */
typealias ReadersApi = ReadersSession

/** Saves a copy of the first file of [message] where the reader chooses. */
private suspend fun downloadAttachment(appState: AppState, message: ReadersMessage) {
    loadAttachmentFile(appState, message, 0, true)?.let { saveFileCopy(it) }
}

/** Fetches part [index] of the file of [message] and saves a copy where the reader chooses. */
private fun launchChatSend(scope: CoroutineScope, appState: AppState, message: ReadersMessage, index: Int, accept: String) {
    scope.launch {
        // When accept is blank or already equals the downloaded name, the cached file is offered
        // directly. Otherwise a copy named after accept, sanitized with the downloaded name as
        // fallback, is made beside it. Example: a cached "file" with accept "notes.pdf" is copied
        // to notes.pdf in the same folder.
        val file = loadAttachmentFile(appState, message, index, true) ?: return@launch
        // The copy is offered under the attachment's own name when it has one.
        saveFileCopy(if (accept.isBlank() || accept == file.name) file else file.copyTo(File(file.parentFile, sanitizeFileName(accept, file.name)), overwrite = true))
    }
}

/** A click on a reference in a message's words opens what it points to. */
private fun dispatchLinkClick(open: (ReadersMessageRef) -> Unit, ref: ReadersMessageRef, link: LinkAnnotation) {
    // The link argument is not consulted; only the ref captured when the listener was built
    // decides what opens.
    open(ref)
}
