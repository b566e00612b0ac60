/*
 * Draws the interface part of the Settings screen from the shared app state: a heading and note, a
 * font row that opens a chooser, a text-size stepper and, where TitleBarMenus allows, a title-bar
 * menus switch. Every value shown is read from the controller, and every change goes back through
 * its setters. The only local state is whether the chooser is open. A font picked in the chooser
 * becomes a font scope after a check against the app's own installed fonts.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.FontScope
import com.garrelia.core.model.ZoomLevels
import androidx.compose.material3.Text

/**
 * The Settings screen's interface section: the font and text size of the
 * app's own words and, where the window can have them, the menus in the
 * title bar.
 */
@Composable
internal fun InterfaceSection(windows: Boolean = AppDirectories.isWindows) {
    // The controller comes from the LocalAppState composition local. Its values are read once per
    // composition, and the click lambdas below act on those values.
    val controller = LocalAppState.current

    val fontScale = controller.fontScale
    val fontChoice = controller.fontChoice
    // Only the two scoped choices carry a family name. Any other choice gives null, which makes
    // the font button show the default label and is passed to the chooser as no current font.
    val currentComputerFont = when (fontChoice) {
        is FontScope.Own -> fontChoice.family
        is FontScope.Installed -> fontChoice.family
        else -> null
    }
    // The value survives recomposition through remember. The font button sets it, and both the
    // chooser's dismiss and select callbacks clear it, so the chooser is shown only between those
    // events.
    var pickerOpen by remember { mutableStateOf(false) }
    val interfaceTitle = Localizer.localize("Interface")
    val type = MaterialTheme.typography
    Text(
        interfaceTitle,
        Modifier.padding(top = 16.dp),
        fontWeight = FontWeight.SemiBold,
        style = type.titleMedium,
    )
    Text(
        Localizer.localize("The font and size of the app's own words: its lists, buttons and pages. A book's text has its own, in the reader. Ctrl and + or \u2212 change the size (\u2318 on a Mac), and Ctrl 0 puts it back."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = type.bodySmall,
    )
    // the current font's name; the button opens the chooser
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Localizer.localize("Font"))
        TextButton(onClick = { pickerOpen = true }) {
            Text(currentComputerFont ?: Localizer.localize("The Computer's Font"))
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            Localizer.localize("Text Size"),
            Modifier.padding(end = 8.dp),
        )
        // The lambda asks ZoomLevels.stepZoom for the neighbouring level below the captured
        // fontScale. The button is disabled once the scale is no longer above the first entry of
        // ZoomLevels.levels.
        IconButton(
            onClick = {
                controller.setFontScale(ZoomLevels.stepZoom(fontScale, -1))
            },
            enabled = fontScale > ZoomLevels.levels.first(),
        ) {
            AppIcons.Smaller()
        }
        // The percentage is centred in at least 56dp, so shorter readings take the same space up
        // to that width.
        Text(
            ZoomLevels.formatPercent(fontScale),
            Modifier.widthIn(min = 56.dp),
            textAlign = TextAlign.Center,
        )
        // This mirrors the smaller button and is disabled once the scale is not below the last
        // level.
        IconButton(
            onClick = {
                controller.setFontScale(ZoomLevels.stepZoom(fontScale, 1))
            },
            enabled = fontScale < ZoomLevels.levels.last(),
        ) {
            AppIcons.Bigger()
        }
        // back to the usual size; shown only while the size differs from it
        if (fontScale != 1f) {
            // Setting exactly 1f makes the surrounding condition false, so this button leaves the
            // row on the next composition.
            TextButton(
                onClick = { controller.setFontScale(1f) },
            ) {
                AppIcons.UsualSize()
            }
        }
    }
    // the title-bar menus setting, only where this window can have them;
    // the switch is described by the label beside it
    if (windows) {
        val titleBarLabel = Localizer.localize("Menus in the Title Bar")
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The switch shows controller.menusInTitleBar and writes through controller.setMenusInTitleBar.
            // Its content description reuses the translated label text.
            Switch(
                checked = controller.menusInTitleBar,
                onCheckedChange = { controller.setMenusInTitleBar(it) },
                modifier = Modifier.semantics { contentDescription = titleBarLabel },
            )
            Text(titleBarLabel, Modifier.padding(start = 12.dp))
        }
        Text(
            Localizer.localize("File, View, Go, Books and Help in the window's title bar, beside its buttons. Off: Windows' own title bar, the menus under it."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = type.bodySmall,
        )
        // the setting is on, but this window kept Windows' own title bar
        if (controller.menusInTitleBar && controller.titleBarFailure != null) {
            Text(
                Localizer.localize("Windows' own title bar is used: this window could not take the menus into it."),
                color = MaterialTheme.colorScheme.error,
                style = type.bodySmall,
            )
        }
    }
    if (pickerOpen) {
        FontChooser(
            fonts = controller.bookmarkStore,
            chosen = currentComputerFont,
            onDismiss = { pickerOpen = false },
            noneTitle = Localizer.localize("The Computer's Font"),
            about = Localizer.localize("The app's own words in a font you added, or one this computer has."),
            choose = { choice ->
                // a font added in the app is its own scope, any other one this
                // computer has; no choice goes back to the default
                controller.setFontChoice(
                    choice?.let { family ->
                        val inLibrary = controller.bookmarkStore.hasFamily(family)
                        // The match ignores case, but the scope keeps the chooser's spelling. For
                        // example, picking "serif" while an added font is named "Serif" gives
                        // Own("serif"). With no match, the name becomes an Installed scope.
                        if (inLibrary) FontScope.Own(family) else FontScope.Installed(family)
                    },
                )
                pickerOpen = false
            },
        )
    }
}
