package com.garrelia.core.home

import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The guide the desktop puts in the library at the first start, and when a kept one is replaced. */
class GuideLoaderTest {
    @Test
    fun `the desktop's English guide is shipped, and serves a language without a guide of its own`() {
        val english = assertNotNull(GuideLoader.guideFor("en-US", Platform.desktop))
        assertEquals("en", english.language)
        // An EPUB: a zip whose first entry is the mimetype.
        ZipInputStream(english.bytes.inputStream()).use { assertEquals("mimetype", it.nextEntry?.name) }
        val german = assertNotNull(GuideLoader.guideFor("de", Platform.desktop))
        assertEquals("en", german.language)
        assertEquals(english.hash, german.hash)
        assertNull(GuideLoader.guideFor("en", Platform.android))
    }

    @Test
    fun `a kept guide is replaced when older than edition 37, else only when it moves to another copy`() {
        val guide = assertNotNull(GuideLoader.guideFor("en", Platform.desktop))
        assertTrue(GuideLoader.needsUpdate(GuideKept("b", "en", 36, guide.hash), false, guide))
        assertFalse(GuideLoader.needsUpdate(GuideKept("b", "en", 37, "old"), false, guide))
        assertTrue(GuideLoader.needsUpdate(GuideKept("b", "en", 37, "old"), true, guide))
        assertFalse(GuideLoader.needsUpdate(GuideKept("b", "en", 37, guide.hash), true, guide))
    }
}
