/*
 * Builds the floating Themes & Settings panel for one book and every control inside it.
 * ThemesPanel opens a popup whose positioner reports two sizes into remembered state.
 * themesPanelOverlay waits until those sizes are known, then sizes a surface through
 * ThemesPanelMetrics. It shows SecondaryPanelContent for picture pages and PanelContent otherwise.
 * Each control turns a user action into a transform of ReadingSettings and passes it to
 * BookSettingsUpdater.updateBookSettings. The panel reads the result back through settingsFor on
 * the next composition. Only menu, dialog and override flags live in the panel's own remembered
 * state; page-turner keys and the panel corner are written to the app state instead.
 */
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
import com.garrelia.core.reader.FontWeightStep.FontWeightLabels as FontWeightNames
import com.garrelia.core.reader.PreviewRoom
import com.garrelia.core.reader.ReadingTheme as ReaderTheme
import com.garrelia.core.reader.ReadingSettings
import java.util.Locale
import kotlin.math.abs
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.platform.testTag
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.core.reader.ReadingAppearance as ThemeMode
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.DropdownMenu
import com.garrelia.core.localization.Localizer
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Gradient
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.TextRotateVertical
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.garrelia.core.reader.PageTurnStyle
import androidx.compose.material3.Text
import androidx.compose.material3.Slider
import androidx.compose.ui.semantics.CustomAccessibilityAction
import com.garrelia.core.reader.PageTurnGate
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.selected
import com.garrelia.core.reader.ReadingTheme
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.em
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.garrelia.core.reader.ReaderPanelCorner
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.Check
import com.garrelia.core.reader.ReadingAppearance
import com.garrelia.core.localization.localized
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntOffset
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.SpokenLook
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedTextField
import com.garrelia.core.model.NoteColor
import androidx.compose.material3.Button
import com.garrelia.desktop.BookSettingsUpdater.effectiveSettings
import com.garrelia.desktop.BookSettingsUpdater.isDarkMode
import com.garrelia.desktop.BookSettingsUpdater.rememberReaderDark
import com.garrelia.desktop.BookSettingsUpdater.updateBookSettings as applyReadingSettings
import com.garrelia.desktop.BookSettingsUpdater.updateBookSettings as updateBookReadingSettings
import com.garrelia.desktop.loadBitmapFor as themeBackgroundImage
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.LaunchedEffect
import com.garrelia.core.model.PageTurnerInput
import com.garrelia.core.model.PageTurnerKeys
import com.garrelia.core.model.PageTurnerWay
import com.garrelia.core.reader.RGBColor
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReadingPreset
import com.garrelia.core.reader.ThemeArchive
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

// The body of the theme and reading-settings panel for one book.
@Composable
private fun PanelContent(
    book: BookRecord,
    previewText: String?,
    bookLanguages: List<String>,
    room: Double,
    close: () -> Unit,
) {
    // The app state is read on every composition, so each control below shows the values stored
    // for the book rather than a copy held by the panel.
    val state = LocalAppState.current
    // settings is what the controls edit and display; it is read again after every change, so a
    // slider or switch always starts from the stored value.
    val settings = BookSettingsUpdater.settingsFor(state, book)
    val readerDark = rememberReaderDark()
    val settingsDark = settings.isDarkAppearance(readerDark)
    // effective feeds the preview and the theme tiles, while settings feeds the controls; both
    // come from BookSettingsUpdater for the same state and book.
    val effective = effectiveSettings(state, book)
    val appDark = isDarkMode(state)
    val theme = settings.theme
    // A manual choice of the dark look, forgotten when the theme changes.
    var themeOverride by remember(theme) { mutableStateOf<Boolean?>(null) }
    // An override set by the user wins, even without dark looks allowed; otherwise dark needs the
    // settings to ask for it, dark looks to be allowed, and the theme to have a dark look.
    val dark = themeOverride
        ?: (settingsDark && appDark && settings.hasDarkLook(settings.theme))
    // Unlike dark, this always needs dark looks allowed and a dark look, so a true override
    // without them gives dark without darkLook.
    val darkLook = dark && appDark && settings.hasDarkLook(settings.theme)
    // Set by the locked dark option of the light/dark switch and by the line under it; while true,
    // the Dark Look alert at the end of this function is shown.
    var showDarkLookInfo by remember { mutableStateOf(false) }
    // The theme whose rename dialog is open, or null while none is; a tile's context menu and the
    // Rename button both set it.
    var renaming by remember { mutableStateOf<ReaderTheme?>(null) }
    // Opens the page turner key dialog drawn after the panel body; the dialog's Done and dismiss
    // both clear it.
    var pageTurnerOpen by remember { mutableStateOf(false) }

    val colorScheme = MaterialTheme.colorScheme

    // Every edit in this panel goes to this book's settings.
    fun change(transform: (ReadingSettings) -> ReadingSettings) {
        // Passed on as ::change to the row helpers, which only build a transform of the settings
        // and never write them themselves.
        BookSettingsUpdater.updateBookSettings(state, book, transform)
    }

    // Two stacked parts: a fixed header with the title and the preview, then a divider and a
    // scrolling column with every control, so the header stays in place while the rest scrolls.
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 40 dp spacer balances the close button on the right, so the centred title
                // sits in the middle of the panel rather than left of it.
                Spacer(Modifier.width(40.dp))
                Text(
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
                    // The preview uses dark, which includes the local override, so picking a look
                    // in the light/dark switch recolours the preview even though that choice is
                    // held only in themeOverride and is not written to the settings.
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
            // The quick row gets settingsDark, the stored preference, not the local override, so
            // its appearance icon follows the settings alone.
            themeModeRow(settings, settingsDark, ::change)
            // Adds the curl speed slider only while the page curl turn is chosen; for any other
            // turn style it draws nothing.
            readingSettingsWrapper(settings, ::change)
            // featureLimits decides which themes are offered and whether the colour rows and the
            // dark look section appear below.
            val catalog = state.featureLimits
            // Theme picker: the themes three to a row.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked(3) splits, say, seven themes into rows of three, three and one; the lone
                // tile keeps weight 1 and so spans the whole last row.
                catalog.themes.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Clicking a tile switches the book to that theme through applyTheme; the
                        // rename callback only opens the dialog and changes nothing yet.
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
                    // The current theme's name as settingLabel gives it, so a renamed theme shows
                    // its new name here, cut to one line.
                    Text(
                        settingLabel(settings, settings.theme),
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // Rename here always targets the current theme, while a tile's menu can rename
                    // any theme.
                    TextButton(onClick = { renaming = settings.theme }) {
                        Text(Strings.localize("Rename"))
                    }
                    // Reset appears only while the current theme is modified, and resets that
                    // theme alone through resetTheme.
                    if (settings.isModified(settings.theme)) {
                        TextButton(onClick = { change { it.resetTheme(settings.theme) } }) {
                            Text(Strings.localize("Reset"))
                        }
                    }
                }
                // An own theme's colours are the reader's to choose; with support, every theme's.
                if (settings.theme.isCustom || catalog.customizesAllThemes) {
                    // darkLook tells the colour rows which look to edit, so with a dark look
                    // active the rows change the dark one.
                    themeColourRows(book, settings, darkLook)
                }
            }
            // The dark look section, for themes that have one or when the catalog offers it.
            if (settings.hasDarkLook(settings.theme) || catalog.ownDarkLooks) {
                // The section's heading repeats the current theme's name above its look controls.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    sectionTitle(settingLabel(settings, settings.theme))
                    themeSettingsWrapper(
                        settings,
                        dark,
                        appDark,
                        { showDarkLookInfo = true },
                        { themeOverride = it },
                    )
                    // The dark look details follow dark, which may come from the local override as
                    // well as from the settings.
                    if (dark) {
                        darkLookDetails(state, book, settings, appDark) { showDarkLookInfo = true }
                    }
                    // The picture controls hide only when dark is on but darkLook is off, which
                    // happens through a true override while dark looks are not allowed or the
                    // theme has none; darkLook tells them which look to change.
                    if (!dark || darkLook) {
                        ThemePictureControls(book, darkLook)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp)
            sectionTitle(Strings.localize("Customize"))
            fontSizeRow(settings, ::change)
            labelled(Strings.localize("Font")) {
                fontPicker(book, bookLanguages, previewText)
            }
            labelled(Strings.localize("Easier Reading")) {
                easierReadingRow(book, settings)
            }
            // The caption prefers the face weight's label; without one, a boldness within 0.05 of
            // zero reads as the book's own, and anything else is signed, 0.3 giving +0.3 and -0.2
            // giving -0.2. The slider has 21 positions from -1 to 1.
            sliderLine(
                Strings.localize("Boldness"),
                settings.boldness,
                -1.0..1.0, step = 0.1,
                settings.faceWeight?.let { FontWeightNames.getWeightLabel(it) }
                    ?: if (abs(settings.boldness) < 0.05) {
                        Strings.localize("As the book sets it")
                    } else {
                        String.format(Locale.US, "%+.1f", settings.boldness)
                    },
            ) { value -> change { it.copy(boldness = value) } }
            // Line height moves in 0.05 steps between 1.0 and 2.4, shown with two decimals, so 1.5
            // reads 1.50.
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
                        // Spacings from 0 up to just under 0.05 read as None; a null spacing sits
                        // at -0.1 on the slider, and dragging back below zero stores null again,
                        // which reads Book's Own.
                        Strings.localize("None")
                    } else {
                        String.format(Locale.US, "%.1f", spacing)
                    }
                } ?: Strings.localize("Book's Own"),
            ) { value -> change { it.copy(paragraphSpacing = value.takeIf { v -> v >= 0.0 }) } }
            // Character spacing shows a plus sign, 0.05 reading +0.05; exactly zero reads Normal,
            // compared by exact equality.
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
            // Same caption rule as character spacing, over 0 to 1 in steps of 0.05.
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
            // Left and right margins are fractions shown as whole percents: 0.045 becomes 4.5 and
            // rounds to 5 before it goes into the localized format.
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
            // Top and bottom margins start at 0, which reads Normal; any other value is a rounded
            // percent with a plus sign, 0.05 reading +5%.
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
            // Each toggle writes a single field through change, so every other setting keeps its
            // value through the copy.
            toggleLine(
                Strings.localize("Justify Text"),
                settings.justified,
            ) { value -> change { it.copy(justified = value) } }
            toggleLine(
                Strings.localize("Two Pages Side by Side"),
                settings.twoPages,
                Strings.localize("When the screen is wide, as on an iPad held sideways."),
            ) { value -> change { it.copy(twoPages = value) } }
            // The footnote swaps with the switch state, so it always explains the direction
            // currently in force for this book.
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
                Text(
                    Strings.localize("Page Turner"),
                    modifier = Modifier.weight(1f),
                )
                // The keys come from the shared preferences rather than this book's settings, and
                // the label is cut to one line when long.
                Text(
                    pageTurnerLabel(state.preferences.pageTurnerKeys),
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
            // Panel Position stores a ReaderPanelCorner through BookSettingsUpdater.setProfile,
            // which themesPanelOverlay reads to place the panel.
            labelled(Strings.localize("Panel Position")) {
                panelPositionPicker(state)
            }
            bookStyleOverrides(book)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Reset This Book starts from ReadingSettings.DEFAULT and carries over the book's
                // looks through withLooksFrom, in one update.
                TextButton(onClick = { resetBook(state, book) }) {
                    Text(Strings.localize("Reset This Book"))
                }
            }

            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Reset All Themes resets every theme and removes every dark look in a single
                // update of this book's settings.
                TextButton(onClick = { resetThemes(state, book) }) {
                    Text(Strings.localize("Reset All Themes"))
                }
                Text(
                    Strings.localize("Each theme keeps its own font, size, spacing and margins, and choosing it brings them. Each book opens as it was last read."),
                    color = colorScheme.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(thickness = 0.5.dp)
            // Saved settings, theme sharing and opening a themes file, each handled through the
            // app state.
            bookActions(state, book)
        }
    }

    // After renaming, the callback clears renaming itself, which removes the dialog on the next
    // composition.
    renaming?.let { renamed ->
        renameThemeDialog(
            settings,
            renamed,
            { renaming = null },
            { name -> renameTheme(state, book, renamed, name); renaming = null },
        )
    }
    if (showDarkLookInfo) {
        AlertDialog(
            onDismissRequest = { showDarkLookInfo = false },
            confirmButton = {
                TextButton(onClick = { showDarkLookInfo = false }) {
                    Text(Strings.localize("OK"))
                }
            },
            title = { Text(Strings.localize("Dark Look")) },
            text = { Text(Strings.localize("The dark look recolours the book for a dark screen.")) },
        )
    }
    // The dialog writes keys into the preferences as they are pressed; closing it only clears this
    // flag.
    if (pageTurnerOpen) {
        pageTurnerDialog { pageTurnerOpen = false }
    }
}

