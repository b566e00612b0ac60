package com.garrelia.core.reader

import java.util.UUID

/** A received theme together with a fallback name. Derives the display and compatibility values
 * shown for it. */
class ThemeArrival(private val fallbackName: String, val archive: ThemeArchive.ParsedTheme) {

    /** Random id of this session. */
    val sessionId: String = UUID.randomUUID().toString()

    /** What the session hands on: its display name, the settings, and the light and dark pictures
     * (null when absent). */
    class ReceivedRecord(
        val name: String,
        val settings: ReadingSettings,
        val picture: ByteArray?,
        val darkPicture: ByteArray?
    ) {
        override fun equals(other: Any?): Boolean {
            return other is ReceivedRecord && other.name == name && other.settings == settings &&
                other.picture.contentEquals(picture) && other.darkPicture.contentEquals(darkPicture)
        }

        // Leaves out the pictures, which equals compares by content, so records equal under equals
        // still hash alike.
        override fun hashCode(): Int {
            return name.hashCode() * 31 + settings.hashCode()
        }

        override fun toString(): String {
            return "Received(name=" + name + ", settings=" + settings + ", picture=" + picture.contentToString() +
                ", darkPicture=" + darkPicture.contentToString() + ")"
        }
    }

    /** The theme's own name, else the fallback name. */
    val displayName: String
        get() = if (archive.theme.name.isNotEmpty()) archive.theme.name else fallbackName

    /** The settings saved into the theme, normalized on each read. */
    val settings: ReadingSettings
        get() = archive.theme.settings.clamped()
    val preferredFontName: String?
        get() {
            // The custom font wins; the theme's own font counts only when its source is "own".
            settings.customFont?.let { return it }
            return archive.theme.font?.takeIf { it.source == "own" }?.family
        }
    val hasFonts: Boolean
        get() = archive.hasFonts
    val resolvedFontName: String?
        get() = preferredFontName ?: archive.theme.font?.family ?: settings.fontFamily.displayName
    val fontFileCount: Int
        get() = archive.fonts.size
    val fontBytes: Long
        get() = archive.fonts.values.sumOf { it.size.toLong() }
    val hasLightAndDark: Boolean
        get() = settings.hasDarkLook(settings.theme)
    val pictureCount: Int
        get() = archive.lightPictures.size + archive.darkPictures.size

    /** What the theme was made with. */
    val madeWith: String?
        get() = archive.theme.createdBy

    val isFromNewerVersion: Boolean
        get() = archive.newerFormat


    /** The theme's language, else a language code derived from the saved font family's script. */
    val languageCode: String?
        get() = archive.theme.language ?: when (settings.fontFamily.script) {
            // These scripts give no code, so languageCode is null unless the theme sets a
            // language.
            ReaderFontFamily.Script.latin, ReaderFontFamily.Script.inuktitut -> null
            ReaderFontFamily.Script.chinese ->
                if (settings.fontFamily.name.endsWith("SC")) "zh-Hans" else "zh-Hant"
            ReaderFontFamily.Script.japanese -> "ja"
            ReaderFontFamily.Script.korean -> "ko"
            ReaderFontFamily.Script.arabic -> "ar"
            ReaderFontFamily.Script.hebrew -> "he"
            ReaderFontFamily.Script.thai -> "th"
            ReaderFontFamily.Script.southAsian -> "hi"
        }

    /** Looked up from `languageCode`. */
    val sampleDescription: String?
        get() = ThemeArchive.getDescription(languageCode)

    /** The font family satisfying `predicate`, searched from the saved family, the preferred font
     *  and the language code. */
    fun findMatchingFont(predicate: (ReaderFontFamily) -> Boolean): ReaderFontFamily? =
        ReaderFontFamily.resolveFamily(settings.fontFamily, preferredFontName, languageCode, predicate)

    /** Whether the preferred font name (or, failing that, the saved font family) satisfies the
     *  check. */
    fun matchesFont(
        matchesName: (String) -> Boolean,
        matchesFamily: (ReaderFontFamily) -> Boolean
    ): Boolean {
        // When preferredFontName is set, matchesName alone decides and matchesFamily is never
        // called.
        preferredFontName?.let { return matchesName(it) }
        return matchesFamily(settings.fontFamily)
    }

    /** The settings with `family` applied and the custom font cleared when there is no font name
     *  and the font isn't kept; else the settings unchanged. */
    fun settingsForFont(fontName: String?, keepFont: Boolean, family: ReaderFontFamily): ReadingSettings {
        // Clearing customFont keeps it from winning over the new family in preferredFontName.
        return if (fontName == null && !keepFont)
            settings.copy(fontFamily = family, customFont = null)
        else
            settings
    }

    /** The theme to apply: `theme` when the theme list offers it, else the saved theme when that is
     *  in the list, else the first custom theme, else `custom`. */
    fun pickTheme(theme: ReadingTheme, themes: List<ReadingTheme>): ReadingTheme = when {
        // Tried in order: the requested theme, the saved theme, the first custom one, then custom.
        theme in themes -> theme
        settings.theme in themes -> settings.theme
        else -> themes.firstOrNull { it.isCustom } ?: ReadingTheme.custom
    }

    /** The clamped settings with `theme` applied; unless the font is kept, a preferred font is
     *  replaced by `family` and the typography captured again. */
    fun settingsFor(theme: ReadingTheme, keepFont: Boolean, family: ReaderFontFamily): ReadingSettings {
        val source = settings.clamped()
        val applied = source.adoptTheme(theme, source, displayName)
        // The family replaces the font only when a preferredFontName exists and the font isn't
        // kept.
        return if (!keepFont && preferredFontName != null)
            applied.copy(fontFamily = family).rememberTypography()
        else
            applied
    }

    /** The record for `theme`: the display name, the settings from `settingsFor`, and the saved
     *  theme's light and dark pictures when those settings call for them. */
    fun buildRecord(theme: ReadingTheme, keepFont: Boolean, family: ReaderFontFamily): ReceivedRecord {
        val snapshot = settingsFor(theme, keepFont, family)
        // Pictures are looked up under the saved theme, not the requested `theme`; a missing entry
        // gives null.
        val appearance = settings.theme
        val picture = if (snapshot.isTextured()) archive.lightPictures[appearance] else null
        // The dark picture needs both bold in dark appearance and support for the requested theme.
        val darkPicture = if (snapshot.isTextured(true) && snapshot.hasDarkLook(theme))

            archive.darkPictures[appearance]
        else
            null
        return ReceivedRecord(displayName, snapshot, picture, darkPicture)
    }
}
