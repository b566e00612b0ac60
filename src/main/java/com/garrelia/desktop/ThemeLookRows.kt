/*
 * Builds the settings rows for a book's reading theme: its page and text colours, and the Easier
 * Reading font choice. themeColourRows reads the theme's look for the light or dark variant and
 * gives each colour to colourRow. colourRow turns the hex value into hue, saturation and
 * brightness and hands every new value back through pick, which writes one field of the theme
 * through updateThemeSettings. easierReadingRow shows a dropdown. Off restores the saved settings
 * at once, while a font family launches a coroutine whose TitleResolver state feeds the progress
 * and error lines.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ColorPalette
import com.garrelia.core.reader.EasierReading
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.material3.Text

/**
 * A theme's own page and text colours, for [book]'s current theme (its dark look when [dark]):
 * each picked from the palette's swatches, by hue, saturation and brightness, or typed as #RRGGBB.
 */
@Composable
internal fun themeColourRows(book: BookRecord, settings: ReadingSettings, dark: Boolean) {
    val app = LocalAppState.current
    val theme = settings.theme
    // The look belongs to this theme variant. Its background is always set, but its text may be
    // null.
    val look = settings.effectiveLook(theme, dark)
    // When the look sets no text colour of its own, the text row shows the theme's palette text
    // colour.
    val pageInk = settings.colorsFor(theme, dark).text.toHex()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each pick copies the theme with only that one field replaced, so the other colour and
        // the sound are kept.
        colourRow(Localizer.localize("Page Colour"), look.background) { hex ->
            updateThemeSettings(app, book, theme, dark) { it.copy(background = hex) }
        }
        colourRow(Localizer.localize("Text Colour"), look.text ?: pageInk) { hex ->
            updateThemeSettings(app, book, theme, dark) { it.copy(text = hex) }
        }
    }
}

/** One colour: [title], the swatches, hue/saturation/brightness sliders and the typed value. */
@Composable
private fun colourRow(title: String, hex: String, pick: (String) -> Unit) {
    // The three components are derived again from the stored hex on every composition. Each slider
    // changes one of them and passes the other two unchanged, so moving Saturation to 0.5 picks
    // hsvToHex(hue, 0.5, value).
    val (hue, saturation, value) = ColorPalette.hexToHsv(hex)
    // The panel takes no typing, so a colour is typed in a dialog of its own.
    var typed by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, Modifier.weight(1f))
            // Setting typed to the current hex opens the dialog with that value filled in. A
            // non-null typed value means the dialog is showing.
            TextButton(onClick = { typed = hex }) { Text(hex) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (swatch in ColorPalette.palette) {
                // The match ignores case, so a stored lowercase value still marks its swatch. The
                // chosen swatch gets a 3dp primary border, and the others get a 1dp grey one.
                val chosen = swatch.equals(hex, ignoreCase = true)
                Box(
                    Modifier.size(24.dp)
                        .background(hexColor(swatch), CircleShape)
                        .border(if (chosen) 3.dp else 1.dp, if (chosen) MaterialTheme.colorScheme.primary else Color.Gray.copy(alpha = 0.5f), CircleShape)
                        .clickable { pick(swatch) },
                )
            }
        }
        // Hue runs from 0 to 360 in steps of 1 and is shown as whole degrees with a US locale, so
        // 212.4 shows as 212°.
        sliderLine(Localizer.localize("Hue"), hue, 0.0..360.0, 1.0, String.format(Locale.US, "%.0f°", hue)) {
            pick(ColorPalette.hsvToHex(it, saturation, value))
        }
        // Saturation is shown as a rounded percentage, so 0.456 shows as 46%.
        sliderLine(Localizer.localize("Saturation"), saturation, 0.0..1.0, 0.01, Localizer.localize("%1\$@%", Math.round(saturation * 100))) {
            pick(ColorPalette.hsvToHex(hue, it, value))
        }
        sliderLine(Localizer.localize("Brightness"), value, 0.0..1.0, 0.01, Localizer.localize("%1\$@%", Math.round(value * 100))) {
            pick(ColorPalette.hsvToHex(hue, saturation, it))
        }
    }
    // The typed text is normalized on every keystroke. While it is invalid, the field shows an
    // error and OK stays disabled. OK picks the normalized value rather than the raw text, and
    // every way out sets typed back to null, which closes the dialog.
    typed?.let { text ->
        val valid = ColorPalette.normalizeHex(text)
        AlertDialog(
            onDismissRequest = { typed = null },
            title = { Text(title) },
            text = {
                OutlinedTextField(text, { typed = it }, singleLine = true, isError = valid == null, placeholder = NoteStyleEditorSingletons.hexColorHintLambda)
            },
            confirmButton = { TextButton(onClick = { valid?.let(pick); typed = null }, enabled = valid != null) { Text(Localizer.localize("OK")) } },
            dismissButton = { TextButton(onClick = { typed = null }) { Text(Localizer.localize("Cancel")) } },
        )
    }
}

