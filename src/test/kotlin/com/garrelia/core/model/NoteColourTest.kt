/*
 * Tests for RgbColor parsing, mixing and CSS output, colour-name and preset matching, and
 * NoteStyle clamping and its JSON round trip. RgbColor is the shared value type: NoteColor.nearest
 * and ColourMatcher take or parse it, and NoteStyle turns its custom colour into CSS through it.
 * Each NoteStyle test checks that fromJson rebuilds exactly what toJson wrote, and that any
 * unknown value rejects the whole style.
 */
package com.garrelia.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NoteColourTest {
    @Test
    fun `hex colours parse only as six hex digits`() {
        // Surrounding spaces and a leading '#' are accepted, and lower-case digits read the same
        // as upper-case.
        assertEquals(RgbColor(0x1A, 0x2B, 0x3C), RgbColor.parseHex(" #1a2b3c "))
        assertEquals("#1A2B3C", RgbColor.parseHex("1A2B3C")?.toHex())
        assertNull(RgbColor.parseHex("#12345"))
        assertNull(RgbColor.parseHex("#GG0000"))
        // Six characters that toInt(16) would read as a negative number.
        assertNull(RgbColor.parseHex("-00001"))
        // The top byte, 0x80 here, is dropped; only the low three bytes become red, green and
        // blue.
        assertEquals(RgbColor(0x12, 0x34, 0x56), RgbColor.fromArgb(0x80123456L))
    }

    @Test
    fun `mixing rounds half up and clamps, and css drops alpha only at full opacity`() {
        val red = RgbColor(255, 0, 0)
        assertEquals(RgbColor(128, 0, 0), red.mix(RgbColor(0, 0, 0), 0.5)) // 127.5 rounds up
        assertEquals(RgbColor(255, 0, 0), red.mix(RgbColor.DEFAULT, -1.0)) // extrapolation is clamped
        // The expected 191 is 255 × 0.75 = 191.25 rounded.
        assertEquals(RgbColor(191, 0, 0), red.shade(0.25))
        assertEquals("rgb(255, 0, 0)", red.toCss(1.0))
        assertEquals("rgba(255, 0, 0, 0.5)", red.toCss(0.5))
    }

    @Test
    fun `colour names and note colours go to the nearest palette entry`() {
        assertEquals("red", ColourMatcher.nearestColourName("#FF0000"))
        // Trailing text after the six digits still gives a match, while input that is no colour
        // comes back unchanged below.
        assertEquals("dark blue", ColourMatcher.nearestColourName("#0A328Cxyz"))
        assertEquals("not a colour", ColourMatcher.nearestColourName("not a colour"))
        assertEquals(NoteColor.yellow, NoteColor.nearest(RgbColor(250, 210, 20)))
        assertEquals(NoteColor.teal, NoteColor.nearest(RgbColor(48, 176, 199)))
    }

    @Test
    fun `a note style keeps its colours and clamps through JSON`() {
        // Three things are normalised on construction: the lower-case colour becomes upper-case
        // hex, and an opacity of 2.0 is cut to 0.9.
        val style = NoteStyle(customColor = "#00c7be", opacity = 2.0, mark = MarkStyle.noMark, paper = PaperStyle.clear)
        assertEquals("#00C7BE", style.customColor)
        assertEquals(0.9, style.opacity)
        // A custom colour picks the nearest preset as its highlight colour.
        assertEquals(NoteColor.mint, NoteStyle().withCustomColor("#00C7BE").highlightColor)
        // Clear paper gives a transparent background whatever the custom colour is.
        assertEquals("transparent", style.backgroundCss())
        // The opacity CSS is the custom colour 0, 199, 190 with the clamped 0.9 as alpha.
        assertEquals("rgba(0, 199, 190, 0.9)", style.opacityCss())

        val json = style.toJson()
        // noMark is stored under the name "none".
        assertEquals(JsonPrimitive("none"), json["mark"])
        assertEquals(style, NoteStyle.fromJson(json))
        // Unknown names or wrong JSON types reject the whole style.
        assertNull(NoteStyle.fromJson(JsonObject(json + ("mark" to JsonPrimitive("sparkles")))))
        // "weight" holds a string "2", not a number, so the whole style is rejected.
        assertNull(NoteStyle.fromJson(JsonObject(json + ("weight" to JsonPrimitive("2")))))
        // A default style needs nothing stored.
        assertNull(NoteStyle().toJsonOrNull())
    }
}
