/*
 * Takes a theme file into the reader and lets the user keep it, either as a saved preset or as a
 * pending preset for the next book opened. importTheme reads the archive into a ThemeArrival held
 * in the controller's reader state, and ThemeArrivalDialog shows it. The dialog's Save and For the
 * Next Book buttons go through choose and finish, which may first ask whether to add the file's
 * fonts. They then call saveArrival or keepArrivalForNextBook, and both clear the reader state
 * when they succeed. Later, applyPendingPreset gives a book the pending preset through
 * applyPreset, which writes the theme's pictures before merging its settings into the book's.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.localization.Localizer.localize as localizedKey
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.reader.FontFile.FontParser
import com.garrelia.core.reader.PresetTitles as PresetMerger
import com.garrelia.desktop.loadThemeFile as readThemeArchive
import com.garrelia.desktop.BookSettingsUpdater.defaultSettings as currentReadingSettings
import com.garrelia.desktop.BookSettingsUpdater.updateBookSettings as applyToBook
import com.garrelia.desktop.BookSettingsUpdater.rememberReaderDark as isAppInDarkTheme
import com.garrelia.desktop.settingLabel as themeName
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ThemeArrival
import com.garrelia.core.reader.ReadingAppearance
import com.garrelia.core.reader.ReadingPreset
import com.garrelia.core.reader.ReadingTheme
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.io.deleteRecursively
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlin.math.abs
import org.jetbrains.skia.Image
import androidx.compose.material3.Text

/**
 * The reader state is set only when reading succeeds; any exception from readThemeArchive becomes
 * a status message naming the file, and whatever arrival was already shown is left as it was. The
 * arrival is given the file name without its extension, so "Sepia.theme" gives "Sepia".
 */
fun importTheme(controller: DesktopState, file: File) {
    runCatching { readThemeArchive(file) }
        .onSuccess { controller.setReaderState(ThemeArrival(file.nameWithoutExtension, it)) }
        .onFailure { controller.setStatusMessage(localized("“%1\$@” is not a file of Calibre Reader themes and settings, or it is damaged.", file.name)) }
}

/** True when a font family of this name is in this reader's own collection or
 *  installed on the computer. */
fun ownFontHere(controller: DesktopState, name: String): Boolean {
    // The reader's own families are checked first and compared ignoring case, so the system font
    // list is consulted only when none of them match.
    val own = controller.bookmarkStore.getFamilies().any { it.name.equals(name, ignoreCase = true) }
    if (own) return true
    return SystemFonts.familyNames.contains(name)
}

/**
 * Two tests are handed to matchesFont: ownFontHere for a named family, and readerFonts.hasFaces
 * for the reader's bundled fonts; how they are combined is up to ThemeArrival.
 */
fun usesOwnFont(controller: DesktopState, session: ThemeArrival): Boolean =
    session.matchesFont({ ownFontHere(controller, it) }) { controller.readerFonts.hasFaces(it) }

/** The bundled font shown in place of the theme's font while that one is missing. */
fun standInFor(controller: DesktopState, session: ThemeArrival): ReaderFontFamily =
    session.findMatchingFont { controller.readerFonts.hasFaces(it) } ?: ReaderFontFamily.original

/** Puts the fonts that come in the theme's file into this reader's persistent
 *  collection, unless the preferred font is already here. The files are written
 *  to a temporary folder for the import and removed afterwards. */
fun installThemeFonts(controller: DesktopState, session: ThemeArrival) {
    // Returns early when the archive carries no fonts, or when the preferred font is already
    // present, so pressing Add the Font again after the font is installed writes nothing.
    if (!session.hasFonts) return
    val preferred = session.preferredFontName
    if (preferred != null && ownFontHere(controller, preferred)) return
    // Each call makes a fresh folder with a random name under the system temporary directory, so
    // repeated or overlapping imports never share file names.
    val directory = File(System.getProperty("java.io.tmpdir"), "ThemeFonts-${UUID.randomUUID()}")
    directory.mkdirs()
    try {
        val store = controller.bookmarkStore
        // Each archive font entry is a key and its bytes; the key and "font.ttf" are passed to
        // sanitizeFileName to name the file the bytes are written to.
        val files = session.archive.fonts.map { (type, bytes) ->
            File(directory, sanitizeFileName(type, "font.ttf")).apply { writeBytes(bytes) }
        }
        // The store has to take what it needs from these files during this call, because the
        // folder is deleted as soon as it returns.
        store.importFiles(files)
    } finally {
        // Runs even if a write or the import throws; the exception still reaches the caller, where
        // the dialog's attempt shows it to the user.
        directory.deleteRecursively()
    }
}

