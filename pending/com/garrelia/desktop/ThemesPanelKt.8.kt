package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.material3.Text as TextLabel

/**
 * drawBehind paints before the content, so the page previews stay under anything drawn on top.
 */
private fun Modifier.drawLookBackground(
    color: Color,
    image: ImageBitmap?,
    opacity: Double,
    soundColor: Color,
    soundImage: ImageBitmap?,
    soundOpacity: Double,
): Modifier = drawBehind { drawPagePreviews(color, image, opacity, soundColor, soundImage, soundOpacity) }

/**
 * The Light / Dark switch for a theme's look. While dark looks are not allowed, the dark option is marked and a
 * clickable line under the switch, which opens the reminder, explains what happens to the theme's dark look.
 */
@Composable
private fun LookSwitch(
    settings: ReadingSettings,
    editingDark: Boolean,
    allowed: Boolean,
    onReminder: () -> Unit,
    onChoose: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each option pairs the dark flag with its label. Light comes first, so it is the first
        // segment.
        val options = listOf(
            false to Localizer.localize("Light Look"),
            true to if (allowed) Localizer.localize("Dark Look") else Localizer.localize("Dark Look \u2661"),
        )
        // The choice goes through toggleDarkLook together with allowed and onReminder instead of
        // straight to onChoose.
        options.segmented(
            selected = editingDark,
            modifier = Modifier.fillMaxWidth(),
            hint = { dark -> darkLookHint(allowed, dark) },
        ) { dark -> toggleDarkLook(allowed, onReminder, onChoose, dark) }
        if (!allowed) {
            Row(
                Modifier.clickable { onReminder() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Outlined.FavoriteBorder, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                // The note depends on whether the theme already has its own dark look, because
                // only then is there a dark look to keep while dark looks are not allowed.
                val note = if (settings.hasDarkLook(settings.theme)) {
                    Localizer.localize("Your dark look is kept: it is used again once you support the app.")
                } else {
                    darkThemeNote()
                }
                TextLabel(note, null, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The line that gives a theme a second look of its own for dark mode. The explaining hint is shown only while the
 * switch is off.
 */
@Composable
private fun DarkLookSwitch(
    state: LibraryController,
    book: BookRecord,
    settings: ReadingSettings,
    allowed: Boolean,
    onReminder: () -> Unit,
) {
    val theme = settings.theme
    val on = settings.hasDarkLook(theme)
    val title = Localizer.localize("Own Look for Dark Mode")
    // While off, the wording depends on whether the theme's light and dark looks are currently the same.
    val hint = if (on) {
        null
    } else if (settings.getFonts(theme, dark = true) == settings.getFonts(theme, dark = false)) {
        Localizer.localize("Off, the theme keeps its one look in dark mode too. On, it has a second look of its own: its page colour, picture and sound, starting as a copy of the light look on a dark page.")
    } else {
        Localizer.localize("Off, the theme has its own dark colours in dark mode. On, it has a second look of its own: its page colour, picture and sound, starting as a copy of the light look on a dark page.")
    }
    // The new value is passed on with allowed and onReminder.
    toggleLine(title, on, hint) { value -> handleDarkLook(allowed, onReminder, state, book, value) }
}
