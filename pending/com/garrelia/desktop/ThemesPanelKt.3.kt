package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ReadingSettings

/**
 * change takes a transform from old to new settings rather than a finished value; the caller
 * applies it.
 */
@Composable
private fun QuickRow(
    settings: ReadingSettings,
    dark: Boolean,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // remember keeps each menu's open flag across recompositions; the two menus have separate
    // flags so opening one never opens the other.
    val fontMenuOpen = remember { mutableStateOf(false) }
    val colorMenuOpen = remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        /* Text size — shrink / grow. */
        Row(
            Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(scheme.onSurface.copy(alpha = 0.08f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shrinking is allowed only above 12 and growing only below 36, so each button is
            // disabled once the size reaches its limit.
            val canShrink = settings.fontSize > 12.0
            val canGrow = settings.fontSize < 36.0
            sizeButton(
                label = Localizer.localize("Smaller Text"), size = 15, modifier = Modifier.weight(1f),
                enabled = canShrink, onClick = { decreaseFontSize(change) },
            )
            Box(Modifier.width(0.5.dp).height(26.dp).background(scheme.onSurface.copy(alpha = 0.25f)))
            sizeButton(
                label = Localizer.localize("Larger Text"), size = 23, modifier = Modifier.weight(1f),
                enabled = canGrow, onClick = { increaseFontSize(change) },
            )
        }
        /* Page transition. */
        Box(contentAlignment = Alignment.TopStart) {
            // The format is resolved once, for left-to-right, so the icon, its label and the menu
            // items all show the same value.
            val format = settings.pageTurn.resolveSideways(rtl = false)
            quickIcon(
                transitionIcon(format),
                Localizer.localize("Page Turn: %1\$@", Localizer.localize(format.displayName)),
            ) { showFontMenu(fontMenuOpen) }
            DropdownMenu(expanded = fontMenuOpen.value, onDismissRequest = { hideFontMenu(fontMenuOpen) }) {
                renderFontMenuItems(change, fontMenuOpen, format, this)
            }
        }
        /* Appearance. */
        Box(contentAlignment = Alignment.TopStart) {
            // The icon follows the dark flag, while the spoken label names settings.appearance.
            quickIcon(
                icon = if (dark) Icons.Outlined.DarkMode else Icons.Outlined.LightMode,
                description = Localizer.localize("Appearance: %1\$@", Localizer.localize(settings.appearance.label)),
            ) { showColorMenu(colorMenuOpen) }
            DropdownMenu(expanded = colorMenuOpen.value, onDismissRequest = { hideColorMenu(colorMenuOpen) }) {
                renderColorMenuItems(change, colorMenuOpen, settings, this)
            }
        }
    }
}
