/*
 * Renders two toolbar buttons, each opening its own dropdown menu: one picks the highlighter's
 * mark style, the other sets its opacity and, optionally, snap-to-text. No edit changes the
 * settings in place. Each builds a new HighlighterSettings value, through withMarkType or copy,
 * and passes it to the change callback. The composable's own state is just two flags that say
 * which menu is open. The caller must pass the updated settings back in, or the labels, checkmark
 * and slider keep showing the old values.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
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
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.HighlighterSettings
import com.garrelia.core.markup.MarkupConverter
import kotlin.math.roundToInt
import androidx.compose.material3.Text

/** "80%"-style opacity label. */
internal fun formatPercent(value: Double): String = "${(value * 100).roundToInt()}%"

@Composable
internal fun HighlighterOptions(
    settings: HighlighterSettings,
    snaps: Boolean,
    change: (HighlighterSettings) -> Unit,
) {
    // Each flag is remembered across recompositions and is set independently, so each menu opens
    // and closes on its own.
    var showMarkType by remember { mutableStateOf(false) }
    var showOpacity by remember { mutableStateOf(false) }
    // Receives the OR of both flags, recomputed on every recomposition, so it stays true while
    // either menu is showing.
    MenuOpenOverBooks(showMarkType || showOpacity)

    // Mark style picker.
    Box(contentAlignment = Alignment.TopStart) {
        // The visible label and the accessibility state both come from the current mark type, so
        // they change only when new settings arrive from the caller.
        TextButton(
            onClick = { showMarkType = true },
            modifier = Modifier.semantics {
                AccessibilitySemantics.setDescriptions(
                    this,
                    description = Localizer.localize("Mark"),
                    state = settings.markType.getLabel(),
                )
            },
        ) {
            // The icon has no content description because the semantics on the button already give
            // screen readers the name and the current value.
            Icon(Icons.Outlined.FormatUnderlined, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            Text(text = settings.markType.getLabel(), maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
        // Tapping outside or otherwise dismissing the menu only clears the flag and leaves the
        // settings unchanged.
        DropdownMenu(
            expanded = showMarkType,
            onDismissRequest = { showMarkType = false },
        ) {
            // A plain header with no click handler, so it cannot be chosen as a mark type.
            Text(
                text = Localizer.localize("Mark"),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // One item per entry in MarkupConverter.markTypes, in that order. A click sends the
            // new settings to the caller and then closes the menu in the same handler.
            MarkupConverter.markTypes.forEach { style ->
                DropdownMenuItem(
                    text = { Text(style.getLabel()) },
                    onClick = {
                        change(settings.withMarkType(style))
                        showMarkType = false
                    },
                    leadingIcon = {
                        if (style == settings.markType) {
                            Icon(Icons.Outlined.Check, contentDescription = null)
                        } else {
                            // An unselected row gets an empty 24dp box, the default icon size, so
                            // its label lines up with the checked row's label.
                            Spacer(Modifier.size(24.dp))
                        }
                    },
                )
            }
        }
    }

    // Highlighter styling (opacity, snap to text).
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { showOpacity = true },
            modifier = Modifier.semantics {
                AccessibilitySemantics.setDescriptions(
                    this,
                    description = Localizer.localize("Opacity"),
                    state = formatPercent(settings.opacity),
                )
            },
        ) {
            Icon(Icons.Outlined.Contrast, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            // Shows the opacity as a whole percent, so 0.347 reads "35%".
            Text(text = formatPercent(settings.opacity), style = MaterialTheme.typography.labelMedium)
        }
        DropdownMenu(
            expanded = showOpacity,
            onDismissRequest = { showOpacity = false },
        ) {
            // A fixed 300dp width keeps the slider row and the help text from resizing the menu.
            Column(
                modifier = Modifier.width(300.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The switch appears only when the caller passes snaps as true. The opacity
                // controls below always show.
                if (snaps) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Localizer.localize("Snap to Text"), modifier = Modifier.weight(1f))
                        Switch(
                            checked = settings.snapsToText,
                            onCheckedChange = { change(settings.copy(snapsToText = it)) },
                            modifier = Modifier.semantics {
                                contentDescription = Localizer.localize("Snap to Text")
                            },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Localizer.localize("Opacity"), modifier = Modifier.weight(1f))
                    Text(formatPercent(settings.opacity), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("1%", style = MaterialTheme.typography.labelSmall)
                    // Converts the stored fraction to whole percent for the slider: 0.347 becomes
                    // 34.7, then rounds to 35f.
                    val sliderValue = (settings.opacity * 100).roundToInt().toFloat()
                    // With a range of 1 to 100 and 98 steps, the slider stops at 100 positions,
                    // one per whole percent. onValueChange rounds and divides by 100, so 42f is
                    // stored as 0.42. Any value set here therefore lies between 0.01 and 1.0 in
                    // hundredths.
                    Slider(
                        value = sliderValue,
                        onValueChange = { change(settings.copy(opacity = it.roundToInt() / 100.0)) },
                        valueRange = 1f..100f,
                        steps = 98,
                        modifier = Modifier.weight(1f).semantics {
                            // Gives screen readers the same "Opacity" name and percent state as
                            // the toolbar button, so both announce the same value.
                            AccessibilitySemantics.setDescriptions(
                                this,
                                description = Localizer.localize("Opacity"),
                                state = formatPercent(settings.opacity),
                            )
                        },
                    )
                    Text("100%", style = MaterialTheme.typography.labelSmall)
                }
                // Opacity presets.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (preset in HighlighterSettings.opacityOptions) {
                        OutlinedButton(
                            onClick = { change(settings.copy(opacity = preset.toDouble())) },
                            contentPadding = PaddingValues(horizontal = 6.dp),
                        ) {
                            Text(formatPercent(preset.toDouble()), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Always shown, even when the snap-to-text switch above is hidden.
                Text(
                    text =
                        Localizer.localize(
                            "The highlighter goes under the print, so the words stay sharp. " +
                                "Snap to Text: on a PDF's words, the highlight is laid along their lines.",
                        ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
