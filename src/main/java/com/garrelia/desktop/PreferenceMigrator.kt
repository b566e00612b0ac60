package com.garrelia.desktop

import com.garrelia.core.reader.CustomReadingTheme
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.reader.ReadingAppearance
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import java.io.File

/** Migrates the desktop's legacy reading preferences into [ReadingSettings]. */
internal object PreferenceMigrator {

    /** Maps a [ReaderTheme] onto its reading theme. */
    fun toReaderTheme(theme: ReaderTheme): ReadingTheme = when (theme) {
        ReaderTheme.light -> ReadingTheme.original
        ReaderTheme.sepia -> ReadingTheme.sepia
        // Dark has no built-in reading theme, so it maps onto custom3, which migration fills with
        // defaultDarkTheme.
        ReaderTheme.dark -> ReadingTheme.custom3
    }

    /** The custom theme the dark [ReaderTheme] is carried into. */
    fun defaultDarkTheme(): CustomReadingTheme = CustomReadingTheme(
        name = "Dark",
        text = "#DADADA",
        background = "#121212",
    )

    /** Applies one look onto [settings] with the given page turn style. */
    fun applyLook(look: ReaderLook, settings: ReadingSettings, pageTurn: PageTurnStyle): ReadingSettings =
        settings.withTheme(toReaderTheme(look.theme)).copy(
            appearance = ReadingAppearance.light,
            fontFamily = if (look.serif) ReaderFontFamily.original else ReaderFontFamily.roboto,
            customFont = null,
            fontSize = look.fontSize.toDouble(),
            lineHeight = Math.round(look.lineSpacing * 100.0) / 100.0,
            pageTurn = pageTurn,
        ).clamped().rememberTypography()

    /**
     * Brings saved preferences up to settings version 1. Preferences already
     * at that version pass through untouched.
     */
    fun migratePreferences(preferences: DesktopPreferences, pictures: File): DesktopPreferences {
        // Checking the version first means the picture files are renamed at most once per
        // migration.
        if (preferences.settingsVersion >= 1) return preferences

        // Pictures are moved before the early return below, so even preferences with no reading
        // choices get their files renamed.
        replaceFile(
            File(pictures, PictureUtils.pictureFileNameFor("dark")),
            File(pictures, PictureUtils.pictureFileName(ReadingTheme.custom3)),
        )
        replaceFile(
            File(pictures, PictureUtils.pictureFileNameFor("light")),
            File(pictures, PictureUtils.pictureFileName(ReadingTheme.original)),
        )

        // Preferences holding no reading choices have nothing to carry
        // forward; only the version is recorded.
        val hasLegacyChoices = preferences.looks.isNotEmpty() ||
            preferences.look != ReaderLook() ||
            preferences.themePictures.isNotEmpty() ||
            preferences.themeSounds.isNotEmpty()
        if (!hasLegacyChoices) return preferences.copy(settingsVersion = 1)

        // The settings every look is applied over: with the Dark custom theme
        // when any choice used the dark theme, plain defaults otherwise.
        val usedDark = preferences.look.theme == ReaderTheme.dark ||
            preferences.looks.values.any { it.theme == ReaderTheme.dark } ||
            "dark" in preferences.themePictures ||
            "dark" in preferences.themeSounds

        // Each theme's picture and sound choice is carried onto the matching
        // reading theme.
        val themeBase = if (usedDark) {
            ReadingSettings(custom3 = defaultDarkTheme())
        } else {
            ReadingSettings()
        }
        var themes = themeBase
        for (theme in ReaderTheme.entries) {
            val reading = toReaderTheme(theme)
            val picture = preferences.themePictures[theme.name]
            val sound = preferences.themeSounds[theme.name]
            // A theme with neither a picture nor a sound choice keeps the base settings unchanged.
            if (picture == null && sound == null) continue
            var next = themes.effectiveLook(reading)
            // Opacity is clamped to 0..1, so a saved 1.4 becomes 1.0 and -0.2 becomes 0.0.
            if (picture != null) next = next.copy(
                hasPicture = picture.shown,
                pictureOpacity = picture.opacity.coerceIn(0.0, 1.0),
            )
            if (sound != null) next = next.copy(sound = sound)
            themes = themes.withLook(next, reading)
        }

        // The main look becomes the default settings; each per-layout look is
        // applied with scrolling page turns and added to the layout settings.
        val default = applyLook(preferences.look, themes, ReadingSettings().pageTurn)
        val looks = preferences.looks.mapValues { (_, look) ->
            applyLook(look, themes, PageTurnStyle.scroll)
        }
        // Map plus keeps the right-hand value, so migrated looks replace same-named entries
        // already in bookSettings.
        return preferences.copy(
            readingSettings = default,
            bookSettings = preferences.bookSettings + looks,
            settingsVersion = 1,
        )
    }

    /** Moves [source] to [target], replacing it; falls back to copying and deleting when renaming fails. */
    private fun replaceFile(source: File, target: File) {
        if (!source.exists()) return
        // The target is removed first because File.renameTo may fail on some platforms when the
        // target exists.
        target.delete()
        if (!source.renameTo(target)) {
            // Copy or delete failures are swallowed: the source may then stay in place, and
            // migration still finishes.
            runCatching {
                source.copyTo(target, overwrite = true)
                source.delete()
            }
        }
    }
}
