package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garrelia.core.media.AudioAligner
import com.garrelia.core.media.BookVersionMatcher
import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.ReadAlongCenter
import com.garrelia.core.media.ReadPosition
import com.garrelia.core.media.RecordingTrack
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.SpokenPiece

import java.io.File
import androidx.compose.material3.Text

/**
 * Collects audio files for the read-along panel from the record itself
 * and from its sibling versions.
 */
fun LibraryController.collectReadAlongPairs(record: BookRecord): List<Pair<BookRecord, BookFile>> {
    val primary = collectAudioFiles(record)
    val siblings = BookVersionMatcher.findSiblingVersions(record, allBooks)
    val siblingPairs = siblings.flatMap { collectAudioFiles(it) }
    // The record's own files come first, followed by each sibling's files in the order the
    // siblings were found.
    return primary + siblingPairs
}

/**
 * Collects the audio files of a single record. When the media lists more
 * than one track, only the first audio file is returned.
 */
private fun collectAudioFiles(record: BookRecord): List<Pair<BookRecord, BookFile>> {
    val audioFiles = record.files.filter {
        it.format == BookFormat.audio && !it.isCalibreHighlights
    }
    // With more than one listed track, the record contributes a single pair for its first audio
    // file; with no audio files this falls through and yields an empty list.
    if ((record.media?.tracks?.size ?: 0) > 1 && audioFiles.isNotEmpty()) {
        return listOf(record to audioFiles[0])
    }
    return audioFiles.map { record to it }
}

/**
 * Checks the record against the cached eligibility state. The cache is keyed
 * by [retryCount]; a new state is built when it changes.
 */
fun LibraryController.canReadAlong(record: BookRecord): Boolean {
    val version = retryCount
    val cached = pendingSpeech
    // The cached state is reused only while retryCount is unchanged; otherwise a new one is built
    // and stored under the current count.
    if (cached != null && cached.first == version) {
        return cached.second.isEligible(record)
    }
    val state = BookVersionMatcher.VersionEligibility(allBooks)
    setPendingSpeech(version to state)
    return state.isEligible(record)
}

/**
 * Builds the recording track for an entry. Remote entries have no local file and
 * are named after the last path segment of [url]; the title is dropped when it
 * equals [bookTitle].
 */
fun PlayerState.Track.toRecordingTrack(bookTitle: String, url: String): RecordingTrack =
    if (address != null) {
        // For example, "dir/ch01.mp3?t=1" gives "ch01.mp3". A URL ending in '/' leaves an empty
        // segment, so the local file name is used instead.
        val name = url.substringBefore('?').substringAfterLast('/').ifEmpty { file.name }
        // A null title keeps the track from repeating the book title.
        RecordingTrack(null, name, title.takeIf { it != bookTitle })
    } else {
        RecordingTrack(file, file.name, title.takeIf { it != bookTitle })
    }

