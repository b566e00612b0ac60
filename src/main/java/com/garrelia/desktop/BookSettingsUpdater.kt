/*
 * Reads and writes reading settings kept in the controller's preferences: one default set, plus a
 * map of per-book sets keyed by record.key. Every write goes through applyPreferences and then
 * increments controller.scrollOffset, and every read first reads that counter, so the counter
 * signals changes. A book without its own entry falls back to the defaults. Per-book writes also
 * reset the defaults through ReadingSettings.withDeviceDefaults.
 */
package com.garrelia.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReaderPanelCorner

/** Reading settings of each book and of new books, kept in the preferences. */
object BookSettingsUpdater {
fun settingsFor(controller: LibraryController, record: BookRecord): ReadingSettings {
    // read the change counter so callers observe preference updates
    val _tick = controller.scrollOffset
    // Uses the book's own entry if there is one, else the defaults, and clamps the result without
    // storing it back.
    return (controller.currentPreferences().bookSettings[record.key]
        ?: controller.currentPreferences().readingSettings).clamped()
}

/** Changes the settings books open with when they have none of their own. */
fun updateDefaultSettings(controller: LibraryController, transform: (ReadingSettings) -> ReadingSettings) {
    controller.applyPreferences { prefs -> prefs.copy(readingSettings = transform(prefs.readingSettings).clamped()) }
    // Incremented only after applyPreferences returns, so a reader of the counter sees the new
    // preferences.
    controller.scrollOffset += 1
}

fun defaultSettings(controller: LibraryController): ReadingSettings {
    val _tick = controller.scrollOffset
return controller.currentPreferences().readingSettings.clamped()
}

fun ensureBookSettings(controller: LibraryController, record: BookRecord) {
    // Returns early when the book already has an entry, so repeated calls never replace its own
    // settings.
    if (controller.currentPreferences().bookSettings.containsKey(record.key)) return
    controller.applyPreferences { prefs -> withDefaultSettingsFor(record, prefs) }
    controller.scrollOffset += 1
}

fun updateBookSettings(
    controller: LibraryController,
    record: BookRecord,
    transform: (ReadingSettings) -> ReadingSettings
) {
    // Starts from the book's current settings, or the defaults if it has none, so the transform
    // always gets a full set.
    val next = transform(settingsFor(controller, record)).clamped().rememberTypography()
    // Writes both the book's entry and the defaults, so a book opened later without settings
    // starts from these.
    controller.applyPreferences { prefs -> withSettingsFor(next, record, prefs) }
    controller.scrollOffset += 1
}

fun applySettingsToBook(controller: LibraryController, record: BookRecord) {
    val settings = settingsFor(controller, record)
    // Replaces the whole per-book map with one entry for this book, and no other book's entry is
    // kept.
    controller.applyPreferences { prefs -> withSettingsMap(settings, record, prefs) }
    controller.scrollOffset += 1
}


fun allSettings(controller: LibraryController): List<ReadingSettings> {
    val _tick = controller.scrollOffset
// The defaults come first, then every per-book entry in map order, and unlike settingsFor none are
// clamped here.
return listOf(controller.currentPreferences().readingSettings) + controller.currentPreferences().bookSettings.values
}

/**
 * Whether themes may have a dark look of their own: that comes with supporting the app.
 */
fun isDarkMode(controller: LibraryController): Boolean =
    controller.featureLimits.ownDarkLooks

fun effectiveSettings(controller: LibraryController, record: BookRecord): ReadingSettings =
    resolveSettings(controller, settingsFor(controller, record))

/**
 * Settings pass unchanged when own dark looks are allowed or none are set; otherwise their
 * normalized form is used.
 */
fun resolveSettings(controller: LibraryController, settings: ReadingSettings): ReadingSettings =
    if (isDarkMode(controller) || settings.darkLooks == null) settings else settings.normalized

fun darkModeOverride(controller: LibraryController): Boolean? {
    val _tick = controller.scrollOffset
return controller.currentPreferences().darkApp
}

@Composable
fun rememberReaderDark(): Boolean {
    val controller = LocalAppState.current
    // An explicit darkApp preference wins, and null means the system theme decides.
    return darkModeOverride(controller) ?: isSystemInDarkTheme()
}

fun profileOf(controller: LibraryController): ReaderPanelCorner {
    val _tick = controller.scrollOffset
return controller.currentPreferences().readerPanelCorner
}

fun setProfile(controller: LibraryController, profile: ReaderPanelCorner) {
    controller.applyPreferences { prefs -> withProfile(profile, prefs) }
    controller.scrollOffset += 1
}

private fun withDefaultSettingsFor(record: BookRecord, prefs: DesktopPreferences): DesktopPreferences =
    prefs.copy(bookSettings = prefs.bookSettings + (record.key to prefs.readingSettings.clamped()))

private fun withSettingsFor(settings: ReadingSettings, record: BookRecord, prefs: DesktopPreferences): DesktopPreferences =
    prefs.copy(
        readingSettings = ReadingSettings.withDeviceDefaults(settings),
        bookSettings = prefs.bookSettings + (record.key to settings)
    )

private fun withSettingsMap(settings: ReadingSettings, record: BookRecord, prefs: DesktopPreferences): DesktopPreferences =
    prefs.copy(
        readingSettings = ReadingSettings.withDeviceDefaults(settings),
        bookSettings = mapOf(record.key to settings)
    )

private fun withProfile(profile: ReaderPanelCorner, prefs: DesktopPreferences): DesktopPreferences =
    prefs.copy(readerPanelCorner = profile)
}