/**
 * Opens the panel in a popup over the window. picturePages picks the picture-book content;
 * singlePagesOnly and forceSpreads go on to its spreads switch, and the remaining arguments go to
 * the text-book content.
 */
@Composable
fun ThemesPanel(
    book: BookRecord,
    previewText: String?,
    bookLanguages: List<String>,
    picturePages: Boolean = false,
    singlePagesOnly: Boolean = false,
    forceSpreads: () -> Unit = {},
    close: () -> Unit,
) {
    val controller = LocalAppState.current
    val density = LocalDensity.current
    val profile = BookSettingsUpdater.profileOf(controller)
    // Both sizes start at zero, which keeps the overlay empty until the positioner has reported
    // real sizes.
    val panelSize = remember { mutableStateOf(IntSize.Zero) }
    val pageSize = remember { mutableStateOf(IntSize.Zero) }
    // The positioner reports the window and popup sizes back so the panel can be laid out.
    val positioner = remember {
        // Through updatePanelSizes, panelSize takes the reported window size and pageSize the
        // popup size, in that order of arguments.
        SizeReportingPositioner { windowSize, popupSize ->
            updatePanelSizes(panelSize, pageSize, windowSize, popupSize)
        }
    }

    // focusable = false keeps the popup from taking keyboard focus away from the window beneath
    // it.
    Popup(
        popupPositionProvider = positioner,
        properties = PopupProperties(focusable = false),
    ) {
        themesPanelOverlay(
            density = density,
            overlaySize = panelSize,
            windowSize = pageSize,
            onClose = close,
            corner = profile,
            showSecondary = picturePages,
            record = book,
            secondaryEnabled = singlePagesOnly,
            onAction = forceSpreads,
            label = previewText,
            options = bookLanguages,
        )
    }
}

// Treats the scheme as dark when the perceived brightness of its background is below one half.
private fun ColorScheme.isDarkScheme(): Boolean {
    // Weights of 0.299, 0.587 and 0.114 on red, green and blue: a grey background of 0.11 in each
    // channel gives 0.11 and counts as dark, while white gives 1.0 and counts as light.
    return background.red * 0.299f + background.green * 0.587f + background.blue * 0.114f < 0.5f
}

private fun applyTheme(
    state: AppState,
    record: BookRecord,
    theme: ReaderTheme,
) {
    // Called from a tile click; withFontFace passes the theme to ReadingSettings.withTheme, which
    // makes the change.
    BookSettingsUpdater.updateBookSettings(state, record) { withFontFace(theme, it) }
}

/**
 * Shown under the locked switch when the current theme has no dark look of its own yet.
 */
private fun darkThemeNote(): String = translate("A theme\u2019s own dark look comes with supporting the app.")

@Composable
private fun drawPagePreview(
    state: AppState,
    settings: ReadingSettings,
    text: String,
    dark: Boolean,
    systemDark: Boolean,
) {
    // The appearance is forced to dark or light from the dark flag, so the preview follows the
    // panel's switch rather than the stored appearance.
    val pageStyle =
        rememberPageStyle(
            settings.copy(
                appearance =
                    if (dark) {
                        ThemeMode
                            .dark
                    } else {
                        ThemeMode.light
                    },
            ),
            systemDark,
        )
    val theme = settings.theme
    // The result is discarded; the read of the picture revision is kept only so that a changed
    // picture is drawn again, so don't remove it as unused.
    state.artworkRevision
    // A picture is loaded only for a textured look whose file exists; the dark file is chosen only
    // when the theme has a dark look, so a dark preview without one loads the light picture.
    val image =
        if (settings.isTextured(theme, dark)) {
            backgroundFile(theme, dark && settings.hasDarkLook(theme)).takeIf { it.exists() }?.let { loadBitmap(it) }
        } else {
            null
        }
    // The picture is drawn over the page colour at the look's own opacity, inside the rounded
    // clip, before the border and padding.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("themes-preview")
                .clip(RoundedCornerShape(14.dp))
                .background(pageStyle.background)
                .drawBackgroundImage(
                    image,
                    settings.effectiveLook(theme, dark).pictureOpacity,
                ).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Four lines at most, cut with an ellipsis; justification follows the page style built
        // from the settings.
        Text(
            text = text,
            style = pageStyle.body,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            textAlign = if (pageStyle.justified) TextAlign.Justify else TextAlign.Start,
        )
    }
}

/**
 * The quick row under the header: two A buttons for text size, a page-turn menu and an appearance
 * menu, each edit sent through change. dark only chooses the appearance icon.
 */
