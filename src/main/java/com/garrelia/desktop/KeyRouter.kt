/*
 * Turns Compose key presses into shortcut bindings, runs the app-level shortcut actions, and
 * provides the shortcut list dialog, a spoken overlay label and file pickers. A key-down event
 * goes through resolveShortcut, which maps the key with toShortcutKey, picks the platform's
 * primary modifier and passes everything to lookupShortcut, which asks ShortcutTable for a
 * binding. Callers can flip arrow-key paging with swapPageDirection and then give the action to
 * handleAction, which returns false for any action it leaves to the caller. ShortcutsDialog lists
 * the same ShortcutTable bindings. WeightShown shares AccessibilityAnnouncer.currentToken with
 * AnnouncementDisposer.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ZoomLevels
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.model.ShortcutArea
import com.garrelia.core.model.ShortcutBinding
import com.garrelia.core.model.ShortcutKey
import com.garrelia.core.model.ShortcutTable
import androidx.compose.material3.Text

/**
 * The number row and the numeric keypad map to the same digit, so a binding on a digit works from
 * either. A key with no entry gives null, and resolveShortcut then ignores the event.
 */
fun Key.toShortcutKey(): ShortcutKey? = when (this) {
    Key.Zero, Key.NumPad0 -> ShortcutKey.Digit0
    Key.One, Key.NumPad1 -> ShortcutKey.Digit1
    Key.Two, Key.NumPad2 -> ShortcutKey.Digit2
    Key.Three, Key.NumPad3 -> ShortcutKey.Digit3
    Key.Four, Key.NumPad4 -> ShortcutKey.Digit4
    Key.Five, Key.NumPad5 -> ShortcutKey.Digit5
    Key.Six, Key.NumPad6 -> ShortcutKey.Digit6
    Key.Seven, Key.NumPad7 -> ShortcutKey.Digit7
    Key.Eight, Key.NumPad8 -> ShortcutKey.Digit8
    Key.Nine, Key.NumPad9 -> ShortcutKey.Digit9
    Key.B -> ShortcutKey.B
    Key.F -> ShortcutKey.F
    Key.H -> ShortcutKey.H
    Key.L -> ShortcutKey.L
    Key.N -> ShortcutKey.N
    Key.O -> ShortcutKey.O
    Key.R -> ShortcutKey.R
    Key.T -> ShortcutKey.T
    Key.W -> ShortcutKey.W
    // Plus and Equals stay separate keys here, so a table entry has to name each one it accepts.
    Key.Plus, Key.NumPadAdd -> ShortcutKey.Plus
    Key.Equals -> ShortcutKey.Equals
    Key.Minus, Key.NumPadSubtract -> ShortcutKey.Minus
    Key.Comma -> ShortcutKey.Comma
    Key.Slash -> ShortcutKey.Slash
    Key.LeftBracket -> ShortcutKey.BracketLeft
    Key.DirectionLeft -> ShortcutKey.Left
    Key.DirectionRight -> ShortcutKey.Right
    Key.DirectionUp -> ShortcutKey.Up
    Key.DirectionDown -> ShortcutKey.Down
    Key.PageUp -> ShortcutKey.PageUp
    Key.PageDown -> ShortcutKey.PageDown
    Key.Spacebar -> ShortcutKey.Space
    Key.Enter, Key.NumPadEnter -> ShortcutKey.Return
    Key.Escape -> ShortcutKey.Escape
    Key.Tab -> ShortcutKey.Tab
    else -> null
}

internal fun KeyEvent.resolveShortcut(
    area: ShortcutArea,
    isTOC: Boolean = false,
): Pair<ShortcutBinding, Int?>? {
    // Only key-down events count, so one press fires a shortcut once and not again when the key is
    // released.
    if (type != KeyEventType.KeyDown) return null
    val shortcutKey = key.toShortcutKey() ?: return null
    // On macOS the primary modifier is Cmd (Meta), elsewhere it is Ctrl. Ctrl is still passed on
    // its own below, so the table can tell Ctrl apart from Cmd on a Mac.
    val mac = if (AppDirectories.isMac) {
        // On macOS, Cmd acts as the primary modifier for shortcuts
        isMetaPressed
    } else {
        isCtrlPressed
    }
    return lookupShortcut(
        area = area,
        shortcutKey = shortcutKey,
        primary = mac,
        ctrl = isCtrlPressed,
        shift = isShiftPressed,
        alt = isAltPressed,
        isTOC = isTOC,
    )
}

fun lookupShortcut(
    area: ShortcutArea,
    shortcutKey: ShortcutKey,
    primary: Boolean,
    ctrl: Boolean,
    shift: Boolean,
    alt: Boolean,
    isTOC: Boolean,
): Pair<ShortcutBinding, Int?>? {
    // A null result means no binding matches this key, modifier set and area, so the event is not
    // a shortcut.
    val binding = ShortcutTable.find(
        area = area,
        key = shortcutKey,
        primary = primary,
        ctrl = ctrl,
        shift = shift,
        alt = alt,
        isMac = AppDirectories.isMac,
        isTOC = isTOC,
    ) ?: return null
    // The second value is the key's one-based position in ShortcutKey.all(), or null if it is not
    // in that list. For example, a key at index 2 gives 3.
    val digitIdx = ShortcutKey.all().indexOf(shortcutKey).takeIf { it >= 0 }?.plus(1)
    return binding to digitIdx
}

/**
 * Only the Left and Right arrow keys are flipped, and only when swap is true. With swap set, Right
 * bound to nextPage becomes previousPage. PageUp, PageDown and other actions pass through
 * unchanged.
 */