/** The variant the theme is put in place of when none is chosen. */
fun defaultVariant(controller: DesktopState, session: ThemeArrival): ReadingTheme =
    session.pickTheme(currentReadingSettings(controller).theme, controller.featureLimits.themes)

/**
 * Fonts are installed before the record is built, so usesOwnFont and standInFor, evaluated
 * afterwards, already see them and the record treats the font as present. A null theme means the
 * default variant chosen by defaultVariant.
 */
fun saveArrival(controller: DesktopState, session: ThemeArrival, addFonts: Boolean, theme: ReadingTheme?): ReadingPreset {
    if (addFonts) installThemeFonts(controller, session)
    val record = session.buildRecord(
        theme ?: defaultVariant(controller, session),
        usesOwnFont(controller, session),
        standInFor(controller, session)
    )
    // The reader state is cleared, the same call the dialog's close makes, only after save
    // returns. If save throws, the arrival stays and the dialog remains open.
    return controller.readingStore.save(record).also {
        controller.setReaderState(null)
    }
}

/**
 * Follows the same steps as saveArrival, but hands the record to setPending instead of saving it
 * and returns nothing.
 */
fun keepArrivalForNextBook(controller: DesktopState, session: ThemeArrival, addFonts: Boolean, theme: ReadingTheme?) {
    if (addFonts) installThemeFonts(controller, session)
    val presets = controller.readingStore
    presets.setPending(
        session.buildRecord(
            theme ?: defaultVariant(controller, session),
            usesOwnFont(controller, session),
            standInFor(controller, session)
        )
    )
    // Reached only when setPending did not throw, so a failure keeps the arrival on screen.
    controller.setReaderState(null)
}

/** Reads the book with the settings kept for the next book, if there are any. */
fun applyPendingPreset(controller: DesktopState, record: BookRecord) {
    // Does nothing when no preset is pending.
    val preset = controller.readingStore.pendingPreset ?: return
    applyPreset(controller, record, preset)
    // Cleared only after applyPreset returns, so if applying throws, the preset stays pending for
    // the next book.
    controller.readingStore.clearPending(preset)
}

/**
 * Only pictures for the theme named in the preset's settings are written. The light picture is
 * written when that theme is in pictures and the dark one when it is in darkPictures, so a theme
 * listed only in pictures gets its light picture alone. When presetFile returns null, that picture
 * is skipped. Settings are merged last.
 */
fun applyPreset(controller: DesktopState, record: BookRecord, preset: ReadingPreset) {
    val theme = preset.settings.theme
    // Comparing with true makes a null picture set count the same as a set without this theme.
    if (preset.pictures?.contains(theme) == true) {
        controller.readingStore.presetFile(preset, theme, false)?.let {
            writePicture(controller, it.readBytes(), theme)
        }
    }
    if (preset.darkPictures?.contains(theme) == true) {
        controller.readingStore.presetFile(preset, theme, true)?.let {
            writePicture(controller, it.readBytes(), theme, true)
        }
    }
    // applyToBook supplies the lambda's argument, and the preset and that argument go to
    // PresetMerger.resolveSettings to give the book its new settings.
    applyToBook(controller, record) { PresetMerger.resolveSettings(preset, it) }
}

/** A file chooser restricted to font files. */
private fun pickFontFiles(): List<File>? {
    // Several files can be chosen at once, and the filter offers only the extensions FontParser
    // reports as supported.
    val chooser = JFileChooser().apply {
        dialogTitle = localized("Add the Font from Files…")
        isMultiSelectionEnabled = true
        fileFilter = FileNameExtensionFilter(
            localized("Fonts"),
            *FontParser.supportedExtensions.toTypedArray()
        )
    }
    // Cancelling, or any result other than approval, returns null, so the caller's ?.let imports
    // nothing.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFiles.toList()
}

/** The dialog for an arrived theme: a preview, the facts about it, and the choice
 *  to save it or to read the next book with it. */
