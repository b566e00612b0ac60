package com.garrelia.core.reader

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReadingSettingsTest {
    @Test
    fun `the weight button steps through a family's faces, then synthetic bold, then round again`() {
        val weights = listOf(500, 300, 400)
        var settings = ReadingSettings()
        assertEquals(listOf("Light", "Regular", "Medium", "Bolder"), settings.weightSteps(weights).map { it.label })

        settings = settings.withWeightStep(settings.nextWeightStep(weights)!!)
        assertEquals(500, settings.resolvedFaceWeight)
        assertFalse(settings.needsSyntheticBold)

        val bolder = settings.nextWeightStep(weights)!!
        assertTrue(bolder.isThickened)
        settings = settings.withWeightStep(bolder)
        assertNull(settings.resolvedFaceWeight)
        assertEquals(700, settings.resolvedWeight)
        assertTrue(settings.needsSyntheticBold)

        settings = settings.withWeightStep(settings.nextWeightStep(weights)!!)
        assertEquals(300, settings.resolvedWeight)
        // A family with a bold face of its own needs no synthetic step.
        assertEquals(listOf(400, 700), ReadingSettings().weightSteps(listOf(700, 400)).map { it.weight })
        // The bold theme starts one step up, so its regular face is stored one step down.
        val bold = ReadingSettings().withTheme(ReadingTheme.bold)
        assertEquals(listOf(-1.0, 0.0), bold.weightSteps(listOf(400, 700)).map { it.boldness })
        assertEquals(700, bold.resolvedWeight)
    }

    @Test
    fun `a dark look is a theme's own until it is removed`() {
        val plain = ReadingSettings(appearance = ReadingAppearance.matchDevice)
        val withDark = plain.ensureDarkLook(ReadingTheme.original)
        assertTrue(withDark.hasDarkLook(ReadingTheme.original))
        assertTrue(withDark.isDarkThemeActive(systemDark = true))
        assertFalse(withDark.isDarkThemeActive(systemDark = false))
        assertEquals("#000000", withDark.activeTheme(systemDark = true).background)
        assertEquals("#FFFFFF", withDark.activeTheme(systemDark = false).background)
        assertTrue(withDark.isModified(ReadingTheme.original))
        // Removing the only dark look leaves the settings as they were, with no empty map behind.
        assertEquals(plain, withDark.removeDarkLook(ReadingTheme.original))
        assertEquals(plain, withDark.normalized)
        // A look equal to the theme's own colours is not stored at all.
        assertEquals(plain, plain.withLook(plain.effectiveLook(ReadingTheme.original)))
    }
}