@Composable
private fun themeModeRow(
    settings: ReadingSettings,
    dark: Boolean,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val fontMenuOpen = remember { mutableStateOf(false) }
    val colorMenuOpen = remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        /* Text size — shrink / grow. */
        Row(
            Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(scheme.onSurface.copy(alpha = 0.08f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The buttons stop at 12 and 36: from 12.5 one press gives 12.0, after which Smaller
            // is disabled. Each press moves 0.5, the same step as the size slider.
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
            // The icon, spoken text and check mark use the style resolveSideways(false) returns,
            // not necessarily the stored one.
            val format = settings.pageTurn.resolveSideways(false)
            // fontMenuOpen holds whether the page-turn dropdown is open; the items it lists set
            // pageTurn.
            quickIcon(
                transitionIcon(format),
                Localizer.localize("Page Turn: %1\$@", Localizer.localize(format.displayName)),
            ) { showFontMenu(fontMenuOpen) }
            DropdownMenu(expanded = fontMenuOpen.value, onDismissRequest = { hideFontMenu(fontMenuOpen) }) {
                renderFontMenuItems(change, fontMenuOpen, format)
            }
        }
        /* Appearance. */
        Box(contentAlignment = Alignment.TopStart) {
            // The icon follows the stored dark preference, and the spoken text names the stored
            // appearance's label.
            quickIcon(
                icon = if (dark) Icons.Outlined.DarkMode else Icons.Outlined.LightMode,
                description = Localizer.localize("Appearance: %1\$@", Localizer.localize(settings.appearance.label)),
            ) { showColorMenu(colorMenuOpen) }
            DropdownMenu(expanded = colorMenuOpen.value, onDismissRequest = { hideColorMenu(colorMenuOpen) }) {
                renderColorMenuItems(change, colorMenuOpen, settings)
            }
        }
    }
}

// Icon shown for each page-turn style.
private fun transitionIcon(style: PageTurnStyle): ImageVector = when (style) {
    // The when has no else branch, so a new PageTurnStyle entry will not compile until it is given
    // an icon here.
    PageTurnStyle.slide -> Icons.Outlined.SwapHoriz
    PageTurnStyle.pageCurl -> Icons.Outlined.AutoStories
    PageTurnStyle.fade -> Icons.Outlined.Gradient
    PageTurnStyle.fold -> Icons.AutoMirrored.Outlined.MenuBook
    PageTurnStyle.scroll -> Icons.Outlined.SwapVert
    PageTurnStyle.scrollSideways -> Icons.Outlined.TextRotateVertical
}

// A serif "A" drawn at the given size; dimmed when disabled.
@Composable
private fun sizeButton(label: String, size: Int, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // mergeDescendants makes the button one node read by its label rather than by the letter;
    // while disabled it is dimmed to 30% and ignores clicks.
    Box(
        modifier = modifier.height(44.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "A",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = size.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
        )
    }
}

@Composable
private fun quickIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // A 52 by 44 dp tinted tile with the icon in the primary colour; the description is its only
    // spoken label.
    Box(
        modifier = Modifier.size(width = 52.dp, height = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorScheme.onSurface.copy(alpha = 0.08f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, description,
            modifier = Modifier.size(22.dp),
            tint = colorScheme.primary,
        )
    }
}

/**
 * Themes & Settings content for a picture book: a header with a close button,
 * then the page turn choice, the per-book settings lines and reverse page turning.
 */
@Composable
private fun SecondaryPanelContent(book: BookRecord, singlePagesOnly: Boolean, forceSpreads: () -> Unit, close: () -> Unit) {
    // Read once per composition for the controls below; each change leads to a fresh read.
    val controller = LocalAppState.current
    val current = BookSettingsUpdater.settingsFor(controller, book)
    val palette = MaterialTheme.colorScheme

    // Applies an edit to this book's reading settings.
    fun change(setter: (ReadingSettings) -> ReadingSettings) {
        // The transform receives the settings read when change runs, not the value
        // updateBookSettings passes in, so a remembered ::change still acts on the latest
        // settings.
        val settings = BookSettingsUpdater.settingsFor(controller, book)
        BookSettingsUpdater.updateBookSettings(controller, book) { setter(settings) }
    }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(40.dp))
            Text(
                Localizer.localize("Themes & Settings"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
            )
            IconButton(onClick = close) {
                // The close icon has a spoken Close label and a dimmed tint.
                closeIconContent(palette)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The page-turn menu writes pageTurn through updateSettings for this state and book.
            labelled(Localizer.localize("Page Turn")) {
                pageTurnStyleMenu(controller, book, current)
            }
            // Remembering ::change keyed on controller and book keeps the same reference across
            // compositions until either of them changes.
            curlSpeedLine(current, remember(controller, book) { ::change })
            spreadsLine(current, singlePagesOnly, forceSpreads, remember(controller, book) { ::change })
            toggleLine(
                title = Localizer.localize("Reverse Page Turning"),
                checked = current.pageTurnReversed,
                footnote = if (current.pageTurnReversed) {
                    Localizer.localize("In this book, turning from left to right goes to the next page; the spine is on the right. Other books turn as before.")
                } else {
                    Localizer.localize("Turning from right to left goes to the next page; the spine is on the left. Reversed, it is for this book alone.")
                },
                onChange = remember(controller, book) { { enabled: Boolean -> change { it.copy(pageTurnReversed = enabled) } } },
            )
        }
    }
}

/** Curl speed slider for this book's settings. */
@Composable
private fun curlSpeedLine(current: ReadingSettings, change: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    // Unlike readingSettingsWrapper, this slider is continuous over 0 to 1 and sends every
    // movement, with no step or caption.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(
                text = Localizer.localize("Curl Speed"),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(6.dp))
            Slider(
                value = current.curlSpeed.toFloat(),
                onValueChange = { value -> change { it.copy(curlSpeed = value.toDouble()) } },
                valueRange = 0f..1f,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The switch line for turning two-page scans at the spine. turnOn, from
 * PageTurnGate.TurnRules.isRisingEdge, decides whether the row is dimmed and read-only and whether
 * the Turn On Anyway action is offered.
 */
@Composable
fun spreadsLine(
    settings: ReadingSettings,
    singlePagesOnly: Boolean,
    forceSpreads: () -> Unit,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    // One gate per line, remembered so the same PageTurnGate instance reaches the tap handler
    // across compositions.
    val gate = remember { PageTurnGate() }
    val turnOn = PageTurnGate.TurnRules.isRisingEdge(singlePagesOnly, settings.spreadsAtSpine)
    // The Turn On Anyway action exists only while turnOn holds; it forces the spreads and then
    // sets spreadsAtSpine to true.
    val forceActions = if (turnOn) {
        listOf(
            CustomAccessibilityAction(
                label = Localizer.localize("Turn On Anyway"),
                action = remember(forceSpreads, change) { { invokeAndUpdateTrue(forceSpreads, change) } },
            ),
        )
    } else emptyList()
    // The same actions go both to actionsByKeyboard and to the row's semantics.
    actionsByKeyboard(actions = forceActions) {
        // Arguments go in by position: singlePagesOnly becomes the row's tapEnabled, and turnOn
        // becomes its singlePages.
        SpreadsSwitchRow(singlePagesOnly, settings, gate, forceSpreads, change, turnOn, forceActions)
    }
}

@Composable
private fun readingSettingsWrapper(
    settings: ReadingSettings,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    // The curl speed only applies to the page curl turn, so the line is hidden for other turn styles.
    if (settings.pageTurn != PageTurnStyle.pageCurl) return
    // The step is 0.1 within ReadingSettings.curlSpeedRange, and the caption is a whole percent,
    // 0.5 giving 50.
    sliderLine(
        title = Localizer.localize("Curl Speed"),
        value = settings.curlSpeed,
        range = ReadingSettings.curlSpeedRange,
        step = 0.1,
        caption = Localizer.localize("%1\$@%", Math.round(settings.curlSpeed * 100)),
        onChange = remember(change) { { value: Double -> change.applyDoubleUpdate(value) } },
    )
}

/**
 * Preview tile for one reading theme. Day/night pairs show both variants side by side; a context
 * menu opens from the keyboard shortcut or the pointer.
 */
@Composable
private fun themeTile(
    book: BookRecord,
    settings: ReadingSettings,
    theme: ReadingTheme,
    dark: Boolean,
    modifier: Modifier,
    rename: () -> Unit,
    onClick: () -> Unit,
) {
    // controller is used only by the Restore item in the context menu.
    val controller = LocalAppState.current
    val colors = MaterialTheme.colorScheme
    // palette follows the dark flag passed in, the stored dark preference; the day and night
    // palettes are read for pairs.
    val palette = settings.colorsFor(theme, dark)
    val isSelected = settings.theme == theme
    val isDayNightPair = settings.hasDarkLook(theme)
    val dayPalette = settings.colorsFor(theme, false)
    val nightPalette = settings.colorsFor(theme, true)
    // Bold themes show their sample letters in bold, in both halves of a pair.
    val sampleWeight = if (theme.isBold) FontWeight.Bold else FontWeight.Normal
    var menuOpen by remember { mutableStateOf(false) }
    // Read only so that a changed picture is drawn again; the value is not used here.
    controller.artworkRevision
    // A pair draws its day look on the left half and its night look on the right, each with its
    // own picture and opacity.
    val tileBackground = if (isDayNightPair) {
        Modifier.splitThemeBackground(
            toComposeColor(dayPalette.background),
            if (settings.isTextured(theme, false)) themeBackgroundImage(theme, false) else null,
            settings.effectiveLook(theme, false).pictureOpacity,
            toComposeColor(nightPalette.background),
            if (settings.isTextured(theme, true)) themeBackgroundImage(theme, true) else null,
            settings.effectiveLook(theme, true).pictureOpacity,
        )
    } else {
        val image = if (settings.isTextured(theme, dark)) themeBackgroundImage(theme, false) else null
        Modifier.background(toComposeColor(palette.background))
            .drawBackgroundImage(image, settings.effectiveLook(theme, dark).pictureOpacity)
    }
    // The outer Box anchors the context menu to the tile.
    Box(modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 78.dp)
                .clip(RoundedCornerShape(14.dp))
                .then(tileBackground)
                .border(
                    if (isSelected) 3.dp else 1.dp,
                    if (isSelected) colors.primary else colors.onSurface.copy(alpha = 0.25f),
                    RoundedCornerShape(14.dp),
                )
                .testTag("theme-tile")
                .semantics {
                    // Screen readers hear the theme's name and whether it is the current one.
                    selected = isSelected
                    contentDescription = settingLabel(settings, theme)
                }
                .onPreviewKeyEvent { event ->
                    if (ContextMenuShortcut.matches(event)) {
                        menuOpen = true
                        true
                    } else {
                        false
                    }
                }
                .pointerInput(theme) {
                    // Keyed on theme, so the loop restarts only when the tile shows another theme.
                    // A press with the secondary button opens the menu; the events are only read,
                    // not consumed.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                                menuOpen = true
                            }
                        }
                    }
                }
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A pair shows A in the day text colour and a in the night text colour, the two
            // meeting at the middle through their alignments.
            if (isDayNightPair) {
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        text = "A",
                        modifier = Modifier.weight(1f),
                        color = toComposeColor(dayPalette.text),
                        fontSize = 26.sp,
                        fontWeight = sampleWeight,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.End,
                    )
                    Text(
                        text = "a",
                        modifier = Modifier.weight(1f),
                        color = toComposeColor(nightPalette.text),
                        fontSize = 26.sp,
                        fontWeight = sampleWeight,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Start,
                    )
                }
            } else {
                Text(
                    text = "Aa",
                    color = toComposeColor(palette.text),
                    fontSize = 26.sp,
                    fontWeight = sampleWeight,
                    fontFamily = FontFamily.Serif,
                )
            }
            // On a pair, the name sits on a pill of the current palette's page colour at 85%, so
            // it stays readable over both halves.
            Text(
                text = settingLabel(settings, theme),
                modifier = if (isDayNightPair) {
                    Modifier.clip(RoundedCornerShape(50))
                        .background(toComposeColor(palette.background).copy(alpha = 0.85f))
                        .padding(horizontal = 6.dp)
                } else {
                    Modifier.padding(horizontal = 4.dp)
                },
                color = toComposeColor(palette.text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Rename is always offered; it closes the menu first, then opens the dialog.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(text = "Rename") },
                onClick = {
                    menuOpen = false
                    rename()
                },
            )
            // Shown only while the theme is modified; custom themes offer to remove the name,
            // others to restore, and both go through applyBookTheme.
            if (settings.isModified(theme)) {
                DropdownMenuItem(
                    text = {
                        Text(
                            if (theme.isCustom) Localizer.localize("Remove the Name")
                            else Localizer.localize("Restore %1$@", settingLabel(settings, theme)),
                        )
                    },
                    onClick = {
                        menuOpen = false
                        applyBookTheme(controller, book, theme)
                    },
                )
            }
        }
    }
}

