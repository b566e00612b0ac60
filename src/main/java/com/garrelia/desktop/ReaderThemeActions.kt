/*
 * Reading-theme actions on AppState: saving a book's settings as a preset, applying a preset or a
 * parsed theme archive to a book, and exporting the settings with pictures and optional font files
 * as a theme archive. Both apply paths gather two optional background images as bytes and pass
 * them with the settings to applySettings. That helper merges the settings into the book first,
 * then for each image the merged settings use, it either writes the bytes or edits the settings so
 * the image is no longer required. A true mode flag sends a null label to the merge.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.CustomReadingTheme
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.PresetTitles
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ThemeArrival
import com.garrelia.core.reader.ReadingPreset
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.ThemeArchive
import java.io.File

internal fun AppState.listPresets(): List<ReadingPreset> = readingStore.presets

internal fun AppState.createPreset(record: BookRecord, title: String): ReadingPreset? {
    // Clamped settings are what the preset stores, and their theme key picks which cached
    // background files are copied with it.
    val settings = record.settingsFor().clamped()
    val key = settings.theme
    // A background file is passed only when the settings use it and it exists on disk; otherwise
    // the store gets null.
    val colourCache = backgroundFile(key).takeIf { settings.isTextured(key) && it.exists() }
    val pictureCache = backgroundFile(key, true)
        .takeIf { settings.darkLook(key)?.hasPicture == true && it.exists() }
    return readingStore.create(title, settings, colourCache, pictureCache)
}

internal fun presetLabel(preset: ReadingPreset): String = PresetTitles.presetTitle(preset)

/**
 * The two function references supply display names, one for the theme and one for a font family,
 * when the title is built.
 */
internal fun AppState.bookThemeName(record: BookRecord): String = PresetTitles.uniqueTitle(
    record.settingsFor(),
    readingStore.presets,
    ::themeDisplayName,
    ::themeLabel,
)

internal fun themeDisplayName(settings: ReadingSettings, key: ReadingTheme): String =
    settingLabel(settings, key)

internal fun AppState.applyPreset(
    record: BookRecord,
    key: ReadingTheme,
    preset: ReadingPreset,
    mode: Boolean,
) {
    val settings = preset.settings
    val appearance = settings.theme
    // Bytes saved with the preset take priority; the app's own background file for that theme is
    // the fallback, and null results when neither exists.
    val colourCache = readingStore.presetFile(preset, appearance, false)
        ?: backgroundFile(appearance).takeIf { it.exists() }
    val cachedColour = colourCache?.readBytes()
    val pictureCache = readingStore.presetFile(preset, appearance, true)
        ?: backgroundFile(appearance, true).takeIf { it.exists() }
    val cachedPicture = pictureCache?.readBytes()
    applySettings(
        record,
        key,
        settings,
        if (mode) null else presetLabel(preset),
        cachedColour,
        cachedPicture,
    )
}

internal fun loadThemeFile(file: File): ThemeArchive.ParsedTheme =
    ThemeArchive.importTheme(file.readBytes())

internal fun AppState.applyThemeState(
    record: BookRecord,
    key: ReadingTheme,
    session: ThemeArrival,
    mode: Boolean,
) {
    // Fonts are installed only when the theme file carries them and it does not use its own font.
    // Failures are swallowed so the theme is still applied.
    if (session.hasFonts && !usesOwnFont(this, session)) runCatching { installThemeFonts(this, session) }
    // Pictures below are looked up by the clamped settings' own theme, not by key.
    val settings = session.settings.clamped()
    applySettings(
        record,
        key,
        settings,
        if (mode) null else session.displayName,
        session.archive.lightPictures[settings.theme],
        session.archive.darkPictures[settings.theme],
    )
    if (!usesOwnFont(this, session) && session.preferredFontName != null) {
        val face = standInFor(this, session)
        record.updateBookSettings { given -> withThemeName(face, given) }
    }
}

internal fun AppState.applyThemeFile(
    record: BookRecord,
    key: ReadingTheme,
    archive: ThemeArchive.ParsedTheme,
    mode: Boolean,
) {
    // An empty archive name falls back to the localized word Theme.
    val name = archive.theme.name.ifEmpty { Localizer.localize("Theme") }
    applyThemeState(record, key, ThemeArrival(name, archive), mode)
}

