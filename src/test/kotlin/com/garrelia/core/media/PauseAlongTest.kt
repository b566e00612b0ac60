/*
 * Checks how AudiobookSync ties text to audio from detected silences, from heard spans and from
 * chapter lengths. PauseAlignment.detectPauses finds silences in an energy curve.
 * alignAnchorsToPauses pairs those silences with pause offsets in the text to make anchors. Spans
 * merge when they overlap. applyAnchors followed by refine keeps only some anchors. The static
 * helpers rangesFor and rangeOf share chapters among audio parts.
 */
package com.garrelia.core.media

import com.garrelia.core.media.AudiobookSync.TextChapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PauseAlongTest {
    @Test
    fun `pauses heard in the audio tie the text's pauses to their times`() {
        // 60 s of narration in 20 ms slots, loud except for silences ending at 12, 30 and 47 s.
        val silences = listOf(11.4 to 12.0, 29.3 to 30.0, 46.5 to 47.0)
        // 3000 slots of 0.02 s give 60 s; slots inside a silence get energy 0.01, all others 1.
        val energies = FloatArray(3000) { i ->
            val t = i * 0.02
            if (silences.any { (a, b) -> t >= a && t < b }) 0.01f else 1f
        }
        // The second argument is the slot length in seconds.
        val pauses = PauseAlignment.detectPauses(energies, 0.02, 0.0)
        assertEquals(3, pauses.size)

        // 600 characters read evenly over the minute, with pauses in the text at 120, 300 and 470.
        val sync = AudiobookSync(listOf(TextChapter("One", 600)), listOf(AudiobookSync.AudioSection("One", 0, 0.0, 60.0)))
        // The text pauses at 120, 300 and 470 are paired in order with the silences found.
        sync.alignAnchorsToPauses(pauses, listOf(120, 300, 470))
        assertEquals(listOf(120.0, 300.0, 470.0), sync.anchors.map { it.text })
        // Times are rounded to one decimal place; each anchor sits at the end of its silence.
        assertEquals(listOf(12.0, 30.0, 47.0), sync.anchors.map { Math.round(it.audio * 10) / 10.0 })
        // Anchors made from pauses are not marked as heard.
        assertTrue(sync.anchors.none { it.heard })
        // Later, offset 210 lies halfway between anchors 120 and 300, so it maps halfway between
        // 12 s and 30 s, which is 21 s.
        assertEquals(true, sync.fittedToPauses)
        // Between two anchors text and audio run evenly.
        assertEquals(21.0, sync.mapTextToAudio(210.0), 0.05)
    }

    @Test
    fun `heard spans join up and a fresh listen clears guesses near it`() {
        val sync = AudiobookSync(listOf(TextChapter("One", 1000)), listOf(AudiobookSync.AudioSection(null, 0, 0.0, 500.0)))
        // This span overlaps the next one, so together they become 100–160.
        sync.addSpan(100.0, 130.0)
        sync.addSpan(125.0, 160.0)
        sync.addSpan(300.0, 320.0)
        // 110 lies inside the merged span, so the answer is its end, 160.
        assertEquals(160.0, sync.spanEndAt(110.0))
        // 200 is in no span.
        assertEquals(null, sync.spanEndAt(200.0))

        sync.applyAnchors(
            listOf(
                AudiobookSync.Anchor(50.0, 90.0),
                AudiobookSync.Anchor(120.0, 240.0, heard = true),
                AudiobookSync.Anchor(121.0, 242.0, heard = true),
                AudiobookSync.Anchor(140.0, 270.0),
                AudiobookSync.Anchor(450.0, 900.0),
            ),
        )
        sync.refine(130.0, 100.0, 3.0)
        // Only the anchors at 120 s and 450 s are left; those at 50, 121 and 140 s are gone.
        assertEquals(listOf(120.0, 450.0), sync.anchors.map { it.audio })
    }

    @Test
    fun `chapters are spread over the parts of an audiobook by length`() {
        val chapters = listOf(TextChapter("a", 100), TextChapter("b", 100), TextChapter("c", 100), TextChapter("d", 100))
        // Part lengths of 1 and 3 share 400 characters as 100 and 300, so the first part gets
        // chapter a and the second gets b to d.
        assertEquals(listOf(0..0, 1..3), AudiobookSync.rangesFor(listOf(1.0, 3.0), chapters))
        val sections = listOf(AudiobookSync.AudioSection("B", 0, 0.0, 10.0), AudiobookSync.AudioSection("c!", 0, 10.0, 20.0))
        // The expected range 1..2 means "B" matches chapter b and "c!" matches chapter c.
        assertEquals(1..2, AudiobookSync.rangeOf(chapters, sections))
    }
}
