/*
 * Builds the read-aloud controls of the desktop reader in Compose: a toolbar button that starts or
 * stops reading and offers a choice menu, a floating bar that drives a ReadAloudCursor while it is
 * active, a placeholder bar while speech starts up, and the options menu and voice dialog that
 * hang off that bar. The composables keep only menu-visibility flags in remembered state. Reading
 * position, speed, voice and sleep timer are read from and sent to the ReadAloudCursor, while
 * look, speed and language choices also go back to the caller through callbacks or
 * ChoiceDialogState. Menus that open in steps keep a submenu key or flag that every closing path
 * resets, so the menu always reopens on its main items. Fixed labels go through
 * Localizer.localize, and both bars repeat their visible texts as accessibility descriptions.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.NoteColor
import com.garrelia.core.reader.LocaleSorter
import com.garrelia.core.reader.PlaybackSpeeds
import com.garrelia.core.reader.SleepPresets
import com.garrelia.core.reader.SpokenLook
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import androidx.compose.material3.Text

/// Play/stop button with a drop-down for the read-aloud choices; a secondary
/// press on the play button opens the same menu.
@Composable
internal fun ReadAloudButton(
    reading: Boolean,
    ink: Color,
    look: SpokenLook,
    setLook: (SpokenLook) -> Unit,
    toggle: () -> Unit,
    readFromHere: () -> Unit
) {
    // One flag serves both ways of opening the menu: the arrow button and a secondary press on the
    // play button. Both set it to true, and ReadAloudChoices clears it through its close callback.
    var menuOpen by remember { mutableStateOf(false) }
    // Passes the open flag to MenuOpenOverBooks on every recomposition, so it follows the menu as
    // it opens and closes.
    MenuOpenOverBooks(menuOpen)
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.pointerInput(Unit) {
                awaitPointerEventScope {
                    // Keyed on Unit, this loop is not restarted on recomposition. It runs until
                    // its coroutine is cancelled when the Box leaves composition.
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only a press made with the secondary button opens the menu. The loop
                        // reads events without consuming them, so the IconButton inside still
                        // handles ordinary primary clicks as toggle.
                        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                            menuOpen = true
                        }
                    }
                }
            },
        ) {
            // The same button starts and stops reading. The reading flag only changes its
            // description and tint, and the toggle callback decides what happens.
            IconButton(
                onClick = toggle,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = if (reading) Localizer.localize("Stop Reading Aloud") else Localizer.localize("Read Aloud from Here"),
                    tint = if (reading) MaterialTheme.colorScheme.primary else ink,
                )
            }
        }
        Box(
        ) {
            IconButton(
                onClick = { menuOpen = true },
                modifier = Modifier.width(28.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.ArrowDropDown,
                    contentDescription = Localizer.localize("Read Aloud Options"),
                    tint = ink,
                )
            }
            // The menu sits in the arrow's Box, so the DropdownMenu anchors under the arrow even
            // when it was opened by a secondary press on the play button.
            ReadAloudChoices(open = menuOpen, close = { menuOpen = false }, look = look, setLook = setLook, readFromHere = readFromHere)
        }
    }
}

/// The read-aloud actions; choosing the look item swaps the menu for the look pickers.
@Composable
private fun ReadAloudChoices(open: Boolean, close: () -> Unit, look: SpokenLook, setLook: (SpokenLook) -> Unit, readFromHere: () -> Unit) {
    // This flag switches the open menu between the action list and the look pickers. Both the
    // dismiss path and the look-chosen path set it back to false, so the next opening shows the
    // actions again.
    var showLooks by remember { mutableStateOf(false) }
    DropdownMenu(
        expanded = open,
        onDismissRequest = { close(); showLooks = false },
    ) {
        if (showLooks) {
            // A chosen look is passed to setLook first, then the menu closes. The menu therefore
            // does not stay open after a single pick.
            SpokenLookItems(look = look, set = { chosen -> setLook(chosen); close(); showLooks = false })
        } else {
            DropdownMenuItem(
                text = { Text(text = Localizer.localize("Read Aloud from Here")) },
                onClick = { close(); readFromHere() },
            )
            DropdownMenuItem(
                text = { Text(text = Localizer.localize("Listen Look")) },
                onClick = { showLooks = true },
                trailingIcon = { Icon(imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
            )
        }
    }
}

/// The `SpokenLook` axes tick independently — two radio groups, each under its own heading.
@Composable
internal fun SpokenLookItems(look: SpokenLook, set: (SpokenLook) -> Unit) {
    // Emits bare menu rows with no container of its own, so it must be called inside a menu scope
    // such as ReadAloudChoices' DropdownMenu.
    Text(text = Localizer.localize("Mark"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    // Each pick copies the current look and changes only the mark, so the colour axis is kept. For
    // example, a look with some mark and colour C becomes the new mark with colour C still set.
    for (mark in SpokenLook.Mark.entries) {
        DropdownMenuItem(
            text = { Text(text = Localizer.localize(mark.displayKey)) },
            onClick = { set(look.copy(mark = mark)) },
            trailingIcon = { if (look.mark == mark) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
        )
    }
    HorizontalDivider()
    Text(text = Localizer.localize("Colour"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    // The same pattern applies to colour: copy(color = …) keeps the current mark. There is one row
    // per NoteColor entry, labelled by its localized displayName.
    for (color in NoteColor.entries) {
        DropdownMenuItem(
            text = { Text(text = Localizer.localize(color.displayName)) },
            onClick = { set(look.copy(color = color)) },
            trailingIcon = { if (look.color == color) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
        )
    }
}

/// The status line under the book title: the title alone while speaking,
/// prefixed with "Paused" otherwise.
internal fun pausedStatusText(speaking: Boolean, title: String): String =
    if (speaking) title else Localizer.localize("Paused · %1\$@", title)

/**
 * Shows the reading controls for a ReadAloudCursor: an optional error pill, an invisible
 * announcement node, and, while the cursor is active, a pill with titles, sentence stepping, pause
 * or resume, options and stop. Nothing is drawn for the controls when speaker.isActive is false,
 * but a status message or announcement still appears. setSpeed receives any rate picked in the
 * options menu in addition to the cursor.
 */
