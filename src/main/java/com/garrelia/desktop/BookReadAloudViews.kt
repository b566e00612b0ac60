/*
 * Compose views for reading books aloud: a floating bar, the bar inside the reader, a button and
 * menu on a book's page, context-menu items, an alert for problems, and a menu for speed and
 * voice. Every view reads the same `readAloud` controller from `LocalAppState`, and its `tts`
 * object acts as the speaker. The controller's state decides what is drawn: `book`, `isPreparing`,
 * `isReadingAloud`, `canReadAloud` and `problem` each make a view return early or switch its
 * layout. User actions go back through controller methods such as `togglePlayPause`, `stop`,
 * `beginAtThePage` and `selectVoice`, or through `LibraryController` for the speech rate.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderPosition
import com.garrelia.core.voices.VoiceCatalog
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.garrelia.core.reader.PlaybackSpeeds
import com.garrelia.core.voices.VoiceDescriptor

/**
 * A floating bar showing the book being read aloud, with controls to go back to the book, skip
 * sentences, play/pause, change the speech settings and stop.
 */
@Composable
fun FloatingReadAloudBar(modifier: Modifier = Modifier) {
    val c = LocalAppState.current
    val controller = c.readAloud
    // With no book in the controller, nothing is composed, so the bar vanishes as soon as `book`
    // becomes null.
    val book = controller.book ?: return
    val ra = controller.tts
    val titleColor = MaterialTheme.colorScheme.onSurface
    // The status is read once per composition and used twice: as the visible second line and as
    // the value in the merged semantics of the book area.
    val status = controller.statusText

    // The whole bar is capped at 460dp. The book area inside has `weight(1f, fill = false)`, so it
    // takes only the width left after the fixed-size buttons and never pushes them out.
    Row(
        modifier = modifier
            .widthIn(max = 460.dp)
            .floatingBar(
                "floatingReadAloud",
                MaterialTheme.colorScheme.surface,
                titleColor,
                RoundedCornerShape(14.dp),
            )
            .padding(start = 8.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Clicking the book goes back to it.
        Row(
            modifier = Modifier
                .weight(1f, fill = false)
                .clickable { c.revealPlayingBook() }
                .semantics(mergeDescendants = true) { readingAloudText(book, status) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The cover is 28dp wide and gets the smaller 2dp corner radius. When a picture loads,
            // `BookCover` gives it a 2:3 ratio, so it is about 42dp tall.
            BookCover(book, Modifier.width(28.dp), false)
            // The text column is capped at 200dp, and the title and status are each cut to one
            // ellipsized line, so long titles cannot widen the bar.
            Column(modifier = Modifier.widthIn(max = 200.dp)) {
                Text(book.title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Does the same thing as clicking the book area, but as a separate button with its own
        // localized label.
        IconButton(onClick = { c.revealPlayingBook() }) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.MenuBook,
                contentDescription = Localizer.localize("Back to the Book"),
                tint = titleColor,
            )
        }
        // A step of -1 moves one sentence back. The forward button below passes +1.
        IconButton(onClick = { ra.skipSentence(-1) }) {
            Icon(
                imageVector = Icons.Outlined.FastRewind,
                contentDescription = Localizer.localize("Previous Sentence"),
                tint = titleColor,
            )
        }
        // While preparing, a 40dp box takes the place of the play/pause button, so the row keeps
        // its width. The spinner gets its own spoken description because it has no label.
        if (controller.isPreparing) {
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .semantics { contentDescription = Localizer.localize("Getting ready") },
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // Both the icon and its description read `ra.isPlaying`, so the picture and the spoken
            // label switch together.
            IconButton(onClick = { controller.togglePlayPause() }) {
                Icon(
                    imageVector = if (ra.isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    contentDescription = if (ra.isPlaying) {
                        Localizer.localize("Pause")
                    } else {
                        Localizer.localize("Go On Reading Aloud")
                    },
                    tint = titleColor,
                )
            }
        }
        IconButton(onClick = { ra.skipSentence(1) }) {
            Icon(
                imageVector = Icons.Outlined.FastForward,
                contentDescription = Localizer.localize("Next Sentence"),
                tint = titleColor,
            )
        }
        // `VoiceCatalog.voices` is remembered without a key, so this bar keeps the catalog it
        // first saw while it stays composed. The voice list is narrowed to the book's speech
        // language inside `VoiceChoices`. A picked rate goes to `c.setSpeechRate`, and
        // `SpeechSettingsMenu` also applies it to the speaker.
        SpeechSettingsMenu(
            ra,
            titleColor,
            VoiceChoices(
                c.speechLanguage(book),
                ra.voiceId,
                remember { VoiceCatalog.voices },
                { controller.selectVoice(it) },
            ),
            { c.setSpeechRate(it) },
        )
        IconButton(onClick = { controller.stop() }) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = Localizer.localize("Stop Reading Aloud"),
                tint = titleColor,
            )
        }
    }
}

/**
 * Reading [record] aloud inside its reader: the read-aloud bar with its options (speed, voice,
 * Read As, chapters and the sleep timer), or its stand-in while the book gets ready. A natural
 * voice downloaded meanwhile is taken up.
 */
@Composable
fun ReadAloudInReader(record: BookRecord, ink: Color, fill: Color) {
    val c = LocalAppState.current
    val controller = c.readAloud
    // Only the book that is currently being read aloud shows the bar, so other open readers render
    // nothing here.
    if (!controller.isReadingAloud(record)) return
    // The preparing bar returns before the voice revision is collected. Its only action is
    // stopping.
    if (controller.isPreparing) {
        ReadAloudPreparingBar(ink, record.title, fill) { controller.stop() }
        return
    }
    // Each new value from `revisionFlow` changes the key of the effect below.
    val revision by c.voicesCenter.revisionFlow.collectAsState()
    // `LaunchedEffect` cancels the previous run and starts a new one whenever `revision` changes.
    // Each run hands the controller's speaker to `DeferredBlockRunner` within the effect's
    // coroutine scope.
    LaunchedEffect(revision) { DeferredBlockRunner(controller.tts).runSuspend(this) }
    // The distinct, sorted languages of the catalog, remembered once. They are the choices offered
    // for Read As.
    val languages = remember { VoiceCatalog.voices.map { it.language }.distinct().sorted() }
    // Read As starts from the language saved for this book's key in `readAloudLanguages`, which is
    // null when nothing is saved. It also gets `record.firstLanguage` and the language list, and a
    // choice goes to `controller.readAs` for this record.
    ReadAloudBar(
        speaker = controller.tts,
        ink = ink,
        bookTitle = record.title,
        chapterTitle = controller.chapterTitle,
        readAs = ChoiceDialogState(c.preferences.readAloudLanguages[record.key], record.firstLanguage, languages) { controller.readAs(record, it) },
        fill = fill,
        stop = { controller.stop() },
        setSpeed = { c.setSpeechRate(it) },
    )
}

/**
 * The play/pause button and "Read Aloud" menu shown on a book's page.
 */
@Composable
fun BookPageReadAloud(book: BookRecord) {
    val c = LocalAppState.current
    val controller = c.readAloud
    // Books that cannot be read aloud show neither the button nor the menu.
    if (!controller.canReadAloud(book)) return

    val tint = MaterialTheme.colorScheme.primary

    if (controller.isReadingAloud(book)) {
        // It is reading this book aloud — the button becomes play/pause.
        val playing = controller.tts.isPlaying
        // While this book is playing or paused, the whole row toggles play/pause. The icon has no
        // description because the text beside it says the same.
        Row(
            modifier = Modifier
                .clickable { controller.togglePlayPause() }
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = if (playing) Icons.Outlined.PauseCircle else Icons.Outlined.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (playing) Localizer.localize("Pause Reading Aloud") else Localizer.localize("Go On Reading Aloud"),
                color = tint,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        // Held across recompositions. The `Box` anchors the dropdown to the row's top-start
        // corner.
        var menuOpen by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .clickable { menuOpen = true }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = tint,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    Localizer.localize("Read Aloud"),
                    color = tint,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                // `close` is passed in so each item can dismiss the menu before it starts reading.
                bookPageMenuItems(controller, book) { menuOpen = false }
            }
        }
    }
}

/**
 * Both items close the menu first and then start reading at the page. They differ only in the
 * position: `WhereStopped` resumes, and `Beginning` starts from the start.
 */
@Composable
private fun bookPageMenuItems(
    controller: ReadAloudController,
    book: BookRecord,
    close: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(Localizer.localize("Continue Reading Aloud")) },
        onClick = {
            close()
            controller.beginAtThePage(book, ReaderPosition.WhereStopped)
        },
        leadingIcon = { Icon(imageVector = Icons.Outlined.PlayArrow, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(Localizer.localize("Read Aloud from the Start")) },
        onClick = {
            close()
            controller.beginAtThePage(book, ReaderPosition.Beginning)
        },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Replay, contentDescription = null) },
    )
}

