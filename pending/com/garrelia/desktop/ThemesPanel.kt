package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer as Strings
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.FontWeightNames
import com.garrelia.core.reader.PreviewRoom
import com.garrelia.core.reader.ReaderTheme
import com.garrelia.core.reader.ReadingSettings
import java.util.Locale
import kotlin.math.abs
import androidx.compose.material3.Text as TextLabel

// The body of the theme and reading-settings panel for one book.
@Composable
private fun PanelContent(
    book: BookRecord,
    previewText: String,
    bookLanguages: List<String>,
    room: Double,
    close: () -> Unit,
) {
    val state = LocalDesktopState.current
    val settings = bookSettings(state, book)
    val readerDark = rememberReaderDark()
    val settingsDark = settings.isDarkAppearance(readerDark)
    val effective = effectiveSettings(state, book)
    val appDark = isDarkMode(state)
    val theme = settings.theme
    // A manual choice of the dark look, forgotten when the theme changes.
    var themeOverride by remember(theme) { mutableStateOf<Boolean?>(null) }
    // An override set by the user wins, even against a light app; otherwise dark needs the
    // settings to ask for it, the app to be dark, and the theme to have a sound named after it.
    val dark = themeOverride
        ?: (settingsDark && appDark && settings.hasSoundNamed(settings.theme))
    // Unlike dark, this always needs a dark app and a named sound, so a true override in a light
    // app gives dark without darkLook.
    val darkLook = dark && appDark && settings.hasSoundNamed(settings.theme)
    var showDarkLookInfo by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<ReaderTheme?>(null) }
    var pageTurnerOpen by remember { mutableStateOf(false) }

    val colorScheme = MaterialTheme.colorScheme

    // Every edit in this panel goes to this book's settings.
    fun change(transform: (ReadingSettings) -> ReadingSettings) {
        state.updateReadingSettings(book, transform)
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Matches the close button on the other side so the centred title lands in the
                // middle of the row.
                Spacer(Modifier.width(40.dp))
                TextLabel(
                    Strings.localize("Themes & Settings"),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                IconButton(onClick = close) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = null,
                        tint = colorScheme.onSurface,
                    )
                }
            }
            // Book preview, only when there is text and room for a page.
            if (!previewText.isNullOrBlank() && PreviewRoom.fits(room)) {
                Spacer(Modifier.height(6.dp))
                Box(Modifier.padding(end = 12.dp)) {
                    // The preview draws from the effective settings with dark, not darkLook, so a
                    // true override shows dark here even in a light app.
                    drawPagePreview(state, effective, previewText, dark, readerDark)
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp)
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The local change function is passed by reference so every child writes through
            // updateReadingSettings for this book.
            themeModeRow(settings, settingsDark, ::change)
            readingSettingsWrapper(settings, ::change)
            val catalog = state.services.themeCatalog
            // Theme picker: the themes three to a row.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The last row can hold fewer than three themes. Each tile has weight 1, so tiles
                // in a short row come out wider than the rest.
                catalog.themes.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { tileTheme ->
                            themeTile(
                                book,
                                effective,
                                tileTheme,
                                settingsDark,
                                Modifier.weight(1f),
                                { renaming = tileTheme },
                                { applyTheme(state, book, tileTheme) },
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextLabel(
                        styleLabel(settings, settings.theme),
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // Rename and Reset always act on the current theme, not on any tile.
                    TextButton(onClick = { renaming = settings.theme }) {
                        TextLabel(Strings.localize("Rename"))
                    }
                    // Reset appears only once the current theme differs from its stock form.
                    if (settings.isCustomized(settings.theme)) {
                        TextButton(onClick = { change { it.resetTheme(settings.theme) } }) {
                            TextLabel(Strings.localize("Reset"))
                        }
                    }
                }
            }
            // The dark look section, for themes that have one or when the catalog offers it.
            if (settings.theme.hasDarkLook || catalog.showsDarkLook) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    sectionTitle(styleLabel(settings, settings.theme))
                    themeSettingsWrapper(
                        settings,
                        dark,
                        appDark,
                        { showDarkLookInfo = true },
                        { themeOverride = it },
                    )
                    if (dark) {
                        darkLookDetails(state, book, settings, appDark) { showDarkLookInfo = true }
                    }
                    // The note is hidden only when dark is on but darkLook is off, as happens
                    // after a true override in a light app.
                    if (!dark || darkLook) {
                        darkLookNote(book, darkLook)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp)
            sectionTitle(Strings.localize("Customize"))
            fontSizeRow(settings, ::change)
            labelled(Strings.localize("Font")) {
                fontPicker(book, bookLanguages, previewText)
            }
            sliderLine(
                Strings.localize("Boldness"),
                settings.boldness,
                -1.0..1.0, step = 0.1,
                settings.fontWeight?.let { FontWeightNames.nameFor(it) }
                    ?: if (abs(settings.boldness) < 0.05) {
                        Strings.localize("As the book sets it")
                    } else {
                        // Locale.US keeps a dot as the decimal mark whatever the system locale;
                        // 0.3 shows as "+0.3" and -0.2 as "-0.2".
                        String.format(Locale.US, "%+.1f", settings.boldness)
                    },
            ) { value -> change { it.copy(boldness = value) } }
            sliderLine(
                Strings.localize("Line Spacing"),
                settings.lineHeight,
                1.0..2.4, step = 0.05,
                String.format(Locale.US, "%.2f", settings.lineHeight),
            ) { value -> change { it.copy(lineHeight = value) } }
            // Below zero the book's own paragraph spacing is kept.
            sliderLine(
                Strings.localize("Paragraph Spacing"),
                settings.paragraphSpacing ?: -0.1,
                -0.1..2.0, step = 0.1,
                settings.paragraphSpacing?.let { spacing ->
                    if (spacing < 0.05) {
                        Strings.localize("None")
                    } else {
                        String.format(Locale.US, "%.1f", spacing)
                    }
                } ?: Strings.localize("Book's Own"),
            ) { value -> change { it.copy(paragraphSpacing = value) } }
            sliderLine(
                Strings.localize("Character Spacing"),
                settings.letterSpacing,
                0.0..0.3, step = 0.01,
                if (settings.letterSpacing == 0.0) {
                    Strings.localize("Normal")
                } else {
                    String.format(Locale.US, "+%.2f", settings.letterSpacing)
                },
            ) { value -> change { it.copy(letterSpacing = value) } }
            sliderLine(
                Strings.localize("Word Spacing"),
                settings.wordSpacing,
                0.0..1.0, step = 0.05,
                if (settings.wordSpacing == 0.0) {
                    Strings.localize("Normal")
                } else {
                    String.format(Locale.US, "+%.2f", settings.wordSpacing)
                },
            ) { value -> change { it.copy(wordSpacing = value) } }
            sliderLine(
                Strings.localize("Left Margin"),
                settings.margin,
                0.015..0.18, step = 0.005,
                Strings.localize("%1\$@%", Math.round(settings.margin * 100)),
            ) { value -> change { it.copy(margin = value) } }
            sliderLine(
                Strings.localize("Right Margin"),
                settings.rightMargin,
                0.015..0.18, step = 0.005,
                Strings.localize("%1\$@%", Math.round(settings.rightMargin * 100)),
            ) { value -> change { it.copy(rightMargin = value) } }
            sliderLine(
                Strings.localize("Top Margin"),
                settings.topMargin,
                0.0..0.15, step = 0.005,
                if (settings.topMargin == 0.0) {
                    Strings.localize("Normal")
                } else {
                    "+" + Math.round(settings.topMargin * 100) + "%"
                },
            ) { value -> change { it.copy(topMargin = value) } }
            sliderLine(
                Strings.localize("Bottom Margin"),
                settings.bottomMargin,
                0.0..0.15, step = 0.005,
                if (settings.bottomMargin == 0.0) {
                    Strings.localize("Normal")
                } else {
                    "+" + Math.round(settings.bottomMargin * 100) + "%"
                },
            ) { value -> change { it.copy(bottomMargin = value) } }
            toggleLine(
                Strings.localize("Justify Text"),
                settings.isJustified,
            ) { value -> change { it.copy(isJustified = value) } }
            toggleLine(
                Strings.localize("Two Pages Side by Side"),
                settings.twoPages,
                Strings.localize("When the screen is wide, as on an iPad held sideways."),
            ) { value -> change { it.copy(twoPages = value) } }
            toggleLine(
                Strings.localize("Reverse Page Turning"),
                settings.pageTurnReversed,
                if (settings.pageTurnReversed) Strings.localize("In this book, turning from left to right goes to the next page; the spine is on the right. Other books turn as before.") else Strings.localize("Turning from right to left goes to the next page; the spine is on the left. Reversed, it is for this book alone."),
            ) { value -> change { it.copy(pageTurnReversed = value) } }

            // Page Turner opens its own dialog.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { pageTurnerOpen = true }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextLabel(
                    Strings.localize("Page Turner"),
                    modifier = Modifier.weight(1f),
                )
                TextLabel(
                    pageTurnerLabel(state.pageTurner),
                    modifier = Modifier.weight(1f, fill = false),
                    color = colorScheme.onSurface.copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    null,
                    Modifier.size(18.dp),
                    tint = colorScheme.onSurface.copy(alpha = 0.4f),
                )
            }
            labelled(Strings.localize("Panel Position")) {
                panelPositionPicker(state)
            }
            bookStyleOverrides(book)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Resets only this book. The button below resets every theme.
                TextButton(onClick = { resetBook(state, book) }) {
                    TextLabel(Strings.localize("Reset This Book"))
                }
            }

            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                TextButton(onClick = { resetThemes(state, book) }) {
                    TextLabel(Strings.localize("Reset All Themes"))
                }
                TextLabel(
                    Strings.localize("Each theme keeps its own font, size, spacing and margins, and choosing it brings them. Each book opens as it was last read."),
                    color = colorScheme.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(thickness = 0.5.dp)
            bookActions(state, book)
        }
    }

    // Dialogs sit outside the scrolling column. Each one stays open while its state holds and
    // closes when that state is cleared.
    renaming?.let { renamed ->
        renameThemeDialog(
            settings,
            renamed,
            { renaming = null },
            { name -> renameTheme(state, book, renamed, name) },
        )
    }
    if (showDarkLookInfo) {
        AlertDialog(
            onDismissRequest = { showDarkLookInfo = false },
            confirmButton = {
                TextButton(onClick = { showDarkLookInfo = false }) {
                    TextLabel(Strings.localize("OK"))
                }
            },
            title = { TextLabel(Strings.localize("Dark Look")) },
            text = { TextLabel(Strings.localize("The dark look recolours the book for a dark screen.")) },
        )
    }
    if (pageTurnerOpen) {
        pageTurnerDialog { pageTurnerOpen = false }
    }
}
