package com.garrelia.core.search

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FoldedTextIndexTest {
    private fun FoldedTextIndex.found(text: String, term: String, from: Int = 0): String? =
        find(term, from)?.let { text.substring(it.start, it.end) }

    @Test
    fun `accents, case and full-width letters are folded away and hits map back to the text`() {
        val text = "Un CAFÉ noir, un cafe\u0301 au lait, ＡＢＣ et ｶﾞ."
        val index = FoldedTextIndex(text)
        assertEquals("CAFÉ", index.found(text, "café"))
        // A decomposed accent belongs to its letter, so the hit takes it in.
        assertEquals("cafe\u0301", index.found(text, "CAFE", from = 8))
        assertEquals("ＡＢＣ", index.found(text, "abc"))
        // The half-width voiced mark folds to nothing and stays inside the hit of its kana.
        assertEquals("ｶﾞ", index.found(text, "カ"))
        assertNull(index.find("thé"))
    }

    @Test
    fun `a term is matched at an offset only where a character starts`() {
        val text = "x\uD83D\uDE00 lait"
        val index = FoldedTextIndex(text)
        assertEquals(4, index.matchAt("LAIT", 4)?.start)
        assertNull(index.matchAt("lait", 5))
        // Inside the surrogate pair of the emoji there is no character to start from.
        assertNull(index.matchAt("\uDE00", 2))
    }
}
