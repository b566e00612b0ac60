/*
 * Checks that SubtitleParser reads SRT and ASS bytes into cues with start and end in seconds and
 * plain text. SRT cues are expected back in time order, whatever order the file gives them in. ASS
 * dialogue is read from the Events section, with override tags removed. A UTF-8 byte order mark at
 * the start must not spoil the first cue.
 */
package com.garrelia.core.media

import kotlin.test.Test
import kotlin.test.assertEquals

class SubtitleParserTest {
    @Test
    fun `srt cues come back in time order with their text`() {
        // The cues appear in reverse time order, with CRLF line ends.
        val srt = "2\r\n00:00:05,000 --> 00:00:06,500\r\nSecond line\r\n\r\n" +
            "1\r\n00:00:01,250 --> 00:00:03,000\r\nFirst\r\nand more\r\n"
        val cues = SubtitleParser.parse(srt.toByteArray(), "film.srt")
        assertEquals(2, cues.size)
        assertEquals(1.25, cues[0].start, 1e-9)
        assertEquals(3.0, cues[0].end, 1e-9)
        // A cue spread over two lines keeps them joined by a single newline.
        assertEquals("First\nand more", cues[0].text)
        assertEquals(5.0, cues[1].start, 1e-9)
        assertEquals("Second line", cues[1].text)
    }

    @Test
    fun `ass dialogue lines are read from the events section`() {
        val ass = """
            [Script Info]
            Title: t

            [Events]
            Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
            Dialogue: 0,0:00:02.50,0:00:04.00,Default,,0,0,0,,Hello, {\i1}world{\i0}
        """.trimIndent()
        // The file is named .ass here, where the earlier tests used .srt.
        val cues = SubtitleParser.parse(ass.toByteArray(), "film.ass")
        assertEquals(1, cues.size)
        assertEquals(2.5, cues[0].start, 1e-9)
        assertEquals(4.0, cues[0].end, 1e-9)
        // The {\i1} tags are removed, and the comma inside the Text field is kept.
        assertEquals("Hello, world", cues[0].text)
    }

    @Test
    fun `a utf-8 byte order mark is skipped`() {
        // The three bytes EF BB BF are the UTF-8 byte order mark.
        val bytes = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "1\n00:00:00,000 --> 00:00:01,000\nHi\n".toByteArray()
        assertEquals("Hi", SubtitleParser.parse(bytes, "a.srt").single().text)
    }
}
