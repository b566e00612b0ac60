package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.PageTurnGate
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.material3.Text as AppText

/**
 * Row with the Turn Two-Page Scans at the Spine switch and its explanation,
 * with a short note when the book's pages are single pages.
 */
@Composable
private fun SpreadsSwitchRow(
    tapEnabled: Boolean,
    settings: ReadingSettings,
    gate: PageTurnGate,
    onTap: () -> Unit,
    onUpdate: ((ReadingSettings) -> ReadingSettings) -> Unit,
    singlePages: Boolean,
    actions: List<String>,
) {
    // Pointer input and custom accessibility actions sit on the whole column, so they cover the
    // label, the explanation and the note as well as the switch.
    Column(
        modifier = Modifier
            .pointerInput(
                tapEnabled,
                settings.isSpreadsAtSpine,
                remember(gate, tapEnabled, settings, onTap, onUpdate) {
                    // The remembered handler is itself a pointerInput key, so the gesture block
                    // restarts whenever any of the values it was built from change, not only
                    // tapEnabled or the switch state.
                    TapGestureHandler(gate, tapEnabled, settings, onTap, onUpdate)
                },
            )
            .semantics { applyCustomActions(singlePages, actions, this) },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Dimmed to 0.45 when the switch is read-only.
        Row(Modifier.alpha(if (singlePages) 0.45f else 1f), verticalAlignment = Alignment.CenterVertically) {
            AppText(Localizer.localize("Turn Two-Page Scans at the Spine"), Modifier.weight(1f))
            // Read-only while the book has single pages.
            Box(
                Modifier
                    .minimumInteractiveComponentSize()
                    .semantics { applySwitchRole(singlePages, this) },
                contentAlignment = Alignment.TopStart,
            ) {
                // With single pages the switch gets no change callback and is disabled, so tapping
                // it never calls onUpdate. The 0.8 scale shrinks only the drawing; the enclosing
                // Box keeps the minimum touch target.
                Switch(
                    settings.isSpreadsAtSpine,
                    onCheckedChange = if (singlePages) null else {
                        { checked -> applyBooleanUpdate(onUpdate, checked) }
                    },
                    enabled = !singlePages,
                    modifier = Modifier.scale(0.8f),
                )
            }
        }
        AppText(
            Localizer.localize(
                    "For scans of a book laid open, two pages to each page of the file (PDF, DjVu, comics), with the Curl turn: the spine is found in the middle of each scan, and each page turns over on its own with the next page on its back, as in a book. With Reverse Page Turning, the left page turns over to the right. For this book alone.",
                ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
        )
        // Shown only for single pages.
        if (singlePages) {
            AppText(
                Localizer.localize(
                        "This book's pages are single pages, not scans of a book laid open. Double-tap the switch twice to turn it on anyway.",
                    ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
            )
        }
    }
}