@Composable
fun ThemeArrivalDialog(arrival: ThemeArrival) {
    val controller = LocalAppState.current
    // Read here so that the dialog recomposes when fonts are added or downloaded.
    val fontsVersion = controller.bookmarkStore.revision + controller.readerFonts.progress
    // All per-dialog choices are keyed on arrival.sessionId, so another arriving theme starts with
    // fresh choices.
    var prompt by remember(arrival.sessionId) { mutableStateOf<String?>(null) }
    // null means no save choice is under way; true means save and false means keep for the next
    // book. Any non-null value also shows the font question dialog below.
    var pendingSave by remember(arrival.sessionId) { mutableStateOf<Boolean?>(null) }
    // null means the user has not picked from the menu, and defaultVariant decides.
    var chosenTheme by remember(arrival.sessionId) { mutableStateOf<ReadingTheme?>(null) }
    var pickingTheme by remember(arrival.sessionId) { mutableStateOf(false) }
    // The archive's fonts are parsed once per session, not on every recomposition.
    val family = remember(arrival.sessionId) { fontFamilyOf(arrival) }
    // let ignores fontsVersion; the point is that it was read, so the value is worked out again on
    // each recomposition.
    val here = fontsVersion.let { _ -> usesOwnFont(controller, arrival) }
    // An installed family with the preferred name wins; otherwise the face parsed from the archive
    // is used, and null means neither exists.
    val face = fontsVersion.let { _ ->
        arrival.preferredFontName
            ?.takeIf { name -> ownFontHere(controller, name) }
            ?.let { name -> controller.bookmarkStore.getFontFamily(name) }
    } ?: family
    val standIn = fontsVersion.let { _ -> standInFor(controller, arrival) }
    // Clearing the reader state is what closes this dialog, from Cancel, dismissal or a successful
    // action.
    val close = { controller.setReaderState(null) }
    // The theme shown on the In Place Of button; chosenTheme itself, possibly null, is what gets
    // passed on when saving.
    val theme = chosenTheme ?: defaultVariant(controller, arrival)
    val reading = currentReadingSettings(controller)

    // Runs the action and shows its failure in the message dialog.
    fun attempt(closeAfter: Boolean = true, action: () -> Unit) {
        // Buttons that add fonts pass closeAfter = false, so the dialog stays open to show the
        // font as present. A failure without a message shows its toString instead.
        runCatching { action() }
            .onSuccess { if (closeAfter) close() }
            .onFailure { prompt = it.message ?: it.toString() }
    }

    fun finish(addFonts: Boolean) {
        // pendingSave is cleared before the action runs, so the font question closes even when the
        // action fails; the failure then appears in the prompt dialog.
        val save = pendingSave ?: return
        pendingSave = null
        attempt {
            // Passes chosenTheme rather than theme; both functions turn null into defaultVariant
            // themselves, so the result is the same.
            if (save) saveArrival(controller, arrival, addFonts, chosenTheme)
            else keepArrivalForNextBook(controller, arrival, addFonts, chosenTheme)
        }
    }

    // Asks about the fonts first only when they come in the file and are not here yet.
    fun choose(save: Boolean) {
        pendingSave = save
        // With no fonts in the file, or the font already here, the choice finishes at once without
        // adding fonts. Otherwise pendingSave stays set and the font question dialog decides.
        if (!arrival.hasFonts || here) finish(false)
    }

    // The confirm slot is empty because the Save and For the Next Book buttons sit in the body.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = close) { Text(localized("Cancel")) }
        },
        title = { Text(arrival.displayName, overflow = TextOverflow.Ellipsis, maxLines = 1) },
        text = {
            Column(
                modifier = Modifier.width(520.dp).heightIn(max = 760.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                ArrivalPreview(arrival, here, face, standIn)
                Row_(localized("Theme"), arrival.displayName)

                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(localized("In Place Of"), modifier = Modifier.weight(1f))
                    Box {
                        TextButton(onClick = { pickingTheme = true }) {
                            // The button shows the theme that will be replaced, named by themeName
                            // against the current reading settings.
                            Text(themeName(reading, theme))
                            Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                        DropdownMenu(expanded = pickingTheme, onDismissRequest = { pickingTheme = false }) {
                            // The menu lists only the themes in featureLimits; picking one sets
                            // chosenTheme and closes the menu.
                            for (choice in controller.featureLimits.themes) {
                                DropdownMenuItem(
                                    text = { Text(themeName(reading, choice)) },
                                    onClick = {
                                        chosenTheme = choice
                                        pickingTheme = false
                                    }
                                )
                            }
                        }
                    }
                }

                // The tag is named in the app's locale; under an English locale "fr" shows as
                // "French". When Locale gives an empty name, the raw tag is shown instead.
                arrival.languageCode?.let { tag ->
                    val displayName = Locale.forLanguageTag(tag).getDisplayName(AppLocale.locale())
                    Row_(localized("Language"), displayName.ifEmpty { tag })
                }
                val size = arrival.settings.fontSize
                // Whole sizes drop the decimals, so 18.0 shows as "18". Others get one decimal in
                // the app's locale, so 17.5 shows as "17.5", or "17,5" where a comma is the
                // decimal separator.
                Row_(
                    localized("Size"),
                    if (size % 1.0 == 0.0) size.toInt().toString()
                    else String.format(AppLocale.locale(), "%.1f", size)
                )
                if (arrival.hasLightAndDark) {
                    Row_(localized("Looks"), localized("Light and Dark"))
                }
                // The row appears only when the theme has at least one picture.
                if (arrival.pictureCount > 0) {
                    Row_(localized("Pictures"), arrival.pictureCount.toString())
                }
                arrival.madeWith?.let { Row_(localized("Made with"), it) }
                Footnote(localized("The theme takes the place of the one chosen, and its name; your other themes stay as they are."))
                if (arrival.isFromNewerVersion) {
                    Footnote(localized("Made by a later version of Calibre Reader: a few of its settings may not apply here."))
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                // orEmpty leaves the value blank when no font name can be resolved.
                Row_(localized("Font"), arrival.resolvedFontName.orEmpty())
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The colour and icon both follow here, so the status line and the preview
                    // agree.
                    val tint = if (here) Color(0xFF34C759) else Color(0xFFFF9500)
                    Icon(
                        if (here) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = tint
                    )
                    Text(
                        if (here) localized("On this device") else localized("Not on this device"),
                        color = tint
                    )
                }
                // Font buttons appear only when the font is missing and the theme names one. The
                // file's own fonts are offered when it carries them; otherwise the user picks font
                // files from disk.
                if (!here && arrival.preferredFontName != null) {
                    if (arrival.hasFonts) {
                        val count = arrival.fontFileCount
                        // The button label shows the total size of the font files in the archive
                        // alongside their count.
                        val fileSize = ReaderMessageFormatter().formatSize(arrival.fontBytes)
                        TextButton(onClick = { attempt(closeAfter = false) { installThemeFonts(controller, arrival) } }) {
                            Text(
                                if (count == 1) localized("Add the Font (1 file, %1\$@)", fileSize)
                                else localized("Add the Font (%1\$@ files, %2\$@)", count, fileSize)
                            )
                        }
                    } else {
                        TextButton(onClick = {
                            attempt(closeAfter = false) {
                                // A cancelled chooser returns null and nothing is imported; the
                                // dialog stays open either way.
                                pickFontFiles()?.let { controller.bookmarkStore.importFiles(it) }
                            }
                        }) {
                            Text(localized("Add the Font from Files…"))
                        }
                    }
                }
                // Three explanations: the theme names no font; the font is in the file but not
                // added; or the font has to come from the user's own files. Each names the
                // substitute font that is read meanwhile.
                if (!here) {
                    // The substitute font's display name is itself passed through localizedKey
                    // before it goes into the sentence.
                    val standInName = localizedKey(standIn.displayName)
                    Footnote(
                        when {
                            arrival.preferredFontName == null -> localized("A reading font of the app's, downloaded by the system when you first read with it. Until then, %1\$@ is shown in its place.", standInName)
                            arrival.hasFonts -> localized("The font comes in the file: add it now, or as you save. Until it is added, %1\$@, a font of the same language, is read in its place.", standInName)
                            else -> localized("The font is not in the file. Add its files from Files; until then, %1\$@, a font of the same language, is shown and read in its place.", standInName)
                        }
                    )
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                // Both buttons go through choose, which may stop at the font question before
                // anything is stored.
                TextButton(onClick = { choose(true) }) { Text(localized("Save")) }
                TextButton(onClick = { choose(false) }) { Text(localized("For the Next Book")) }
                Footnote(localized("Saved, they are under Saved Settings in Themes & Settings, to read any book with. For the next book, the next book you open is read with them, and keeps them."))
            }
        }
    )

    // Shown only while a save choice waits on the font question. Cancelling or dismissing clears
    // pendingSave and leaves the main dialog open with nothing stored.
    if (pendingSave != null) {
        AlertDialog(
            onDismissRequest = { pendingSave = null },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Both answers lead to finish, which reads pendingSave, so only a choice
                    // already made can be completed.
                    TextButton(onClick = { finish(true) }) { Text(localized("Add Font")) }
                    TextButton(onClick = { finish(false) }) { Text(localized("Don't Add")) }
                }
            },
            dismissButton = { TextButton(onClick = { pendingSave = null }) { Text(localized("Cancel")) } },
            title = { Text(localized("Add to my fonts")) },
            text = { Text(localized("“%1\$@” comes in the file and is not on this device. Add it to your fonts with them?", arrival.resolvedFontName.orEmpty())) }
        )
    }
    // Any failure caught by attempt shows here until the user presses OK or dismisses it.
    prompt?.let { message ->
        AlertDialog(
            onDismissRequest = { prompt = null },
            confirmButton = { TextButton(onClick = { prompt = null }) { Text(localized("OK")) } },
            title = { Text(localized("Couldn't Use the Theme")) },
            text = { Text(message) }
        )
    }
}