/** The context-menu items for reading a book aloud or playing its audiobook. */
fun readAloudContextMenu(
    c: LibraryController,
    book: BookRecord,
): List<ContextMenuItem> {
    val controller = c.readAloud
    // An empty list means the menu adds no read-aloud entries for this book.
    if (!controller.canReadAloud(book)) return emptyList()
    // The list is mutable because the audiobook entry is added only when it applies.
    val items = mutableListOf<ContextMenuItem>(
        ContextMenuItem(Localizer.localize("Continue Reading Aloud")) {
            controller.beginAtThePage(book, ReaderPosition.WhereStopped)
        },
        ContextMenuItem(Localizer.localize("Read Aloud from the Start")) {
            controller.beginAtThePage(book, ReaderPosition.Beginning)
        },
    )
    // "Play the Audiobook" appears only when the library has audio files for this book at the
    // moment the menu is built.
    if (c.audioFilesFor(book).isNotEmpty()) {
        items += ContextMenuItem(Localizer.localize("Play the Audiobook")) { playAudiobook(c, book) }
    }
    return items
}

/**
 * Shows the current read-aloud problem, if there is one, until it is acknowledged.
 */
@Composable
fun ReadAloudProblemAlert() {
    val c = LocalAppState.current
    // The dialog is composed only while `problem` is non-null.
    val problem = c.readAloud.problem ?: return
    // Dismissing the dialog and pressing OK both call `acknowledgeProblem`. The dialog stays up
    // for as long as the controller keeps reporting a problem.
    AlertDialog(
        onDismissRequest = { c.readAloud.acknowledgeProblem() },
        confirmButton = {
            TextButton(onClick = { c.readAloud.acknowledgeProblem() }) {
                Text(Localizer.localize("OK"))
            }
        },
        title = { Text(Localizer.localize("Read Aloud")) },
        text = { Text(problem) },
    )
}