internal fun ShortcutAction.swapPageDirection(key: ShortcutKey, swap: Boolean): ShortcutAction {
    if (!swap) return this
    if (key != ShortcutKey.Left && key != ShortcutKey.Right) return this
    return when (this) {
        ShortcutAction.nextPage -> ShortcutAction.previousPage
        ShortcutAction.previousPage -> ShortcutAction.nextPage
        else -> this
    }
}

/**
 * App-level dispatch for shortcut actions. Returns `true` when the action was handled here
 * and `false` when it was not.
 *
 * @param controller library state controller
 * @param nav navigation state
 * @param action resolved [ShortcutAction]
 * @return `true` if the action was consumed, `false` otherwise
 */
internal fun handleAction(
    controller: LibraryController,
    nav: NavigationState,
    action: ShortcutAction,
): Boolean {
    when (action) {
        ShortcutAction.home -> nav.openScreen(AppAction.Home)
        ShortcutAction.library -> nav.openScreen(AppAction.AllBooks)
        ShortcutAction.friends -> nav.openScreen(AppAction.Friends)
        ShortcutAction.search -> {
            // Search is reopened unless it is already the current screen with an empty item stack.
            if (nav.screen != AppAction.Search || nav.items.isNotEmpty()) nav.openScreen(AppAction.Search)
            controller.volumeLevel++
        }
        ShortcutAction.settings -> nav.openScreen(AppAction.Settings)
        // If the picker is cancelled it returns null and nothing is imported, but the action still
        // counts as handled.
        ShortcutAction.addBooks -> pickImportFiles()?.let { BookImporter.addFiles(controller, it) }
        // With no closed reader to reopen, false lets the caller handle the key.
        ShortcutAction.continueReading ->
            if (controller.closedReader != null) controller.reopenClosedReader() else return false
        ShortcutAction.checkForBooks -> controller.loadLibraries()
        // Back consumes the key only when there is an item to pop; otherwise the caller gets it.
        ShortcutAction.back ->
            if (nav.items.isNotEmpty()) nav.removeLastItem() else return false
        // stepZoom moves the current font scale one step up or down; usualInterface below resets
        // it straight to 1f.
        ShortcutAction.biggerInterface -> controller.applyFontScale(ZoomLevels.stepZoom(controller.fontScale, 1))
        ShortcutAction.smallerInterface -> controller.applyFontScale(ZoomLevels.stepZoom(controller.fontScale, -1))
        ShortcutAction.usualInterface -> controller.applyFontScale(1f)
        ShortcutAction.shortcuts -> controller.setActive(true)
        else -> return false
    }
    // Every branch that does not return false ends here, so the action counts as consumed.
    return true
}

@Composable
fun ShortcutsDialog(
    inBook: Boolean,
    onDismiss: () -> Unit,
) {
    val mac = AppDirectories.isMac
    // The body scrolls inside a box at most 560dp high, so a long list of bindings does not grow
    // the dialog past that height.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = Localizer.localize(ShortcutAction.shortcuts.label)) },
        text = {
            Column(
                modifier = Modifier.width(560.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The area the user is in is listed first: reader bindings first inside a book,
                // library bindings first elsewhere.
                val areas = if (inBook) {
                    listOf(ShortcutArea.reader, ShortcutArea.library)
                } else {
                    listOf(ShortcutArea.library, ShortcutArea.reader)
                }
                areas.forEach { area ->
                    Text(
                        text = Localizer.localize(area.label),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                    )
                    // Bindings and their key labels are both taken for the current platform, so
                    // the list shows Mac or non-Mac combinations to match what resolveShortcut
                    // accepts.
                    ShortcutTable.bindingsFor(area, mac).forEach { b ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = Localizer.localize(b.action.label),
                                modifier = Modifier.weight(1f),
                            )
                            // The key combination is set in a monospace font at the row's end, and
                            // the weighted action label takes the remaining width.
                            Text(
                                text = ShortcutTable.labelFor(b, mac),
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(text = Localizer.localize("close")) }
        },
    )
}

/**
 * Rounded translucent overlay showing [name]; screen readers announce it politely
 * while it is shown.
 *
 * @param name label to show
 * @param modifier optional modifier
 */
@Composable
fun WeightShown(
    name: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on name: when the label changes, the previous effect's AnnouncementDisposer runs and
    // the new name becomes the token. The disposer clears the token only while it still equals its
    // own name, so it does not wipe a newer announcement set elsewhere.
    DisposableEffect(name) {
        AccessibilityAnnouncer.currentToken = name
        AnnouncementDisposer(name)
    }
    // The polite live region lets screen readers read the label without interrupting current
    // speech; maxLines keeps the overlay to one line.
    Text(
        text = name,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(horizontal = 22.dp, vertical = 14.dp)
            .testTag("weightShown")
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** Lets the reader pick the books to upload to a library; none when the dialog is cancelled. */
fun chooseUploadFiles(): List<java.io.File> = pickImportFiles().orEmpty()

/** Lets the reader pick the files to add to the library; null when the dialog is cancelled. */
private fun pickImportFiles(): List<java.io.File>? {
    // LOAD mode opens the dialog for choosing existing files to open.
    val dialog = createFileDialog(Localizer.localize("Add Books…"), java.awt.FileDialog.LOAD)
    dialog.isMultipleMode = true
    // FileDialog is modal, so this blocks until the dialog is closed.
    dialog.isVisible = true
    // An empty selection becomes null, so a cancelled dialog and an empty result are handled the
    // same way by callers.
    return dialog.files?.toList()?.takeIf { it.isNotEmpty() }
}
