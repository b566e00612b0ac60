package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.SpokenLook
import androidx.compose.material3.Text as TextLabel

private fun SemanticsPropertyReceiver.applyCustomActions(
    enabled: Boolean,
    actions: List<CustomAccessibilityAction>,
) {
    // When disabled, the list is not applied, so no custom actions are set here.
    if (enabled) {
        customActions = actions
    }
}

private fun SemanticsPropertyReceiver.applySwitchRole(singlePages: Boolean) {
    // Only single-page books become a switch. They get a state description and no content
    // description.
    if (singlePages) {
        role = Role.Switch
        AccessibilitySemantics.setDescriptions(
            this,
            null,
            Localizer.localize("Off: this book's pages are single pages"),
        )
    }
}

/**
 * Always writes the value into twoPageSpreads. Every other field keeps its value through the copy.
 */
private fun (((ReadingSettings) -> ReadingSettings) -> Unit).applyBooleanUpdate(value: Boolean) {
    this { it.copy(twoPageSpreads = value) }
}

/**
 * Always writes the value into curlSpeed. Every other field keeps its value through the copy.
 */
private fun (((ReadingSettings) -> ReadingSettings) -> Unit).applyDoubleUpdate(value: Double) {
    this { it.copy(curlSpeed = value) }
}

/** A theme tile with a long-press menu. */
@Composable
fun ThemeTile(
    record: BookRecord,
    settings: ReadingSettings,
    theme: ReadingTheme,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongTap: () -> Unit,
) {
    val controller = LocalLibraryController.current
    val lightAndDark = theme.isLightAndDark
    var showMenu by remember { mutableStateOf(false) }
    // The detector is keyed on theme, so it restarts when the theme changes. A long press opens
    // the menu instead of calling onLongTap, which only Rename calls.
    val tapModifier = Modifier
        .pointerInput(theme) { detectTapGestures(onTap = { onClick() }, onLongPress = { showMenu = true }) }
        .semantics {
            AccessibilitySemantics.setDescriptions(
                this,
                Localizer.localize("%1$@ theme", settingLabel(settings, theme)),
                if (lightAndDark) Localizer.localize("Light and dark looks") else null,
            )
            this.selected = selected
        }
    Box(modifier) {
        TextLabel(
            text = settingLabel(settings, theme),
            modifier = Modifier.fillMaxWidth().then(tapModifier).padding(8.dp),
        )
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
        ) {
            DropdownMenuItem(
                text = { Text(Localizer.localize("Rename\u2026")) },
                onClick = { showMenu = false; onLongTap() },
            )
            // Each extra item receives a callback that closes the menu.
            themeTileMenuItems(record, theme) { showMenu = false }
            // This item appears only when the settings hold entries for this theme. Custom themes
            // offer removal, and others offer a restore.
            if (settings.hasSettingsFor(theme)) {
                DropdownMenuItem(
                    text = {
                        TextLabel(
                            if (theme.isCustom) Localizer.localize("Remove the Name")
                            else Localizer.localize("Restore %1$@", settingLabel(settings, theme)),
                        )
                    },
                    onClick = {
                        showMenu = false
                        applyBookTheme(controller, record, theme)
                    },
                )
            }
        }
    }
}

/** Draws the two halves of a look preview side by side. */
private fun DrawScope.drawPagePreviews(
    leftColor: Color, leftBitmap: ImageBitmap?, leftAlpha: Double,
    rightColor: Color, rightBitmap: ImageBitmap?, rightAlpha: Double,
) {
    // Each page gets half the width. For example, a width of 300 gives two 150-wide pages, with
    // the right one starting at x = 150.
    val half = size.width / 2f
    fun DrawScope.drawPage(width: Float, offsetX: Float, color: Color, bitmap: ImageBitmap?, alpha: Double) {
        drawRect(color, Offset(offsetX, 0f), Size(width, size.height))
        // Without a bitmap the half stays a plain rectangle in the look's colour.
        if (bitmap == null) return
        // A null crop leaves just the coloured rectangle. The array holds left, top, right and
        // bottom, so [10, 0, 110, 200] copies a 100×200 source region.
        val crop = PictureUtils.computeCropBounds(
            bitmap.width, bitmap.height,
            width, size.height,
        ) ?: return
        // The source region is stretched to fill the half, and the alpha is clamped to 0..1.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(crop[0], crop[1]),
            srcSize = IntSize(crop[2] - crop[0], crop[3] - crop[1]),
            dstOffset = IntOffset(offsetX.toInt(), 0),
            dstSize = IntSize(width.toInt(), size.height.toInt()),
            alpha = alpha.toFloat().coerceIn(0f, 1f),
        )
    }
    drawPage(half, 0f, leftColor, leftBitmap, leftAlpha)
    drawPage(half, half, rightColor, rightBitmap, rightAlpha)
}

/** Hint shown while the dark look is on for a non-supporter. */
private fun darkLookHint(supporter: Boolean, darkLookOn: Boolean): String? =
    if (darkLookOn && !supporter) Localizer.localize("Dark Look, comes with supporting the app") else null

private fun toggleDarkLook(
    supporter: Boolean,
    darkLookOn: Boolean,
    onLocked: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    when {
        // A non-supporter with the dark look on gets onLocked. Everyone else triggers onToggle,
        // which receives darkLookOn unchanged.
        darkLookOn && !supporter -> onLocked()
        else -> onToggle(darkLookOn)
    }
}

private fun toggleBookDarkLook(
    supporter: Boolean,
    onLocked: () -> Unit,
    controller: LibraryController,
    record: BookRecord,
    enabled: Boolean,
) {
    // A non-supporter always gets onLocked, whether enabling or disabling.
    if (!supporter) onLocked()
    else if (enabled) controller.enableDarkLookFor(record) else controller.disableDarkLookFor(record)
}

/** One filter chip per read-aloud choice of [look]. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun WordsReadAloud(look: SpokenLook, controller: LibraryController, record: BookRecord) {
    FlowRow {
        for (choice in SpokenLook.Choice.entries) {
            // Exactly one chip is selected, the one equal to look.choice. A click copies the look
            // with the new choice.
            val selected = look.choice == choice
            FilterChip(
                selected = selected,
                onClick = { controller.setSpokenLook(look.copy(choice = choice), record) },
                label = { TextLabel(Localizer.localize(choice.labelKey)) },
            )
        }
    }
}
