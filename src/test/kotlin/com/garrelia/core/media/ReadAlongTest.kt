/*
 * Checks TranscriptAligner and the mapping in AudiobookSync between text offsets, audio times,
 * track spots and chapter spots. Heard words are matched to word starts in a fixed sentence and
 * then used as anchors. The tests cover backwards anchors, crossing the ends of tracks and
 * chapters, keeping and restoring a sync, and reading part numbers from names.
 */
package com.garrelia.core.media

import com.garrelia.core.media.AudiobookSync.Anchor
import com.garrelia.core.media.AudiobookSync.TextChapter
import com.garrelia.core.media.TranscriptAligner.TimedWord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReadAlongTest {
    private val text = "It was a bright cold day in April and the clocks were striking thirteen"
    /**
     * The character offset where each word of text begins.
     */
    private val starts = Regex("\\S+").findAll(text).map { it.range.first }.toList()

    /** One audio section per track, each as long as given. */
    private fun tracks(vararg seconds: Double) =
        seconds.mapIndexed { i, s -> AudiobookSync.AudioSection(null, i, 0.0, s) }

    @Test
    fun `heard words are placed in the text and steer the audio to text mapping`() {
        // Heard from 100 s on, with a misheard word in the middle.
        val heard = listOf("bright", "cold", "day", "in", "april", "banana", "the", "clocks", "were")
            .mapIndexed { i, w -> TimedWord(w, 100.0 + i, 0.5) }
        // "banana" should match nothing, and "april" should match "April" whatever its case.
        val matches = TranscriptAligner.align(heard, text, starts, prior = null)
        assertEquals(listOf("bright", "cold", "day", "in", "April", "the", "clocks", "were"),
            matches.map { text.substring(it.offset).substringBefore(' ') })
        // Match 5 is "the", heard sixth (index 6, after banana), so its time is 100 + 6 = 106.
        assertEquals(106.0, matches[5].time)
        // 8 of 9 heard words matched.
        assertTrue(TranscriptAligner.isSufficientRun(matches.size, heard.size))

        // Two chapters over two tracks of 300 s each.
        val sync = AudiobookSync(listOf(TextChapter("One", 40), TextChapter("Two", text.length - 40)), tracks(300.0, 300.0))
        // Each match becomes a heard anchor, with audio time first and text offset second.
        sync.applyAnchors(matches.map { Anchor(it.time, it.offset.toDouble(), heard = true) })
        val april = text.indexOf("April").toDouble()
        // "april" was heard at index 4, so at 104 s.
        assertEquals(104.0, sync.mapTextToAudio(april), 1e-9)
        assertEquals(april, sync.mapAudioToText(104.0), 1e-9)
        // April begins at offset 28, inside chapter One's 40 characters, so it lands in chapter 0
        // of track 0.
        assertEquals(TextSpot(0, april.toInt()), sync.audioSpotToTextSpot(AudioSpot(0, 104.0)))
        // After the last anchor the text runs evenly to the end of the audio.
        val afterLast = sync.mapAudioToText(400.0)
        assertTrue(afterLast > text.indexOf("were") && afterLast < text.length)
    }

    @Test
    fun `an anchor that runs backwards is dropped unless it is heard over a guess`() {
        val sync = AudiobookSync(listOf(TextChapter(null, 1000)), tracks(100.0))
        // The offsets fall as time rises; only the heard anchor is kept.
        sync.applyAnchors(listOf(Anchor(10.0, 300.0), Anchor(20.0, 200.0, heard = true), Anchor(30.0, 100.0)))
        assertEquals(listOf(Anchor(20.0, 200.0, heard = true)), sync.anchors)
    }

    @Test
    fun `times and offsets cross track and chapter ends`() {
        // Chapter lengths are 10, 0 and 5; tracks are 60 s and 30 s long, 90 s in all.
        val sync = AudiobookSync(listOf(TextChapter("a", 10), TextChapter("b", 0), TextChapter("c", 5)), tracks(60.0, 30.0))
        // 60 s is the very start of the second track.
        assertEquals(AudioSpot(1, 0.0), sync.timeToAudioSpot(60.0))
        // Any time past 90 s is held at the end of the last track.
        assertEquals(AudioSpot(1, 30.0), sync.timeToAudioSpot(500.0))
        // The 60 s of track 0 plus 15 s gives 75.
        assertEquals(75.0, sync.audioSpotToTime(AudioSpot(1, 15.0)))
        // Offset 10 is past chapter a and the empty chapter b, so it is the start of chapter c.
        assertEquals(TextSpot(2, 0), sync.offsetToTextSpot(10.0))
        // 10 + 0 + 2 = 12.
        assertEquals(12.0, sync.textSpotToOffset(TextSpot(2, 2)))
    }

    @Test
    fun `a sync is kept and restored whole`() {
        val sync = AudiobookSync(listOf(TextChapter("a", 10, marks = listOf(TextChapter.Mark("m", 4)))), tracks(60.0), coverage = 0..0)
        sync.applyAnchors(listOf(Anchor(5.0, 2.0, heard = true)))
        sync.title = "en"
        // Round trip: the restored sync must keep to the same form, including its coverage.
        val back = AudiobookSync.fromKept(sync.toKept())
        assertEquals(sync.toKept(), back.toKept())
        assertEquals(0..0, back.coverage)
    }

    @Test
    fun `part numbers and base titles come from names`() {
        // "Part 2" and a trailing "_03" both give a number; a bare title gives null.
        assertEquals(2, AudiobookSync.parseNumber("Dune - Part 2"))
        assertEquals(3, AudiobookSync.parseNumber("dune_03"))
        assertEquals(null, AudiobookSync.parseNumber("Dune"))
        // normalizeTitle drops the ", Part 2" suffix.
        assertEquals("Dune", AudiobookSync.normalizeTitle("Dune, Part 2"))
        assertTrue(!AudiobookSync.hasTitle("zh-Hans") && AudiobookSync.hasTitle("en"))
    }
}