/**
 * Plays a book as its audiobook in the controller's scope.
 */
private fun playAudiobook(
    c: LibraryController,
    book: BookRecord,
) {
    // Runs in the library controller's scope rather than a composition's, so the work does not
    // depend on any view staying on screen.
    c.scope.launch {
        // The audiobook (this book's own, or another version's) starts where the book was left.
        val player = if (c.audioFilesFor(book).isEmpty()) null else {
            readAlongLambda(c, book)
            c.playbackController.currentPlayback
        }
        // With no player, the book is read aloud from the beginning instead of playing audio.
        if (player != null) {
            player.play()
        } else {
            c.readAloud.beginAtThePage(book, ReaderPosition.Beginning)
        }
    }
}

/** Describes the bar as the book being read aloud, with the status as its value. */
private fun SemanticsPropertyReceiver.readingAloudText(
    book: BookRecord,
    status: String,
) {
    // The localized format puts the title into the `%1$@` slot between curly quotes. The status
    // goes to the helper as the second text.
    AccessibilityHelper.setDescriptions(this, Localizer.localize("Reading \u201c%1\$@\u201d aloud", book.title), status)
}

/** A book's cover, read off the UI thread; a book icon stands in while there is none. */
@Composable
private fun BookCover(book: BookRecord, modifier: Modifier, rounded: Boolean) {
    val app = LocalAppState.current
    // Starts as null and loads again whenever `book.key` changes. Missing bytes and a decoding
    // failure, caught by `runCatching`, both leave it null.
    val cover by androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, book.key) {
        value = app.loadCoverBytes(book)?.let { bytes ->
            runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
        }
    }
    // `rounded` picks a 6dp corner radius, otherwise 2dp.
    val shape = RoundedCornerShape(if (rounded) 6.dp else 2.dp)
    val picture = cover
    if (picture != null) {
        // A loaded cover is forced to a 2:3 ratio, cropped to fill it, and clipped to the shape.
        androidx.compose.foundation.Image(picture, contentDescription = null, modifier = modifier.aspectRatio(2f / 3f).clip(shape), contentScale = ContentScale.Crop)
    } else {
        // The fallback icon gets the caller's modifier without the aspect ratio or clip.
        Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null, modifier = modifier)
    }
}