/**
 * Draws behind the content: the first colour, image and opacity fill the left half, the second set
 * the right, through drawPagePreviews.
 */
private fun Modifier.splitThemeBackground(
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
private fun themeSettingsWrapper(
    settings: ReadingSettings,
    editingDark: Boolean,
    allowed: Boolean,
    onReminder: () -> Unit,
    onChoose: (Boolean) -> Unit,
) {
    // Light maps to false and Dark to true; the dark label gets a heart while dark looks are not
    // allowed.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val options = listOf(
            false to Localizer.localize("Light Look"),
            true to if (allowed) Localizer.localize("Dark Look") else Localizer.localize("Dark Look \u2661"),
        )
        // Choosing Dark without dark looks allowed opens the reminder and leaves the selection as
        // it was; other choices go to onChoose, the panel's local override.
        Segmented(
            options,
            selected = editingDark,
            modifier = Modifier.fillMaxWidth(),
            spoken = { dark -> darkLookHint(allowed, dark) },
        ) { dark -> toggleDarkLook(allowed, dark, onReminder, onChoose) }
        // The note depends on whether the theme already has a dark look: kept for later, or
        // offered with support.
        if (!allowed) {
            Row(
                Modifier.clickable { onReminder() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Outlined.FavoriteBorder, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                val note = if (settings.hasDarkLook(settings.theme)) {
                    Localizer.localize("Your dark look is kept: it is used again once you support the app.")
                } else {
                    darkThemeNote()
                }
                Text(note, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The line that gives a theme a second look of its own for dark mode. The explaining hint is shown only while the
 * switch is off.
 */
@Composable
private fun darkLookDetails(
    state: LibraryController,
    book: BookRecord,
    settings: ReadingSettings,
    allowed: Boolean,
    onReminder: () -> Unit,
) {
    // The switch is on while the current theme has a dark look of its own.
    val theme = settings.theme
    val on = settings.hasDarkLook(theme)
    val title = Localizer.localize("Own Look for Dark Mode")
    // While off, the wording depends on whether the theme's light and dark looks are currently the same.
    val hint = if (on) {
        null
    } else if (settings.effectiveLook(theme, dark = true) == settings.effectiveLook(theme, dark = false)) {
        Localizer.localize("Off, the theme keeps its one look in dark mode too. On, it has a second look of its own: its page colour, picture and sound, starting as a copy of the light look on a dark page.")
    } else {
        Localizer.localize("Off, the theme has its own dark colours in dark mode. On, it has a second look of its own: its page colour, picture and sound, starting as a copy of the light look on a dark page.")
    }
    // Without dark looks allowed, turning the switch either way only opens the reminder; otherwise
    // it adds or removes the current theme's dark look.
    toggleLine(title, on, hint) { value -> handleDarkLook(allowed, onReminder, state, book, value) }
}

// A title and caption above a slider whose value is snapped to the step when it changes.
@Composable
fun sliderLine(
    title: String, value: Double,
    range: ClosedFloatingPointRange<Double>, step: Double,
    caption: String, onChange: (Double) -> Unit,
) {
    // Snapping and the step count share one lattice: 1.0..2.4 with step 0.05 has 28 intervals,
    // hence 27 inner steps, and a drag to 1.234 snaps to 1.25. onChange fires only when the
    // snapped value differs, so a drag within one step writes nothing.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(title, modifier = Modifier.weight(1f))
            Text(caption, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        Slider(
            value = value.toFloat(),
            onValueChange = { v ->
                // Snap onto the lattice anchored at the range start with step spacing.
                val snapped = (range.start + ((v - range.start) / step).roundToInt() * step).coerceIn(range)
                if (snapped != value) {
                    onChange(snapped)
                }
            },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            steps = ((range.endInclusive - range.start) / step).roundToInt() - 1,
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .semantics { contentDescription = title },
        )
    }
}

/** A titled switch row with an optional dimmed footnote below it. */
@Composable
private fun toggleLine(title: String, checked: Boolean, footnote: String? = null, onChange: (Boolean) -> Unit) {
    // The switch is scaled to 80%; the footnote appears only when one is given.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.scale(0.8f))
        }
        footnote?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun labelled(title: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f)); content()
    }
}

/**
 * Upper-cased, dimmed and slightly spaced, as the heading of a group.
 */
@Composable
private fun sectionTitle(text: String) = Text(
    text.uppercase(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.04.em),
)

/**
 * When displayName returns theme.label unchanged, the name comes from themeLabel instead, which
 * numbers custom themes.
 */
fun settingLabel(settings: ReadingSettings, theme: ReadingTheme): String {
    val label = settings.displayName(theme).takeUnless { it == theme.label } ?: return themeLabel(theme)
    // The stored appearance "Dark" is a localizable key; any other name is shown as it is.
    return if (label == "Dark") Localizer.localize(label) else label
}

/** The numbered "Custom %1$@" name for a custom theme, the localized label otherwise. */
fun themeLabel(theme: ReadingTheme): String {
    // A custom number goes into the localized Custom name; if that lookup yields null, the plain
    // localized label is used.
    val n = theme.customNumber
    if (n != null) {
        Localizer.localize("Custom %1\$@", n)?.let { return it }
    }
    return Localizer.localize(theme.label)
}

private fun setWindowSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun updatePanelSizes(
    overlaySize: MutableState<IntSize>,
    windowSize: MutableState<IntSize>,
    overlay: IntSize,
    window: IntSize,
) {
    setOverlaySize(overlaySize, overlay)
    setWindowSize(windowSize, window)
}

// Places the panel in the chosen corner of the measured overlay area, over a scrim that closes it.
@Composable
private fun themesPanelOverlay(
    density: Density,
    overlaySize: MutableState<IntSize>,
    windowSize: MutableState<IntSize>,
    onClose: () -> Unit,
    corner: ReaderPanelCorner,
    showSecondary: Boolean,
    record: BookRecord,
    secondaryEnabled: Boolean,
    onAction: () -> Unit,
    label: String?,
    options: List<String>,
) {
    // Nothing is drawn until the positioner has reported a size with both sides above zero.
    if (getOverlaySize(overlaySize).width > 0 && getOverlaySize(overlaySize).height > 0) {
        val panelWidth = with(density) { getOverlaySize(overlaySize).width.toDp() }
        val panelHeight = with(density) { getOverlaySize(overlaySize).height.toDp() }
        // Landscape is judged from the second stored size; the first sets the overlay box and the
        // panel's limits. An overlay 700 dp tall that is not in landscape gives room 576, capped
        // at 525.
        val maxHeight = ThemesPanelMetrics.maxHeight(
            panelHeight,
            getWindowSize(windowSize).width > getWindowSize(windowSize).height,
        )
        // The box covers the whole overlay, so the scrim under the panel catches clicks anywhere
        // outside it.
        Box(modifier = Modifier.size(panelWidth, panelHeight)) {
            // Transparent scrim: clicking outside the panel closes it
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClickLabel = Localizer.localize("Close Themes & Settings"),
                        onClick = onClose,
                    )
                    .semantics { contentDescription = Localizer.localize("Close Themes & Settings") },
            )
            // The 16 dp on each side and the 64 plus 60 above and below match the 32 and 124 that
            // ThemesPanelMetrics subtracts; a 300 dp overlay gives a 268 dp panel.
            Surface(
                modifier = Modifier
                    .align(
                        when {
                            // topRight is top but not start, so it aligns TopEnd; bottomLeft
                            // aligns BottomStart; bottomRight falls to the else.
                            corner.isTop && corner.isStart -> Alignment.TopStart
                            corner.isTop -> Alignment.TopEnd
                            corner.isStart -> Alignment.BottomStart
                            else -> Alignment.BottomEnd
                        }
                    )
                    .padding(start = 16.dp, top = 64.dp, end = 16.dp, bottom = 60.dp)
                    .width(ThemesPanelMetrics.width(panelWidth).dp)
                    .heightIn(max = maxHeight.dp),
                shape = RoundedCornerShape(22.dp),
                tonalElevation = 3.dp,
                shadowElevation = 24.dp,
                border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)),
                color = if (MaterialTheme.colorScheme.isDarkScheme()) Color(0xFF1C1C1E) else Color(0xFFF2F2F7),
            ) {
                // Picture pages get the short panel with page turn, curl speed, spreads and
                // reverse turning.
                if (showSecondary) {
                    SecondaryPanelContent(record, secondaryEnabled, onAction, onClose)
                } else {
                    // maxHeight is passed as room, which PanelContent hands to PreviewRoom.fits to
                    // decide whether the preview is shown.
                    PanelContent(record, label, options, maxHeight, onClose)
                }
            }
        }
    }
}