/** The sample drawn from the theme: page, text, and the face the theme names. */
@Composable
private fun ArrivalPreview(
    arrival: ThemeArrival,
    here: Boolean,
    face: FontFamily?,
    standIn: ReaderFontFamily
) {
    val controller = LocalAppState.current
    // The system's dark setting matters only for settings whose appearance follows the system.
    val systemDark = isAppInDarkTheme()
    // here and standIn let the returned settings reflect whether the theme's font is available and
    // which font replaces it.
    val reading = arrival.settingsForFont(if (face != null) "" else null, here, standIn)
    // Whether the preview page is dark comes from the theme's appearance setting, with the system
    // setting used where that appearance follows the system.
    val lookDark = reading.isDarkAppearance(systemDark)
    // Dark pictures are used only when the page looks dark and the theme's dark look has a
    // picture.
    val useDarkPictures = lookDark && reading.isTextured(reading.theme, true)
    // The appearance is fixed to light or dark from lookDark, so the page style matches the look
    // chosen above instead of resolving the system setting again.
    val style = rememberPageStyle(
        reading.copy(appearance = if (lookDark) ReadingAppearance.dark else ReadingAppearance.light),
        systemDark
    )
    // Remembered per session and per light or dark choice, so the picture is decoded again only
    // when that choice changes.
    val backdrop = remember(arrival.sessionId, useDarkPictures) {
        // null when the theme has no picture for this look. A missing map entry or undecodable
        // bytes also give null, through decodePreviewImage.
        if (!reading.isTextured(reading.theme, useDarkPictures)) null
        else decodePreviewImage(
            if (useDarkPictures) arrival.archive.darkPictures[reading.theme]
            else arrival.archive.lightPictures[reading.theme]
        )
    }
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(style.background)
            .drawBackgroundImage(backdrop, reading.effectiveLook(reading.theme, lookDark).pictureOpacity)
            .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = localized("A page of a book, in the colours and the font of this theme."),
            style = if (face != null) style.body.copy(fontFamily = face) else style.body,
            textAlign = if (style.justified) TextAlign.Justify else TextAlign.Start,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis
        )
    }
    Spacer(modifier = Modifier.size(4.dp))
}