internal fun AppState.exportTheme(
    record: BookRecord,
    name: String,
    seals: Boolean,
    target: File,
    user: String?,
) {
    val settings = record.settingsFor().clamped()
    // The renamed settings drive all three collections below, so pictures and font files match the
    // name written to the archive.
    val epited = settings.renamed(settings.theme, name)
    val pictures = PictureUtils.collectVisiblePictures(epited, ::readThemeBytes)
    val tintedPictures = PictureUtils.collectThemedPictures(epited, ::readCustomThemeBytes)
    // Null when no custom font is set; otherwise the font id paired with its family files, or an
    // empty list when seals is false.
    val seal = epited.customFont?.let { hook ->
        hook to if (seals) bookmarkStore.getFamilyFiles(hook) else emptyList()
    }
    ThemeArchive.exportTheme(
        name,
        epited,
        target,
        pictures,
        seal,
        "Example Viewer (Windows and Linux)",
        user,
        tintedPictures,
    )
}

/**
 * Returns the custom font id, its family files and their total length in bytes, or null when there
 * is no custom font or it has no files.
 */
internal fun AppState.bookFilesInfo(record: BookRecord): Triple<String, List<File>, Long>? {
    val hook = record.settingsFor().customFont ?: return null
    val files = bookmarkStore.getFamilyFiles(hook)
    if (files.isEmpty()) return null
    return Triple(hook, files, files.sumOf { it.length() })
}

/**
 * Decimal units: 1_500_000 gives 1.5 MB, 1_999 gives 1 KB because integer division truncates, and
 * 999 gives 999 B.
 */
internal fun formatSize(bytes: Long): String =
    when {
        bytes >= 1_000_000L -> "%.1f MB".format(bytes / 1_000_000.0)
        bytes >= 1000L -> "${bytes / 1000} KB"
        else -> "$bytes B"
    }

private fun themeLabel(family: ReaderFontFamily): String = Localizer.localize(family.displayName)

private fun withThemeName(
    face: ReaderFontFamily,
    settings: ReadingSettings,
): ReadingSettings = settings.copy(fontFamily = face)

private fun resolveSettings(key: ReadingTheme, settings: ReadingSettings): ReadingSettings =
    PictureUtils.withAdjustedTheme(settings, key)

private fun mergeSettings(
    key: ReadingTheme,
    current: ReadingSettings,
    label: String?,
    settings: ReadingSettings,
): ReadingSettings = settings.adoptTheme(key, current, label)

/**
 * The look is copied with hasPicture cleared, so a look whose picture could not be supplied stops
 * asking for one.
 */
private fun withCustomTheme(
    custom: CustomReadingTheme,
    key: ReadingTheme,
    settings: ReadingSettings,
): ReadingSettings = settings.withLook(custom.copy(hasPicture = false), key, true)

private fun readThemeBytes(key: ReadingTheme): ByteArray? =
    backgroundFile(key).takeIf { it.exists() }?.readBytes()

private fun readCustomThemeBytes(key: ReadingTheme): ByteArray? =
    backgroundFile(key, true).takeIf { it.exists() }?.readBytes()

/** Applies [current] to the book, then stores the given background images or drops the missing ones. */
private fun AppState.applySettings(
    record: BookRecord,
    key: ReadingTheme,
    current: ReadingSettings,
    label: String?,
    colourCache: ByteArray?,
    pictureCache: ByteArray?,
) {
    // Merge first, then re-read: the texture and picture checks below must see the merged
    // settings, not the incoming ones.
    record.updateBookSettings { given -> mergeSettings(key, current, label, given) }
    val settings = record.settingsFor()
    if (settings.isTextured(key)) {
        val cached = colourCache
        // Without bytes, the settings are adjusted through withAdjustedTheme instead of pointing
        // at an image that was never written.
        if (cached != null) writePicture(this, cached, key)
        else record.updateBookSettings { given -> resolveSettings(key, given) }
    }
    val custom = settings.darkLook(key)
    // The picture step repeats the texture pattern for the custom look, writing to the second
    // background file when bytes are given.
    if (custom?.hasPicture == true) {
        val cached = pictureCache
        if (cached != null) writePicture(this, cached, key, true)
        else record.updateBookSettings { given -> withCustomTheme(custom, key, given) }
    }
}