/**
 * A private shortcut to the updater, used by pageTurnStyleMenu and applyThemeToBook.
 */
private fun updateSettings(
    appState: AppState,
    record: BookRecord,
    transform: (ReadingSettings) -> ReadingSettings,
) {
    updateBookReadingSettings(appState, record, transform)
}

private fun getChoice(state: MutableState<Boolean?>): Boolean? = state.value

private fun setChoice(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTheme(state: MutableState<ReadingTheme>): ReadingTheme = state.value

private fun setSelectedTheme(state: MutableState<ReadingTheme>, theme: ReadingTheme) {
    state.value = theme
}

private fun isActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun closeIconContent(scheme: ColorScheme) {
    Icon(
        Icons.Outlined.Close,
        contentDescription = Localizer.localize("Close"),
        tint = scheme.onSurface.copy(alpha = 0.6f),
    )
}

private fun selectTheme(theme: ReadingTheme, selectedTheme: MutableState<ReadingTheme>) {
    setSelectedTheme(selectedTheme, theme)
}

private fun applyThemeToBook(theme: ReadingTheme, appState: AppState, record: BookRecord) {
    updateSettings(appState, record) { settings -> settings.withTheme(theme) }
}

private fun selectCurrentTheme(settings: ReadingSettings, selectedTheme: MutableState<ReadingTheme>) {
    setSelectedTheme(selectedTheme, settings.theme)
}

private fun reapplyCurrentTheme(appState: AppState, record: BookRecord, settings: ReadingSettings) {
    applyBookTheme(appState, record, settings.theme)
}

/**
 * Custom themes offer to remove their name; built-in ones offer Restore.
 */
@Composable
private fun RowScope.RestoreThemeLabel(settings: ReadingSettings) {
    Text(
        text = if (settings.theme.isCustom) Localizer.localize("Remove the Name") else Localizer.localize("Restore"),
        style = MaterialTheme.typography.bodySmall,
    )
}

private fun expand(state: MutableState<Boolean>) {
    setExpanded(state, true)
}

/**
 * Each of these setters writes one field of the book's settings through applyReadingSettings, an
 * alias of updateBookSettings.
 */
private fun setFontSize(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withFontSize(value) }
}

private fun ReadingSettings.withFontSize(value: Double): ReadingSettings =
    copy(fontSize = value)

private fun setLineSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withLineSpacing(value) }
}

private fun ReadingSettings.withLineSpacing(value: Double): ReadingSettings =
    copy(lineHeight = value)

private fun setLetterSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withLetterSpacing(value) }
}

private fun ReadingSettings.withLetterSpacing(value: Double): ReadingSettings =
    copy(letterSpacing = value)

private fun setWordSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withWordSpacing(value) }
}

private fun ReadingSettings.withWordSpacing(value: Double): ReadingSettings =
    copy(wordSpacing = value)

private fun setParagraphGap(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withParagraphGap(value) }
}

private fun ReadingSettings.withParagraphGap(value: Double): ReadingSettings =
    copy(paragraphSpacing = value)

private fun setJustified(
    state: AppState,
    record: BookRecord,
    value: Boolean,
) {
    applyReadingSettings(state, record) { it.withJustified(value) }
}

private fun ReadingSettings.withJustified(value: Boolean): ReadingSettings = copy(justified = value)

private fun updateNullableFlag(
    state: MutableState<Boolean?>,
    value: Boolean,
) {
    setNullableFlag(state, value)
}

private fun activateFlag(state: androidx.compose.runtime.MutableState<Boolean>) {
    setEnabled(state, true)
}

private fun activateShownFlag(state: MutableState<Boolean>) {
    setShown(state, true)
}

@Composable
private fun showThemeSection(
    record: BookRecord,
    fonts: List<String>,
    selectedFont: String?,
) {
    readerFontMenu(record, fonts, selectedFont)
}

/**
 * The button shows the current corner's label; the menu lists every ReaderPanelCorner, checks the
 * current one and stores a choice app-wide.
 */
@Composable
private fun panelPositionPicker(state: AppState) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { openMenu(expanded) }) {
            showMenuIcon(state)
        }
        DropdownMenu(expanded = isMenuOpen(expanded), onDismissRequest = { closeMenu(expanded) }) {
            showMenuItems(state, expanded)
        }
    }
}

private fun isMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

@Composable
private fun RowScope.showMenuIcon(state: AppState) {
    Text(Localizer.localize(BookSettingsUpdater.profileOf(state).label))
    Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
}

private fun openMenu(state: androidx.compose.runtime.MutableState<Boolean>) {
    setExpanded(state, true)
}

private fun closeMenu(state: androidx.compose.runtime.MutableState<Boolean>) {
    setExpanded(state, false)
}

@Composable
private fun ColumnScope.showMenuItems(
    state: AppState,
    expanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // These calls resolve to the ReaderPanelCorner overloads of themeLabel, selectTheme and
    // themeCheckIcon, not to the theme ones.
    ReaderPanelCorner.entries.forEach { option ->
        DropdownMenuItem(
            text = { themeLabel(option) },
            onClick = { selectTheme(state, option, expanded) },
            trailingIcon = { themeCheckIcon(option, state) },
        )
    }
}

@Composable
internal fun themeLabel(corner: ReaderPanelCorner) {
    Text(Localizer.localize(corner.label))
}

/**
 * Closes the menu before storing the corner.
 */
internal fun selectTheme(appState: AppState, corner: ReaderPanelCorner, state: MutableState<Boolean>) {
    setExpanded(state, false)
    BookSettingsUpdater.setProfile(appState, corner)
}

@Composable
internal fun themeCheckIcon(corner: ReaderPanelCorner, appState: AppState) {
    if (corner == BookSettingsUpdater.profileOf(appState)) {
        Icon(Icons.Outlined.Check, null)
    }
}

/**
 * applyDefaultSettings is passed as the transform, so the defaults take their looks from whatever
 * settings the book has at that moment.
 */
internal fun resetBook(appState: AppState, record: BookRecord) {
    applyReadingSettings(appState, record, ::applyDefaultSettings)
}

internal fun applyDefaultSettings(settings: ReadingSettings): ReadingSettings =
    ReadingSettings.DEFAULT.withLooksFrom(settings)

/**
 * Shares its name with BookSettingsUpdater's method but takes no transform; it calls
 * applySettingsToBook, which the Use These Settings for All Books button relies on.
 */
internal fun updateBookSettings(appState: AppState, record: BookRecord) {
    BookSettingsUpdater.applySettingsToBook(appState, record)
}

internal fun clearFontSelection(state: MutableState<ReadingTheme?>) {
    state.value = null
}

/**
 * Sets the theme and the imported font's name together, in one update.
 */
internal fun applyFontToBook(theme: ReadingTheme, appState: AppState, record: BookRecord, value: String) {
    applyReadingSettings(appState, record) { settings -> applyFontSetting(theme, value, settings) }
}

internal fun applyFontSetting(theme: ReadingTheme, value: String, settings: ReadingSettings): ReadingSettings =
    settings.withTheme(theme).copy(customFont = value)

internal fun collapseFontMenu(state: MutableState<Boolean>) {
    setEnabled(state, false)
}

/**
 * The Your Fonts dialog's only button; it just closes the dialog.
 */
@Composable
internal fun fontMenuButton(state: MutableState<Boolean>) {
    TextButton(onClick = { dismissFontMenu(state) }, content = ThemesPanelLambdas.cancelLambda)
}

internal fun dismissFontMenu(state: MutableState<Boolean>) {
    setEnabled(state, false)
}

internal fun closeOptionsMenu(state: MutableState<Boolean>) {
    setExpanded(state, false)
}

internal fun withFontFace(theme: ReadingTheme, settings: ReadingSettings): ReadingSettings =
    settings.withTheme(theme)

internal fun readFontMenuState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFontMenuState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readColorMenuState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeColorMenuState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Neither step clamps; the 12 and 36 limits hold because themeModeRow disables the buttons at
 * those sizes.
 */
internal fun decreaseFontSize(updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    updateSettings(::applyFontSizeDecrease)
}

internal fun applyFontSizeDecrease(settings: ReadingSettings): ReadingSettings =
    settings.copy(fontSize = settings.fontSize - 0.5)

internal fun increaseFontSize(updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    updateSettings(::applyFontSizeIncrease)
}

internal fun applyFontSizeIncrease(settings: ReadingSettings): ReadingSettings =
    settings.copy(fontSize = settings.fontSize + 0.5)

internal fun showFontMenu(state: MutableState<Boolean>) {
    writeFontMenuState(state, true)
}

internal fun hideFontMenu(state: MutableState<Boolean>) {
    writeFontMenuState(state, false)
}

/**
 * Lists the page-turn styles filterAvailable(false) returns; a choice closes the menu and stores
 * it as pageTurn, and current gets the check mark.
 */
@Composable
internal fun ColumnScope.renderFontMenuItems(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    current: PageTurnStyle,
) {
    for (option in PageTurnStyle.filterAvailable(false)) {
        val onClick = { selectFontFamily(updateSettings, state, option) }
        DropdownMenuItem(
            text = { fontNameText(option) },
            onClick = onClick,
            leadingIcon = { fontItemIcon(option) },
            trailingIcon = { fontSelectedCheck(option, current) },
        )
    }
}

internal fun selectFontFamily(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    style: PageTurnStyle,
) {
    writeFontMenuState(state, false)
    updateSettings { settings -> applyFontFamily(style, settings) }
}

