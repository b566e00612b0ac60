/*
 * Checks the theme labels from settingLabel, what applyDefaultSettings resets and keeps, and how
 * withFontFace brings back the typography that rememberTypography stored for a theme.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** What the themes panel shows a theme as, and what resetting a book keeps. */
class ThemesPanelRulesTest {
    @BeforeTest
    fun english() {
        // Labels are compared as English text, so the language is fixed before each test.
        AppLocale.language = "en"
    }

    @Test
    fun `a theme shows the name this book gives it, a custom slot its number`() {
        val settings = ReadingSettings()
        assertEquals("Custom 2", settingLabel(settings, ReadingTheme.custom2))
        assertEquals("Sepia", settingLabel(settings, ReadingTheme.sepia))
        // renamed returns settings that carry the new name for sepia, and the label uses it.
        assertEquals("Evening", settingLabel(settings.renamed(ReadingTheme.sepia, "Evening"), ReadingTheme.sepia))
        // A blank name gives the theme its own back.
        assertEquals("Sepia", settingLabel(settings.renamed(ReadingTheme.sepia, "Evening").renamed(ReadingTheme.sepia, " "), ReadingTheme.sepia))
    }

    @Test
    fun `Reset This Book drops the typography but keeps the themes and their names`() {
        val settings = ReadingSettings(fontSize = 30.0, lineHeight = 2.0, justified = false)
            .renamed(ReadingTheme.custom, "Mine")
            .withTheme(ReadingTheme.custom)
        // Font size, line height and justification go back to the defaults of a plain
        // ReadingSettings; the chosen theme and its custom name stay.
        val reset = applyDefaultSettings(settings)
        assertEquals(ReadingSettings().fontSize, reset.fontSize)
        assertEquals(ReadingSettings().lineHeight, reset.lineHeight)
        assertEquals(true, reset.justified)
        assertEquals(ReadingTheme.custom, reset.theme)
        assertEquals("Mine", settingLabel(reset, ReadingTheme.custom))
    }

    @Test
    fun `choosing a theme brings the typography kept with it`() {
        // Stores size 26 as sepia's typography.
        val sepiaLarge = ReadingSettings(theme = ReadingTheme.sepia, fontSize = 26.0).rememberTypography()
        // Switches to paper and stores size 15 for it, while sepia's 26 stays stored.
        val elsewhere = sepiaLarge.withTheme(ReadingTheme.paper).copy(fontSize = 15.0).rememberTypography()
        // Choosing sepia again brings back 26, not the 15 in use.
        assertEquals(26.0, withFontFace(ReadingTheme.sepia, elsewhere).fontSize)
        assertEquals(ReadingTheme.sepia, withFontFace(ReadingTheme.sepia, elsewhere).theme)
    }
}
