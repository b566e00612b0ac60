/*
 * Builds display titles for reading presets and merges a preset's settings with current settings,
 * keeping a custom theme's name when the theme lacks one.
 */
package com.garrelia.core.reader

object PresetTitles {

    fun presetTitle(preset: ReadingPreset): String {
        val settings = preset.settings
        return if (settings.effectiveLook(settings.theme).name != null) settings.displayName(settings.theme) else preset.name
    }

    fun uniqueTitle(
        settings: ReadingSettings,
        existing: List<ReadingPreset>,
        themeNameFor: (ReadingSettings, ReadingTheme) -> String,
        fontFamilyName: (ReaderFontFamily) -> String,
    ): String {
        val familyName = fontFamilyName(settings.fontFamily)
        // Keeps only the first word of the font family name, so a multi-word family contributes
        // just its leading word.
        val family = familyName.split(' ').firstOrNull() ?: familyName
        // Whole sizes drop the decimal, so 16.0 gives "16" while 16.5 stays "16.5".
        val size = if (settings.fontSize % 1.0 == 0.0) settings.fontSize.toInt().toString() else settings.fontSize.toString()
        val base = "${themeNameFor(settings, settings.theme)}, $family $size"
        var name = base
        var n = 2
        // Suffixes start at 2, so if base is taken the result is "base 2", then "base 3"; the
        // comparison here is case-sensitive.
        while (existing.any { it.name == name }) name = "$base ${n++}"
        return name
    }

    fun resolveSettings(preset: ReadingPreset, settings: ReadingSettings): ReadingSettings {
        val theme = preset.settings.theme
        var result = preset.settings.withThemesFrom(settings, theme)
        if (theme.isCustom) {
            // A custom theme with no name of its own takes the preset's name, but only when
            // normalizedName returns a non-null value.
            if (result.themeCustom(theme)?.name == null) {
                CustomReadingTheme.normalizedName(preset.name)?.let {
                    result = result.renamed(theme, it)

                }
            }
        }
        return result
    }
}