internal fun applyFontFamily(style: PageTurnStyle, settings: ReadingSettings): ReadingSettings =
    settings.copy(pageTurn = style)

@Composable
internal fun fontNameText(style: PageTurnStyle) {
    Text(Localizer.localize(style.displayName))
}

@Composable
internal fun fontItemIcon(style: PageTurnStyle) {
    Icon(transitionIcon(style), null)
}

@Composable
internal fun fontSelectedCheck(option: PageTurnStyle, selected: PageTurnStyle) {
    if (option == selected) {
        Icon(Icons.Outlined.Check, null)
    }
}

internal fun showColorMenu(state: MutableState<Boolean>) {
    writeColorMenuState(state, true)
}

internal fun hideColorMenu(state: MutableState<Boolean>) {
    writeColorMenuState(state, false)
}

/**
 * One item per ReadingAppearance, the stored one checked; a choice closes the menu first, then
 * stores the appearance.
 */
@Composable
internal fun ColumnScope.renderColorMenuItems(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    settings: ReadingSettings,
) {
    for (appearance in ReadingAppearance.entries) {
        val onClick = { selectColorMode(updateSettings, state, appearance) }
        DropdownMenuItem(
            text = { colorNameText(appearance) },
            onClick = onClick,
            trailingIcon = { colorSelectedCheck(appearance, settings) },
        )
    }
}

internal fun selectColorMode(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    appearance: ReadingAppearance,
) {
    writeColorMenuState(state, false)
    updateSettings { settings -> applyColorMode(appearance, settings) }
}

internal fun applyColorMode(appearance: ReadingAppearance, settings: ReadingSettings): ReadingSettings =
    settings.copy(appearance = appearance)

@Composable
internal fun colorNameText(appearance: ReadingAppearance) {
    Text(Localizer.localize(appearance.label))
}

@Composable
internal fun colorSelectedCheck(appearance: ReadingAppearance, settings: ReadingSettings) {
    if (appearance == settings.appearance) {
        Icon(Icons.Outlined.Check, null)
    }
}