/** A single fact about the theme, label then value. */
@Composable
private fun Row_(title: String, value: String) {
    // The label takes all remaining width through weight, and the value keeps to a single line,
    // ending in an ellipsis when too long.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Small lines of guidance in the secondary colour. */
@Composable
private fun Footnote(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/** The theme's preferred font from the fonts in its file, the face closest to
 *  regular upright, for the preview. */
private fun fontFamilyOf(session: ThemeArrival): FontFamily? {
    // Gives null when the theme names no font, carries no fonts, or none of its fonts belongs to
    // the named family.
    val wanted = session.preferredFontName ?: return null
    if (!session.hasFonts) return null
    // Fonts FontParser cannot read are dropped, and family names are compared ignoring case.
    val faces = session.archive.fonts.values.mapNotNull { data ->
        FontParser.parseFont(data)?.takeIf { it.family.equals(wanted, ignoreCase = true) }?.let { it to data }
    }
    if (faces.isEmpty()) return null
    // Score is the distance from weight 400, plus 1000 for italic. Regular 400 upright scores 0,
    // bold 700 upright scores 300 and italic 400 scores 1000, so any upright face beats an italic
    // one. On a tie, such as 300 and 500 (100 each), minBy keeps the first.
    val face = faces.minBy { (info, _) -> abs(info.weight - 400) + if (info.italic) 1_000 else 0 }
    return runCatching {
        // The identifier carries the session id, so each arrival's preview font has its own name.
        // If building the family throws, null is returned and the preview uses the page style's
        // font.
        FontFamily(Font("theme-preview-${session.sessionId}", face.second))
    }.getOrNull()
}

/**
 * A null input or bytes Skia cannot decode give null, and the preview then draws no picture.
 */
private fun decodePreviewImage(data: ByteArray?): ImageBitmap? =
    data?.let { bytes ->
        runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