fun LibraryController.createReadAlongCenter(): ReadAlongCenter {
    val readAlongDir = File(AppDirectories.stateDir, "ReadAlong")
    val backend = MediaBackendAdapter(this)
    // highlightController must implement AudioAligner, or this cast throws ClassCastException.
    return ReadAlongCenter(
        playback = backend,
        scope = scope,
        cacheDir = readAlongDir,
        engine = highlightController as AudioAligner,
        startTime = 6000L,
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    // The outer padding sits outside the background as a margin, and the inner 12dp padding sits
    // inside it. The width is capped at 560dp even though the card fills the available width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.dp, vertical = 4.dp)
            .widthIn(max = 560.dp)
            .floatingBar(
                "readAlongNote",
                fill = MaterialTheme.colorScheme.surfaceVariant,
                ink = MaterialTheme.colorScheme.onSurface,
                shape = RoundedCornerShape(12.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
fun ReadAlongNote(
    words: String,
    first: Pair<String, () -> Unit>? = null,
    second: Pair<String, () -> Unit>? = null,
    dismiss: () -> Unit,
) {
    Card {
        Text(
            words,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            first?.let { (label, action) ->
                Button(onClick = action) { Text(label) }
            }
            second?.let { (label, action) ->
                OutlinedButton(onClick = action) { Text(label) }
            }
            // The dismiss button is always shown, after any optional actions.
            TextButton(onClick = dismiss, content = DesktopReadAlongComposables.notNowButtonLambda)
        }
    }
}

/**
 * The reader's tie-in with the audiobook of [pane]'s book. While the reader is open it holds the
 * read-along ([ReadAlongDisposer] lets go); when the book's audiobook plays already, the reader
 * pairs with it. The pages follow the words heard ([goTo] a chapter and offset, when they are not
 * on the page [shown] of [chapter]); those words in [chapter] are returned, to be marked.
 */
@Composable
fun followAudiobook(pane: BookPane, book: Book?, chapter: Int, shown: IntRange?, goTo: (Int, Int) -> Unit): SpokenPiece? {
    val app = LocalAppState.current
    val center = app.readAlongCenter
    val record = pane.book
    val session = LocalParallelState.current?.controller ?: app.currentScreen
    DisposableEffect(record.id) {
        center.incrementAttempts()
        val playing = center.playback.currentSession?.first
        if (center.selection.value == null && playing != null && !center.isExcluded(record) &&
            center.findPairsFor(record).any { it.first.id == playing.id }
        ) center.switchTo(record, pane.file, pane.localFile)
        session?.let { ReadAlongDisposer(center, it) } ?: onDispose { center.decrementAttempts() }
    }
    val paired by center.selection.collectAsState()
    val enabled by center.enabled.collectAsState()
    val heard by center.progress.collectAsState()
    val place = heard?.takeIf { enabled && paired?.textRecord?.id == record.id && it.bookID == record.id }?.place
    LaunchedEffect(place?.chapter, place?.offset) {
        val at = place ?: return@LaunchedEffect
        if (at.chapter != chapter || shown == null || at.offset !in shown) goTo(at.chapter, at.offset)
    }
    val text = remember(book, place?.chapter) { place?.let { at -> book?.let { HtmlTextParser.textAt(it, at.chapter) } } }
    if (place == null || text == null || place.chapter != chapter) return null
    val from = place.offset.coerceIn(0, text.length)
    return SpokenPiece(from, text.substring(from, (from + place.length).coerceIn(from, text.length)))
}

/**
 * The reader's entry for the audiobook of [pane]'s book, [audiobook]: "Follow the Audiobook"
 * plays it from [here] with the pages following, or pairs with it where it plays; once they go
 * together, "Line Up the Audiobook Again" places the words heard anew.
 */
@Composable
fun audiobookEntry(app: AppState, pane: BookPane, audiobook: Pair<BookRecord, BookFile>, ink: Color, here: () -> ReadPosition): MenuEntries {
    val center = app.readAlongCenter
    val record = pane.book
    val paired by center.selection.collectAsState()
    val enabled by center.enabled.collectAsState()
    val following = paired?.textRecord?.id == record.id && enabled
    val label = if (following) Localizer.localize("Line Up the Audiobook Again") else Localizer.localize("Follow the Audiobook")
    val action = {
        when {
            following -> center.retry()
            center.playback.currentSession?.first?.id == audiobook.first.id -> center.switchTo(record, pane.file, pane.localFile)
            else -> center.startBatch(center.findPairsFor(record), record, pane.file, pane.localFile, here())
        }
        // Following is on for this book from now on.
        if (!following) center.setEnabled(true)
    }
    return MenuEntries(listOf(label to action)) {
        IconButton(onClick = action) { Icon(Icons.Outlined.Headphones, contentDescription = label, tint = ink) }
    }
}

/** What went wrong in following the audiobook, with the way to line it up again, over the pages of [record]. */
@Composable
fun ReadAlongProblem(record: BookRecord) {
    val center = LocalAppState.current.readAlongCenter
    val problem by center.error.collectAsState()
    val paired by center.selection.collectAsState()
    if (paired?.textRecord?.id != record.id) return
    ReadAlongNote(
        problem ?: return,
        first = Localizer.localize("Line Up the Audiobook Again") to { center.retry() },
        dismiss = { center.clearError() },
    )
}