@Composable
internal fun ReadAloudBar(
    speaker: ReadAloudCursor,
    ink: Color,
    bookTitle: String,
    chapterTitle: String,
    readAs: ChoiceDialogState,
    fill: Color = MaterialTheme.colorScheme.surface,
    // Ends the reading: the cursor only, unless its owner lets the book go too.
    stop: () -> Unit = { speaker.reset() },
    setSpeed: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A non-null status text from the cursor shows as a separate error-coloured pill above the
        // controls. A null value hides it.
        speaker.statusText()?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(bottom = 4.dp)
                    .floatingBar("readAloud.problem", fill, ink, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        /// An invisible node that hands announcements to assistive technology.
        speaker.announcement()?.let { note ->
            Box(
                modifier = Modifier.size(1.dp).semantics {
                    // Each new note becomes this node's description. The Polite live region asks
                    // assistive technology to read changes without cutting off speech already in
                    // progress.
                    contentDescription = note
                    liveRegion = LiveRegionMode.Polite
                },
            )
        }
        // The control pill exists only while the cursor reports itself active.
        // ReadAloudPreparingBar is the separate bar for the starting-up phase.
        if (speaker.isActive) {
            // The second line uses the chapter title, not the book title. For example,
            // speaking=false with chapter "Two" gives the localized "Paused · %1$@" pattern filled
            // with "Two", and speaking=true gives just "Two".
            val description = pausedStatusText(speaking = speaker.isSpeaking, title = chapterTitle)
            Row(
                modifier = Modifier.floatingBar("readAloud", fill, ink, RoundedCornerShape(50))
                    .padding(start = 18.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Column(
                    modifier = Modifier.widthIn(max = 260.dp).semantics(mergeDescendants = true) {
                        AccessibilityHelper.setDescriptions(this, Localizer.localize("Reading “%1\$@” aloud", bookTitle), description)
                    },
                ) {
                    Text(
                        text = bookTitle,
                        color = ink,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = description,
                        color = ChromeColors.secondaryInk(ink, fill),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(
                    onClick = { speaker.stepSentence(-1) },
                ) {
                    Icon(
                        imageVector = Icons.Outlined.FastRewind,
                        contentDescription = Localizer.localize("Previous Sentence"),
                        tint = ink,
                    )
                }
                IconButton(
                    onClick = { if (speaker.isSpeaking) speaker.stop() else speaker.resume() },
                ) {
                    Icon(
                        imageVector = if (speaker.isSpeaking) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                        contentDescription = if (speaker.isSpeaking) Localizer.localize("Pause") else Localizer.localize("Go On Reading Aloud"),
                        tint = ink,
                    )
                }
                IconButton(
                    onClick = { speaker.stepSentence(1) },
                ) {
                    Icon(
                        imageVector = Icons.Outlined.FastForward,
                        contentDescription = Localizer.localize("Next Sentence"),
                        tint = ink,
                    )
                }
                // The options menu gets the same speaker and readAs, so choices made there show up
                // on the next recomposition of this bar.
                ReadAloudOptions(speaker = speaker, ink = ink, readAs = readAs, setSpeed = setSpeed)
                IconButton(
                    onClick = stop,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = Localizer.localize("Stop Reading Aloud"),
                        tint = ink,
                    )
                }
            }
        }
    }
}

/// The bar's stand-in while speech is starting up: the book title, a spinner and a stop button.
@Composable
internal fun ReadAloudPreparingBar(ink: Color, bookTitle: String, fill: Color = MaterialTheme.colorScheme.surface, stop: () -> Unit) {
    // One string serves as both the visible second line and the accessibility description, so the
    // two always match.
    val readyText = Localizer.localize("Getting ready…")
    Row(
        modifier = Modifier.padding(vertical = 4.dp)
            .floatingBar("readAloud", fill, ink, RoundedCornerShape(50))
            .padding(start = 18.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(
            modifier = Modifier.widthIn(max = 260.dp).semantics(mergeDescendants = true) {
                AccessibilityHelper.setDescriptions(this, Localizer.localize("Reading “%1\$@” aloud", bookTitle), readyText)
            },
        ) {
            Text(
                text = bookTitle,
                color = ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = readyText,
                color = ChromeColors.secondaryInk(ink, fill),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The spinner has its own description because it sits outside the merged title column.
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 12.dp).size(20.dp).semantics {
                contentDescription = Localizer.localize("Getting ready")
            },
            strokeWidth = 2.dp,
        )
        // Only stop is offered here. There are no stepping or options controls until the real bar
        // replaces this one.
        IconButton(
            onClick = stop,
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = Localizer.localize("Stop Reading Aloud"),
                tint = ink,
            )
        }
    }
}

/// The overflow: speed, voice, Read As and sleep timer, each speed, Read As and
/// sleep list shown as a submenu in place of the main items.
@Composable
internal fun ReadAloudOptions(speaker: ReadAloudCursor, ink: Color, readAs: ChoiceDialogState, setSpeed: (Float) -> Unit) {
    // Three pieces of state drive this overflow: whether the dropdown is open, which submenu key
    // it shows, and whether the voice dialog is up.
    var menuOpen by remember { mutableStateOf(false) }
    // Any value other than "readAs", "sleep" or "speed" shows the main items in the when below.
    var submenu by remember { mutableStateOf("") }
    var sheetOpen by remember { mutableStateOf(false) }
    // Either the menu or the voice dialog counts as open. The Voice item closes the menu and opens
    // the dialog in the same click, so this flag stays true across that handoff.
    MenuOpenOverBooks(menuOpen || sheetOpen)

    // Closing also resets the submenu key, so a later opening starts on the main items, never
    // inside a submenu.
    fun closeMenu() {
        menuOpen = false
        submenu = ""
    }

    Box(
    ) {
        IconButton(
            onClick = { menuOpen = true },
        ) {
            Icon(
                imageVector = Icons.Outlined.MoreHoriz,
                contentDescription = Localizer.localize("Read Aloud Options"),
                tint = ink,
            )
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { closeMenu() },
        ) {
            when (submenu) {
                "readAs" -> {
                    // Choosing "As Found" passes null to readAs.choose, which clears any chosen
                    // language. The tick shows only while readAs.chosen is null.
                    DropdownMenuItem(
                        text = {
                            Text(text = Localizer.localize("As Found: %1\$@", LocaleSorter.languageDisplayName(readAs.found) ?: Localizer.localize("Unknown")))
                        },
                        onClick = { readAs.choose(null); closeMenu() },
                        trailingIcon = { if (readAs.chosen == null) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
                    )
                    HorizontalDivider()
                    // One row per offered language. A name LocaleSorter cannot resolve is shown as
                    // the raw option string.
                    for (option in readAs.offered) {
                        DropdownMenuItem(
                            text = { Text(text = LocaleSorter.languageDisplayName(option) ?: option) },
                            onClick = { readAs.choose(option); closeMenu() },
                            trailingIcon = { if (readAs.chosen == option) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
                        )
                    }
                }

                "sleep" -> {
                    // One row per preset from SleepPresets.minutes(), each starting a timer of
                    // that many minutes on the cursor.
                    for (minutes in SleepPresets.minutes()) {
                        DropdownMenuItem(
                            text = { Text(text = Localizer.localize("%1\$@ Minutes", minutes)) },
                            onClick = { speaker.startSleepTimer(minutes); closeMenu() },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(text = Localizer.localize("End of Chapter")) },
                        onClick = { speaker.sleepAtChapterEnd(); closeMenu() },
                    )
                    // The turn-off row appears only when some timer runs: either a clock end from
                    // resumePosition() or the end-of-chapter mode.
                    if (speaker.resumePosition() != null || speaker.sleepsAtChapterEnd()) {
                        DropdownMenuItem(
                            text = { Text(text = Localizer.localize("Turn Off Sleep Timer")) },
                            onClick = { speaker.cancelSleepTimer(); closeMenu() },
                        )
                    }
                }

                "speed" -> {
                    // The tick compares speaker.speed() to each preset with ==, so it shows only
                    // when the current rate equals one of PlaybackSpeeds.speeds exactly.
                    for (rate in PlaybackSpeeds.speeds) {
                        DropdownMenuItem(
                            text = { Text(text = PlaybackSpeeds.formatSpeed(rate)) },
                            onClick = { speaker.changeSpeed(rate); setSpeed(rate); closeMenu() },
                            trailingIcon = { if (speaker.speed() == rate) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
                        )
                    }
                }

                else -> {
                    // Each main row that opens a submenu only changes the submenu key and leaves
                    // the menu open. The trailing arrow marks those rows.
                    DropdownMenuItem(
                        text = {
                            Text(text = Localizer.localize("Speed: %1\$@", PlaybackSpeeds.formatSpeed(speaker.speed())))
                        },
                        onClick = { submenu = "speed" },
                        trailingIcon = { Icon(imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
                    )
                    DropdownMenuItem(
                        text = {
                            Text(text = Localizer.localize("Voice: %1\$@…", speaker.voice()?.name ?: Localizer.localize("Computer's Voice")))
                        },
                        onClick = { closeMenu(); sheetOpen = true },
                    )
                    DropdownMenuItem(
                        text = {
                            Text(text = Localizer.localize("Read As: %1\$@", LocaleSorter.languageDisplayName(readAs.chosen ?: readAs.found) ?: Localizer.localize("Unknown")))
                        },
                        onClick = { submenu = "readAs" },
                        trailingIcon = { Icon(imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
                    )
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text(text = Localizer.localize("Restart Chapter")) },
                        onClick = { closeMenu(); speaker.restartChapter() },
                    )
                    DropdownMenuItem(
                        text = { Text(text = Localizer.localize("Next Chapter")) },
                        onClick = { closeMenu(); speaker.nextChapter() },
                    )
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text(text = sleepTimerLabel(speaker = speaker)) },
                        onClick = { submenu = "sleep" },
                        trailingIcon = { Icon(imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
                    )
                }
            }
        }
        // Always composed inside the Box, but VoicesMenu returns at once while sheetOpen is false,
        // so no dialog exists then.
        VoicesMenu(speaker, sheetOpen, { sheetOpen = false })
    }
}

/// Names the running sleep timer: end of chapter, the clock time it ends at, or none.
internal fun sleepTimerLabel(speaker: ReadAloudCursor): String = when {
    // End-of-chapter mode is checked first, so it wins even if resumePosition() also holds a
    // value.
    speaker.sleepsAtChapterEnd() -> Localizer.localize("Sleep Timer: End of Chapter")
    // resumePosition() is read as epoch milliseconds and shown as a short local clock time in the
    // system zone, for example the time a 15-minute timer will end.
    speaker.resumePosition() != null -> Localizer.localize(
        "Sleep Timer: %1\$@", Instant.ofEpochMilli(speaker.resumePosition()!!).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)),
    )

    else -> Localizer.localize("Sleep Timer")
}

/// The voice sheet: the computer's own voice and the natural voices this computer has for the
/// language read; choosing one reads on with it, the speaker icon plays a sample of it.
@Composable
internal fun VoicesMenu(speaker: ReadAloudCursor, open: Boolean, close: () -> Unit) {
    // Returning early keeps the dialog out of composition entirely while closed, rather than
    // hiding it.
    if (!open) return
    androidx.compose.material3.AlertDialog(
        onDismissRequest = close,
        confirmButton = { androidx.compose.material3.TextButton(onClick = close, content = NaturalVoicesViewsSingletons.cancelLambda) },
        title = { Text(text = Localizer.localize("Voice")) },
        text = {
            Column {
                // Applying null selects the computer's own voice. The tick shows while
                // speaker.voice() is null.
                DropdownMenuItem(
                    text = NaturalVoicesViewsSingletons.computerVoiceLambda,
                    onClick = { speaker.applyVoice(null); close() },
                    trailingIcon = { if (speaker.voice() == null) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
                )
                // Lists speaker.voiceChoices() as it stands at each recomposition. Picking a row
                // applies that voice and closes the dialog.
                for (voice in speaker.voiceChoices()) {
                    DropdownMenuItem(
                        text = { Text(text = voice.name) },
                        onClick = { speaker.applyVoice(voice); close() },
                        leadingIcon = {
                            IconButton(onClick = { speaker.playWithVoice(voice) }) {
                                // This inner button calls playWithVoice for a sample without
                                // applying the voice or closing the dialog.
                                Icon(imageVector = Icons.AutoMirrored.Outlined.VolumeUp, contentDescription = Localizer.localize("Listen"))
                            }
                        },
                        trailingIcon = { if (speaker.voice() == voice) Icon(imageVector = Icons.Outlined.Check, contentDescription = null) },
                    )
                }
            }
        },
    )
}
