package com.garrelia.core.reader

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TextRangeTest {
    @Test
    fun `a range runs from its start up to its end`() {
        val range = TextRange(2, 5)
        assertEquals(3, range.length)
        assertEquals("cde", "abcdefg".substring(range.start, range.end))
        assertFalse(range.isCollapsed)
        // A range made backwards, as a selection dragged to the left, keeps its order but knows
        // its lower and upper ends.
        val backwards = TextRange(8, 3)
        assertEquals(3, backwards.min)
        assertEquals(8, backwards.max)
        assertTrue(TextRange(4, 4).collapsed && TextRange(4, 4).isCaret)
    }
}
