package com.garrelia.core.hyphenation

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HyphenatorTest {
    /** Pattern files as the program ships them, under /hyphenation/ on the classpath. */
    private fun resource(name: String): String? =
        javaClass.getResourceAsStream("/hyphenation/$name")?.use { String(it.readBytes(), Charsets.UTF_8) }

    private fun shown(hyphenator: Hyphenator, text: String) = hyphenator.hyphenate(text).replace('\u00AD', '-')

    @Test
    fun `english text gets soft hyphens from the shipped patterns`() {
        val hyphenator = Hyphenator.loadHyphenator("en", ::resource)!!
        assertEquals("hy-phen-a-tion of the en-cy-clo-pe-dia", shown(hyphenator, "hyphenation of the encyclopedia"))
        // The exception list wins over the patterns (which break neither word), and its breaks
        // keep the margins too: "acad-e-my" loses the break two letters from the end.
        assertEquals("por-ta-ble acad-emy", shown(hyphenator, "portable academy"))
        // Short words, URLs, e-mail addresses and words already hyphenated stay as they are.
        val untouched = "read www.example.org/hyphenation or mail someone@example.com on hy\u00ADphen"
        assertEquals(untouched, hyphenator.hyphenate(untouched))
    }

    @Test
    fun `language tags choose the table by region and script`() {
        assertEquals(listOf("en-gb"), Hyphenator.resolveLanguages("en-GB"))
        assertEquals(listOf("en-us"), Hyphenator.resolveLanguages("eng"))
        assertEquals(listOf("de-1996"), Hyphenator.resolveLanguages("de_CH"))
        assertEquals(listOf("sh-cyrl"), Hyphenator.resolveLanguages("sr-Cyrl-RS"))
        assertEquals(listOf("sh-latn", "sh-cyrl"), Hyphenator.resolveLanguages("sr"))
        assertEquals(emptyList(), Hyphenator.resolveLanguages("ja"))
        assertNull(Hyphenator.loadHyphenator("und", ::resource))
    }

    @Test
    fun `two scripts chain two tables, each word taking its own`() {
        val hyphenator = Hyphenator.loadHyphenator("sr", ::resource)!!
        val latin = Hyphenator.loadTable("sh-latn", ::resource)!!
        val cyrillic = Hyphenator.loadTable("sh-cyrl", ::resource)!!
        val text = "jednostavno једноставно"
        val breaks = hyphenator.findBreaks(text)
        val expected = latin.breakPositions("jednostavno").toList() + cyrillic.breakPositions("једноставно").map { it + 12 }
        assertContentEquals(expected.toIntArray(), breaks)
        assertEquals(true, expected.any { it > 12 } && expected.any { it < 12 })
    }

    @Test
    fun `patterns weigh each gap by their highest digit and keep the margins`() {
        // "1ba" allows a break before b, "a2b" forbids it, "3c" allows one before c.
        val table = HyphenationTable("1ba\na2b 3c", "ex-cep-tion", 1, 2)
        assertContentEquals(intArrayOf(2), table.breakPositions("abbac"))
        assertContentEquals(intArrayOf(2), table.breakPositions("ABBAC"))
        assertContentEquals(intArrayOf(2, 5), table.breakPositions("exception"))
        // Exceptions are clamped by the margins too.
        assertContentEquals(intArrayOf(5), HyphenationTable("", "ex-cep-tion", 3, 2).breakPositions("exception"))
    }
}