// Dropdown for choosing the page-turn style; the current one is marked with a check.
@Composable
private fun pageTurnStyleMenu(
    state: AppState,
    book: BookRecord,
    settings: ReadingSettings,
) {
    // The same items as the quick menu, but each choice here goes through updateSettings with this
    // state and book.
    var expanded by remember { mutableStateOf(false) }
    // The check marks the style resolveSideways(false) gives, not necessarily the stored one.
    val pageTurn = settings.pageTurn.resolveSideways(false)

    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }) {
            Text(pageTurn.displayName.localized())
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (style in PageTurnStyle.filterAvailable(false)) {
                DropdownMenuItem(
                    text = { Text(style.displayName.localized()) },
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
    actions: List<CustomAccessibilityAction>,
) {
    // The pointer handler is keyed on tapEnabled, spreadsAtSpine and the remembered
    // DoubleTapSpreadHandler, so it restarts when any of them changes.
    Column(
        modifier = Modifier
            .pointerInput(
                tapEnabled,
                settings.spreadsAtSpine,
                remember(gate, tapEnabled, settings, onTap, onUpdate) {
                    DoubleTapSpreadHandler(gate, tapEnabled, settings, onTap, onUpdate)
                },
            )
            .semantics { applyCustomActions(singlePages, actions) },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // While singlePages holds, the row is dimmed to 45% and the switch is disabled with no
        // change handler.
        Row(Modifier.alpha(if (singlePages) 0.45f else 1f), verticalAlignment = Alignment.CenterVertically) {
            Text(Localizer.localize("Turn Two-Page Scans at the Spine"), Modifier.weight(1f))
            // Read-only while the book has single pages.
            Box(
                Modifier
                    .minimumInteractiveComponentSize()
                    .semantics { applySwitchRole(singlePages) },
                contentAlignment = Alignment.TopStart,
            ) {
                // When enabled, a change writes only spreadsAtSpine through applyBooleanUpdate.
                Switch(
                    settings.spreadsAtSpine,
                    onCheckedChange = if (singlePages) null else {
                        { checked -> onUpdate.applyBooleanUpdate(checked) }
                    },
                    enabled = !singlePages,
                    modifier = Modifier.scale(0.8f),
                )
            }
        }
        Text(
            Localizer.localize(
                    "For scans of a book laid open, two pages to each page of the file (PDF, DjVu, comics), with the Curl turn: the spine is found in the middle of each scan, and each page turns over on its own with the next page on its back, as in a book. With Reverse Page Turning, the left page turns over to the right. For this book alone.",
                ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
        )
        // The extra note appears together with the dimmed state.
        if (singlePages) {
            Text(
                Localizer.localize(
                        "This book's pages are single pages, not scans of a book laid open. Double-tap the switch twice to turn it on anyway.",
                    ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
            )
        }
    }
}

/**
 * When enabled is false, the node gets no custom actions at all.
 */
private fun SemanticsPropertyReceiver.applyCustomActions(
    enabled: Boolean,
    actions: List<CustomAccessibilityAction>,
) {
    if (enabled) {
        customActions = actions
    }
}

/**
 * Gives the disabled switch the Switch role and a spoken state, leaving its description unset.
 */
private fun SemanticsPropertyReceiver.applySwitchRole(singlePages: Boolean) {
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
 * Always writes the value into spreadsAtSpine. Every other field keeps its value through the copy.
 */
private fun (((ReadingSettings) -> ReadingSettings) -> Unit).applyBooleanUpdate(value: Boolean) {
    this { it.copy(spreadsAtSpine = value) }
}

/**
 * The curl speed counterpart of applyBooleanUpdate: only curlSpeed changes.
 */
private fun (((ReadingSettings) -> ReadingSettings) -> Unit).applyDoubleUpdate(value: Double) {
    this { it.copy(curlSpeed = value) }
}

/** Draws the two halves of a look preview side by side. */
private fun DrawScope.drawPagePreviews(
    leftColor: Color, leftBitmap: ImageBitmap?, leftAlpha: Double,
    rightColor: Color, rightBitmap: ImageBitmap?, rightAlpha: Double,
) {
    // Each half is half the width and the second starts at that offset, so a 200 px wide area
    // gives two 100 px pages at 0 and 100.
    val half = size.width / 2f
    fun DrawScope.drawPage(width: Float, offsetX: Float, color: Color, bitmap: ImageBitmap?, alpha: Double) {
        drawRect(color, Offset(offsetX, 0f), Size(width, size.height))
        // Without a bitmap the half stays a plain rectangle in the look's colour.
        if (bitmap == null) return
        // computeCropBounds gives left, top, right and bottom within the bitmap, and the source
        // size is right minus left by bottom minus top. A null result leaves the half as plain
        // colour.
        val crop = PictureUtils.computeCropBounds(
            bitmap.width, bitmap.height,
            width.toDouble(), size.height.toDouble(),
        ) ?: return
        // Opacity is clamped to 0..1, so 1.4 draws fully opaque and -0.2 draws nothing.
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

/**
 * Light always passes through to onToggle; Dark passes only for a supporter, otherwise onLocked
 * runs and nothing changes.
 */
private fun toggleDarkLook(
    supporter: Boolean,
    darkLookOn: Boolean,
    onLocked: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    when {
        darkLookOn && !supporter -> onLocked()
        else -> onToggle(darkLookOn)
    }
}

/**
 * Without support, either direction only calls onLocked. With it, ensureDarkLook or removeDarkLook
 * is applied to the theme held in the settings being updated.
 */
private fun handleDarkLook(
    supporter: Boolean,
    onLocked: () -> Unit,
    controller: LibraryController,
    record: BookRecord,
    enabled: Boolean,
) {
    if (!supporter) onLocked()
    else BookSettingsUpdater.updateBookSettings(controller, record) { if (enabled) it.ensureDarkLook(it.theme) else it.removeDarkLook(it.theme) }
}

/** One filter chip per read-aloud choice of [look]. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun WordsReadAloud(look: SpokenLook, controller: LibraryController, record: BookRecord) {
    FlowRow {
        for (mark in SpokenLook.Mark.entries) {
            // Exactly one chip is selected, the one equal to look.mark. A click copies the look
            // with the new mark.
            val selected = look.mark == mark
            FilterChip(
                selected = selected,
                onClick = { controller.setSpokenLook(look.copy(mark = mark), record) },
                label = { Text(Localizer.localize(mark.displayKey)) },
            )
        }
    }
}

/** One filter chip per entry; the chip of the current choice is shown selected. */
@Composable
private fun themeFilterChips(
  look: SpokenLook,
  controller: LibraryController,
  record: BookRecord,
  scope: FlowRowScope
) {
  // One chip per NoteColor, selected when it equals look.color; a click stores a copy of look with
  // that colour for this record.
  NoteColor.entries.forEach { color ->
    val selected = look.color
    // The remember keys include the colour's ordinal, so each chip keeps its own click lambda
    // until look, controller or record changes.
    val toggle =
      remember(controller, look, color.ordinal, record) {
        { selectTheme(controller, look, color, record) }
      }
    FilterChip(
      selected = selected == color,
      onClick = toggle,
      label = { themeChipLabel(color) }
    )
  }
}

private fun selectTheme(
  controller: LibraryController,
  look: SpokenLook,
  color: NoteColor,
  record: BookRecord
) {
  controller.setSpokenLook(look.copy(color = color), record)
}

@Composable
private fun themeChipLabel(color: NoteColor) {
  Text(Localizer.localize(color.displayName))
}

private inline fun readText(state: MutableState<String>): String = state.value

private inline fun writeText(
  state: MutableState<String>,
  next: String
) {
  state.value = next
}

/**
 * The click submits the draft; the lambda is rebuilt when onRename or close changes, and draft is
 * read at click time.
 */
@Composable
private fun confirmRenameButton(
  onRename: (String?) -> Unit,
  close: () -> Unit,
  draft: MutableState<String>
) {
  val confirm = remember(onRename, close) { { submitRename(onRename, close, draft) } }
  TextButton(
    onClick = confirm,
    content = {
      Text(Localizer.localize("Rename"))
    }
  )
}

/** Hands up the trimmed name, or null where it is blank, then closes the dialog. */
private fun submitRename(
  onRename: (String?) -> Unit,
  close: () -> Unit,
  draft: MutableState<String>
) {
  // A draft with spaces around a word hands up the word alone; a draft of spaces only hands up
  // null.
  val name = readText(draft).trim().ifEmpty { null }
  onRename(name)
  close()
}

@Composable
private fun cancelRenameButton(close: () -> Unit) {
  TextButton(onClick = close, content = { Text(Localizer.localize("Cancel")) })
}

@Composable
private fun renameDialogContent(
  theme: ReadingTheme,
  draft: MutableState<String>
) {
  // The help text names the theme's own label, the name a blank entry returns to; built-in themes
  // also mention Restore.
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    val text =
      if (theme.isCustom) {
        Localizer.localize("A name for this theme of your own. Left blank, it is %1\$@ again.", themeLabel(theme))
      } else {
        Localizer.localize(
          "A name for this theme. Left blank, it is %1\$@ again; Restore gives back its own colours too.",
          themeLabel(theme)
        )
      }
    Text(text)
    // Every keystroke goes straight into draft, so confirmRenameButton sees the current text.
    val onValueChange = remember { { next: String -> writeText(draft, next) } }
    OutlinedTextField(
      value = readText(draft),
      onValueChange = onValueChange,
      modifier = Modifier.fillMaxWidth(),
      singleLine = true
    )
  }
}

/** Passes the chosen option to its callback. */
private fun <T> selectOption(
  onSelect: (T) -> Unit,
  option: T
) {
  onSelect(option)
}

/** Names the control a screen reader sees, where the option has a description. */
private fun <T> SemanticsPropertyReceiver.setContentDescriptionFrom(
  description: (T) -> String?,
  value: T
) {
  description(value)?.let { contentDescription = it }
}

private inline fun SemanticsPropertyReceiver.setDescription(value: String) {
  contentDescription = value
}

/** Reports an adjustment only where it moves the value, at a whole step at the finest. */
private fun snapSliderValue(
  range: ClosedFloatingPointRange<Double>,
  step: Double,
  current: Double,
  onChange: (Double) -> Unit,
  value: Float
) {
  // With step 0.1 and current 0.5, a drag to 0.52 snaps to 0.5 and is dropped, while 0.56 snaps to
  // 0.6, more than a quarter step away, and is reported. The range clamp comes after the
  // comparison.
  val snapped = (range.start + Math.round((value - range.start) / step) * step)
  if (abs(snapped - current) > step / 4) {
    onChange(snapped.coerceIn(range.start, range.endInclusive))
  }
}

// Dialog that renames a theme.
@Composable
private fun renameThemeDialog(
    settings: ReadingSettings,
    theme: ReadingTheme,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // name starts from settingLabel, so a renamed theme opens with its current name, remembered
    // once per dialog.
    var name by remember { mutableStateOf(settingLabel(settings, theme)) }
    // The confirm button passes the field's text as it is, untrimmed, to onRename.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onRename(name) }) { Text(Localizer["Rename"]) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localizer["Cancel"]) } },
        title = { Text(Localizer["Rename Theme"]) },
        text = {
            Column {
                // The header uses the theme's own name, while the field starts from
                // themeName(settings, theme).
                Text("\"${themeLabel(theme)}\"", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(Localizer["Name"]) },
                )
            }
        },
    )
}

// Segmented control: a row of clickable labelled options, one of which is selected.
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    spoken: (T) -> String? = { null },
    onSelect: (T) -> Unit,
) {
    // Each option gets an equal share of the row by weight, and an option is raised when it equals
    // selected.
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(cs.onSurface.copy(alpha = 0.08f))
            .padding(2.dp),
    ) {
        for ((value, label) in options) {
            val isSel = value == selected
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(7.dp))
                    // The raised pill marks the current choice.
                    .background(if (isSel) cs.surface else Color.Transparent)
                    .clickable { onSelect(value) }
                    // Announce the option's spoken description, if it has one.
                    .semantics { spoken(value)?.let { contentDescription = it } }
                    .padding(vertical = 5.dp),
            ) {
                Text(
                    text = label,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

// Parts of the panel that its other pieces call.

/** How big the themes panel may be in the window, in dp. */
internal object ThemesPanelMetrics {
    /** The panel is 380 wide, or narrower in a narrow window, leaving room for its margins. */
    fun width(available: Dp): Double = (available.value - 32.0).coerceIn(240.0, 380.0)

    /**
     * The tallest the panel may be: the window less the margins above and below it. In a window
     * that is not landscape the panel keeps to three quarters of the height, so the page shows.
     */
    fun maxHeight(available: Dp, landscape: Boolean): Double {
        // An 800 dp window not in landscape gives room 676, capped at 600; in landscape it keeps
        // 676. A 250 dp window gets room 200 from the floor, then 187.5 when not in landscape, so
        // the three-quarter cap can go under that floor.
        val room = (available.value - 124.0).coerceAtLeast(200.0)
        return if (landscape) room else minOf(room, available.value * 0.75)
    }
}

private fun setOverlaySize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun getOverlaySize(state: MutableState<IntSize>): IntSize = state.value

private fun getWindowSize(state: MutableState<IntSize>): IntSize = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNullableFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

/** The panel's corner is at the top for the two top corners, at the start for the two left ones. */
private val ReaderPanelCorner.isTop: Boolean
    get() = this == ReaderPanelCorner.topLeft || this == ReaderPanelCorner.topRight

/**
 * Only the two left corners count as start; the right corners align to End.
 */
private val ReaderPanelCorner.isStart: Boolean
    get() = this == ReaderPanelCorner.topLeft || this == ReaderPanelCorner.bottomLeft

private fun toComposeColor(color: RGBColor): Color = color.toComposeColor()

/** "Turn On Anyway": the spreads are forced for this book, and the switch turns on. */
internal fun invokeAndUpdateTrue(forceSpreads: () -> Unit, change: ((ReadingSettings) -> ReadingSettings) -> Unit): Boolean {
    // The spreads are forced first, then the switch value is stored; true tells accessibility
    // services the action was handled.
    forceSpreads()
    change { it.copy(spreadsAtSpine = true) }
    return true
}

/** Gives back the theme's own colours, picture and name in this book. */
private fun applyBookTheme(state: AppState, record: BookRecord, theme: ReadingTheme) {
    BookSettingsUpdater.updateBookSettings(state, record) { it.resetTheme(theme) }
}

/** Gives every theme back its own colours, pictures and names in this book. */
private fun resetThemes(state: AppState, book: BookRecord) {
    // fold threads the settings through every ReadingTheme entry, so all themes are reset in a
    // single write.
    BookSettingsUpdater.updateBookSettings(state, book) { settings ->
        ReadingTheme.entries.fold(settings) { reset, theme -> reset.resetTheme(theme).removeDarkLook(theme) }
    }
}

/** Names [theme] in this book; a blank name gives it back its own. */
private fun renameTheme(state: AppState, book: BookRecord, theme: ReadingTheme, name: String) {
    BookSettingsUpdater.updateBookSettings(state, book) { it.renamed(theme, name) }
}

/**
 * Whole sizes show without decimals, so 14.0 reads 14 and 14.5 reads 14.5.
 */
@Composable
private fun fontSizeRow(settings: ReadingSettings, change: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    // The same steps and limits as the smaller and larger text buttons.
    sliderLine(
        Strings.localize("Font Size"),
        settings.fontSize,
        12.0..36.0, step = 0.5,
        if (settings.fontSize % 1.0 == 0.0) settings.fontSize.toInt().toString() else String.format(Locale.US, "%.1f", settings.fontSize),
    ) { value -> change { it.copy(fontSize = value) } }
}

/** The reading fonts for the scripts the book is written in, the book's own first. */
@Composable
private fun fontPicker(book: BookRecord, bookLanguages: List<String>, previewText: String?) {
    val state = LocalAppState.current
    val settings = BookSettingsUpdater.settingsFor(state, book)
    // Script detection reruns only when the languages or the preview text change.
    val scripts = remember(bookLanguages, previewText) { detectScripts(bookLanguages, previewText) }
    // The original families always stay, plus families whose script was detected; they are passed
    // on as names.
    val fonts = ReaderFontFamily.entries.filter { it.isOriginal || it.script in scripts }.map { it.name }
    readerFontMenu(book, fonts, settings.fontFamily.name)
}

@Composable
private fun readerFontMenu(record: BookRecord, fonts: List<String>, selectedFont: String?) {
    val state = LocalAppState.current
    var expanded by remember { mutableStateOf(false) }
    // A font the reader imported (Settings › Fonts) wins over the family while it is there.
    val settings = BookSettingsUpdater.settingsFor(state, record)
    // own is set only while the font store still has that family; if the family is gone, the
    // button falls back to the family choice.
    val own = settings.customFont?.takeIf { state.bookmarkStore.hasFamily(it) }
    val ownFontsOpen = remember { mutableStateOf(false) }
    // No family is checked while an imported font is in use.
    val selected = ReaderFontFamily.entries.firstOrNull { it.name == selectedFont }.takeIf { own == null }
    Box {
        TextButton(onClick = { expanded = true }) {
            Text(own ?: Strings.localize(selected?.displayName ?: ReaderFontFamily.original.displayName), maxLines = 1)
            Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (family in ReaderFontFamily.entries.filter { it.name in fonts }) {
                // Choosing a family clears customFont, so an imported font stops taking
                // precedence, and then asks the downloader for the family.
                DropdownMenuItem(
                    text = { Text(Strings.localize(family.displayName)) },
                    onClick = {
                        expanded = false
                        BookSettingsUpdater.updateBookSettings(state, record) { it.copy(fontFamily = family, customFont = null) }
                        // A web font is fetched once; the pages take it when it is on disk.
                        state.readerFonts.download(family) { done ->
                            val failed = state.readerFonts.states[family] as? FontDownloader.FontDownloadState.Failed
                            // A message is shown only when the download did not finish and the
                            // downloader's state for the family is Failed.
                            if (!done && failed != null) state.showMessage(failed.reason)
                        }
                    },
                    trailingIcon = { if (family == selected) Icon(Icons.Outlined.Check, null) },
                )
            }
            // Your Fonts appears only when some fonts have been imported.
            if (state.bookmarkStore.getFamilies().isNotEmpty()) {
                DropdownMenuItem(text = { Text(Strings.localize("Your Fonts…")) }, onClick = { expanded = false; ownFontsOpen.value = true })
            }
        }
    }
    // The dialog lists the imported fonts, each in its own face; a pick closes it and stores the
    // current theme with that font.
    if (readFontMenuState(ownFontsOpen)) {
        AlertDialog(
            onDismissRequest = { dismissFontMenu(ownFontsOpen) },
            confirmButton = { fontMenuButton(ownFontsOpen) },
            title = { Text(Strings.localize("Your Fonts")) },
            text = {
                Column {
                    for (family in state.bookmarkStore.getFamilies()) {
                        DropdownMenuItem(
                            text = { Text(family.name, fontFamily = state.bookmarkStore.getFontFamily(family.name)) },
                            onClick = {
                                collapseFontMenu(ownFontsOpen)
                                applyFontToBook(settings.theme, state, record, family.name)
                            },
                            trailingIcon = { if (family.name == own) Icon(Icons.Outlined.Check, null) },
                        )
                    }
                }
            },
        )
    }
}

/** The keys set to turn pages, or "None". */
private fun pageTurnerLabel(keys: PageTurnerKeys): String =
    listOfNotNull(keys.forward?.name, keys.back?.name).joinToString(" / ").ifEmpty { Strings.localize("None") }

/** Sets the keys of a page turner (a pedal, a remote): press Set…, then the key. */
@Composable
private fun pageTurnerDialog(onDismiss: () -> Unit) {
    val state = LocalAppState.current
    // keys is read on each composition, so a key stored by the handler shows in the rows after the
    // next recomposition.
    val keys = state.preferences.pageTurnerKeys
    // The way whose key is awaited, or null.
    var waiting by remember { mutableStateOf<PageTurnerWay?>(null) }
    val focus = remember { FocusRequester() }
    // Each time a Set button starts waiting, focus moves to the column, so its key handler
    // receives the next press.
    LaunchedEffect(waiting) { if (waiting != null) focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = PageTurnerLambdas.doneButton) },
        title = PageTurnerLambdas.pageTurnerLabel,
        text = {
            Column(
                Modifier.focusRequester(focus).focusable().onPreviewKeyEvent { event ->
                    val way = waiting
                    // Nothing is taken while no way is awaited, and key-up events pass on, so one
                    // press records one key.
                    if (way == null || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // The Compose key code is stored together with the AWT key text for its native
                    // code.
                    val input = PageTurnerInput(event.key.keyCode, java.awt.event.KeyEvent.getKeyText(event.key.nativeKeyCode))
                    state.updatePreferences { it.copy(pageTurnerKeys = it.pageTurnerKeys.withInput(input, way)) }
                    // Clearing waiting ends the capture, and returning true consumes the event.
                    waiting = null
                    true
                },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (way in PageTurnerWay.entries) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (way == PageTurnerWay.forward) Strings.localize("Next Page") else Strings.localize("Previous Page"),
                            Modifier.weight(1f),
                        )
                        Text(
                            if (waiting == way) Strings.localize("Press a key…") else keys.getInput(way)?.name ?: Strings.localize("None"),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                        TextButton(onClick = { waiting = way }, content = PageTurnerLambdas.setButton)
                        // Clear appears only for a way that has a key, and it stores null for that
                        // way.
                        if (keys.getInput(way) != null) {
                            TextButton(
                                onClick = { state.updatePreferences { it.copy(pageTurnerKeys = it.pageTurnerKeys.withInput(null, way)) } },
                                content = PageTurnerLambdas.clearButton,
                            )
                        }
                    }
                }
            }
        },
    )
}

/** "Use These Settings for All Books": new books open with them, and every book takes them. */
@Composable
private fun bookStyleOverrides(book: BookRecord) {
    val state = LocalAppState.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The button only calls updateBookSettings with the book; what reaches other books is
        // decided by BookSettingsUpdater.applySettingsToBook.
        TextButton(onClick = { updateBookSettings(state, book) }, content = ThemesPanelLambdas.useForAllLambda)
    }
}

/**
 * Saved settings and themes files: save the book's settings under a name, read with saved
 * settings, share the current theme as a file, and open a themes file.
 */
@Composable
private fun bookActions(state: AppState, book: BookRecord) {
    // naming holds the proposed preset name while its dialog is open, loading opens the presets
    // menu, and shareError holds a failure text to show.
    var naming by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var shareError by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        sectionTitle(Strings.localize("Saved Settings"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The preset name is prefilled from bookThemeName for this book.
            TextButton(onClick = { naming = state.bookThemeName(book) }, content = ThemeLookControlsComposables.saveCurrentText)
            // A cancelled save returns null and shows nothing.
            TextButton(onClick = { shareTheme(state, book)?.let { shareError = it } }, content = ThemeLookControlsComposables.shareText)
        }
        Box {
            TextButton(onClick = { loading = true }) {
                ThemeLookControlsComposables.loadSettingsText()
                ThemeLookControlsComposables.arrowIcon2()
            }
            DropdownMenu(expanded = loading, onDismissRequest = { loading = false }) {
                // The presets are listed afresh each time the menu composes.
                val presets = state.listPresets()
                // An empty list shows one disabled None item.
                if (presets.isEmpty()) {
                    DropdownMenuItem(text = { Text(Strings.localize("None")) }, onClick = { loading = false }, enabled = false)
                }
                for (preset in presets) {
                    // A preset is applied with the book's current theme and false as the last
                    // argument.
                    DropdownMenuItem(
                        text = { Text(presetLabel(preset)) },
                        onClick = {
                            loading = false
                            state.applyPreset(book, BookSettingsUpdater.settingsFor(state, book).theme, preset, false)
                        },
                    )
                }
            }
        }
        // A cancelled open passes nothing on to importTheme.
        TextButton(onClick = { pickThemesFile()?.let { importTheme(state, it) } }) {
            ThemeLookControlsComposables.openThemesText()
        }
    }
    // The draft is remembered inside the dialog's composition; a blank draft closes the dialog
    // without saving.
    naming?.let { name ->
        var draft by remember { mutableStateOf(name) }
        AlertDialog(
            onDismissRequest = { naming = null },
            confirmButton = {
                TextButton(onClick = {
                    if (draft.isNotBlank()) state.createPreset(book, draft)
                    naming = null
                }, content = ThemesPanelLambdas.okLambda)
            },
            dismissButton = { TextButton(onClick = { naming = null }, content = ThemesPanelLambdas.cancelLambda) },
            title = { Text(Strings.localize("Save Current Settings")) },
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true) },
        )
    }
    shareError?.let { message ->
        AlertDialog(
            onDismissRequest = { shareError = null },
            confirmButton = { TextButton(onClick = { shareError = null }, content = ThemesPanelLambdas.okLambda) },
            title = ThemeLookControlsComposables.couldNotShareText,
            text = { Text(message) },
        )
    }
    // A themes file that was opened is shown for the reader to save or to use for the next book.
    state.themeArrival?.let { ThemeArrivalDialog(it) }
}

