package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.garrelia.core.localization.localized
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.material3.Text as TextLabel

private fun updateSettings(
    state: AppState,
    book: BookRecord,
    transform: (ReadingSettings) -> ReadingSettings,
) {
    state.updateBookSettings(book, transform)
}

@Composable
private fun CloseIcon(scheme: ColorScheme) {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Close".localized(),
        tint = scheme.onSurface.copy(alpha = 0.6f),
    )
}

// Dropdown for choosing the page-turn style; the current one is marked with a check.
@Composable
private fun pageTurnStyleMenu(
    state: AppState,
    book: BookRecord,
    settings: ReadingSettings,
) {
    var expanded by remember { mutableStateOf(false) }
    // The stored style is resolved with the same false flag passed to forSideways below, so the
    // checked style is compared against values from the listed set.
    val pageTurn = settings.pageTurn.resolveSideways(false)

    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }) {
            TextLabel(pageTurn.displayName.localized())
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The options must come from the same flag as the resolved style, or no item may ever
            // show the check.
            for (style in PageTurnStyle.forSideways(false)) {
                // Picking an item closes the menu before saving, and the stored value is the
                // listed style, not the resolved one.
                DropdownMenuItem(
                    text = { TextLabel(style.displayName.localized()) },
                    onClick = {
                        expanded = false
                        updateSettings(state, book) { s -> s.copy(pageTurn = style) }
                    },
                    leadingIcon = { Icon(transitionIcon(style), contentDescription = null) },
                    trailingIcon = {
                        if (style == pageTurn) {
                            Icon(Icons.Outlined.Check, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
}

// Runs the dismiss callback, then stores in the settings that the hint was dismissed.
private fun dismissHint(
    onDismiss: () -> Unit,
    applySettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    // The callback runs first, and the hintDismissed flag is written only after it returns.
    onDismiss()
    applySettings { s -> s.copy(hintDismissed = true) }
}