/** The voices offered for [language], the one chosen ([selected], by name) and how to choose one. */
class VoiceChoices(
    val language: String?,
    val selected: String?,
    voices: List<VoiceDescriptor>,
    val select: (VoiceDescriptor?) -> Unit,
) {
    /** The voices of [language] among those given; all of them when the language is not known. */
    val offered: List<VoiceDescriptor> =
        VoiceCatalog.normalizeLanguage(language)?.let { code -> voices.filter { it.language == code } } ?: voices
}

/** The read-aloud bar's settings: its speed, and its voice among [voices]. */
@Composable
private fun SpeechSettingsMenu(speaker: ReadAloudCursor, tint: Color, voices: VoiceChoices, setRate: (Float) -> Unit) {
    // Held across recompositions. Every item sets it back to false before acting, so one pick
    // closes the menu.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Outlined.Tune, contentDescription = Localizer.localize("Read Aloud Options"), tint = tint)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(Localizer.localize("Speed"), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
            // One item per entry in `PlaybackSpeeds.speeds`. The check mark uses exact `Float`
            // equality, so it shows only when `speaker.speed` matches a listed rate exactly.
            for (rate in PlaybackSpeeds.speeds) {
                DropdownMenuItem(
                    text = { Text(PlaybackSpeeds.formatSpeed(rate)) },
                    onClick = { open = false; speaker.changeSpeed(rate); setRate(rate) },
                    trailingIcon = { if (speaker.speed == rate) Icon(Icons.Outlined.Check, contentDescription = null) },
                )
            }
            HorizontalDivider()
            // Choosing the computer voice passes null to `select`, and this entry is checked
            // whenever `selected` is null.
            DropdownMenuItem(
                text = NaturalVoicesViewsSingletons.computerVoiceLambda,
                onClick = { open = false; voices.select(null) },
                trailingIcon = { if (voices.selected == null) Icon(Icons.Outlined.Check, contentDescription = null) },
            )
            // Only voices from `offered` are listed. The check compares `selected` with
            // `voice.name`, so if two offered voices share that name, both show a check mark.
            for (voice in voices.offered) {
                DropdownMenuItem(
                    text = { Text(voice.name) },
                    onClick = { open = false; voices.select(voice) },
                    trailingIcon = { if (voices.selected == voice.name) Icon(Icons.Outlined.Check, contentDescription = null) },
                )
            }
        }
    }
}