/**
 * The normalized value loses its # and is parsed as hex, and 0xFF000000 is ORed in so the colour
 * is opaque: #336699 becomes 0xFF336699. A value that does not normalize is drawn as opaque white.
 */
private fun hexColor(hex: String): Color = Color(0xFF000000 or (ColorPalette.normalizeHex(hex)?.removePrefix("#")?.toLong(16) ?: 0xFFFFFF))

/**
 * Easier Reading: one choice of a font made for easier reading, fetched when it is not here,
 * set with looser spacing ([EasierReading.withFont]); Off brings back what was set before. A book
 * with settings of its own takes it alone ([ApplyTitleSetting]), else the settings every book
 * opens with ([ApplyReaderSetting]).
 */
@Composable
internal fun easierReadingRow(book: BookRecord, settings: ReadingSettings) {
    val app = LocalAppState.current
    val scope = rememberCoroutineScope()
    // One resolver is kept across recompositions, so its title and status survive while a font is
    // being fetched.
    val titles = remember { TitleResolver(app) }
    var expanded by remember { mutableStateOf(false) }
    // The row counts as On whenever EasierReading holds saved earlier settings. The button then
    // shows the custom font's name, or On if none is set.
    val on = EasierReading.hasBefore(settings)
    Column {
        Box {
            TextButton(onClick = { expanded = true }) {
                Text(if (on) settings.customFont ?: Localizer.localize("On") else Localizer.localize("Off"), maxLines = 1)
                Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                DropdownMenuItem(
                    text = { Text(Localizer.localize("Off")) },
                    trailingIcon = { if (!on) Icon(Icons.Outlined.Check, null) },
                    onClick = {
                        expanded = false
                        BookSettingsUpdater.updateBookSettings(app, book) { EasierReading.restoreBefore(it) }
                    },
                )
                for (family in EasierReading.families) {
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(family.name)
                                Text(Localizer.localize(family.about), style = MaterialTheme.typography.bodySmall)
                            }
                        },
                        trailingIcon = { if (on && settings.customFont == family.name) Icon(Icons.Outlined.Check, null) },
                        onClick = {
                            expanded = false
                            scope.launch {
                                // A book with its own entry in bookSettings gets the font only for
                                // itself. Otherwise the setting goes to the defaults that every
                                // book opens with. The work runs in the composition's scope, so it
                                // can suspend while fetching and is cancelled if the row leaves
                                // the screen.
                                if (book.key in app.preferences.bookSettings) {
                                    // The callback receives a resolver for the current settings.
                                    // withFont applies the customFont it yields, with the looser
                                    // spacing.
                                    ApplyTitleSetting(titles, family) { font ->
                                        BookSettingsUpdater.updateBookSettings(app, book) { EasierReading.withFont(it, font(it).customFont) }
                                    }.runSuspend(this)
                                } else {
                                    ApplyReaderSetting(titles, family, app).runSuspend(this)
                                }
                            }
                        },
                    )
                }
            }
        }
        // While a font is being fetched, its title is shown. A failure message from the resolver
        // appears below it in error colour.
        titles.title?.let { Text(Localizer.localize("Fetching %1\$@…", it), style = MaterialTheme.typography.bodySmall) }
        titles.status?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}