/** Writes the book's current theme to a themes file the reader picks; the failure's text, or null. */
private fun shareTheme(state: AppState, book: BookRecord): String? {
    // The suggested file name comes from ThemeArchive.fileNameFor with the theme's shown name.
    val settings = BookSettingsUpdater.settingsFor(state, book)
    val name = settingLabel(settings, settings.theme)
    val chooser = JFileChooser().apply {
        dialogTitle = Strings.localize("Share…")
        selectedFile = java.io.File(ThemeArchive.fileNameFor(name))
    }
    // Cancel returns null, the same as a successful export, so the caller shows no error.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    // Any exception from exportTheme becomes its message, or its toString when it has no message.
    return runCatching { state.exportTheme(book, name, true, chooser.selectedFile, null) }
        .exceptionOrNull()?.let { it.message ?: it.toString() }
}

private fun pickThemesFile(): java.io.File? {
    val chooser = JFileChooser().apply {
        dialogTitle = Strings.localize("Open a Themes File…")
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** The keyboard's menu key, or Shift-F10, opens a context menu. */
internal object ContextMenuShortcut {
    /**
     * Key-up events never match; the menu key alone, or F10 with Shift held, does.
     */
    fun matches(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown &&
            (event.key == Key.Menu || (event.key == Key.F10 && event.isShiftPressed))
}

/** Spoken descriptions of a control: what it is, and the state it is in. */
internal object AccessibilitySemantics {
    /**
     * A null argument leaves that property unset rather than clearing it.
     */
    fun setDescriptions(receiver: SemanticsPropertyReceiver, description: String?, state: String?) {
        description?.let { receiver.contentDescription = it }
        state?.let { receiver.stateDescription = it }
    }
}
