/*
 * Checks that parseReviewDate turns an offset time, a Z instant and a zoneless time into the same
 * epoch milliseconds, and returns null for text that is not a date.
 */
package com.garrelia.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The dates a friend's review carries, as the Reviews section reads them. */
class ReviewDateTest {
    @Test
    fun `an offset, an instant and a plain UTC time give the same moment`() {
        val millis = 1_700_000_000_000L
        assertEquals(millis, parseReviewDate("2023-11-14T23:13:20+01:00"))
        assertEquals(millis, parseReviewDate("2023-11-14T22:13:20Z"))
        // The zoneless form, with a space instead of T, is read as UTC.
        assertEquals(millis, parseReviewDate("2023-11-14 22:13:20"))
    }

    @Test
    fun `text that is no date gives none`() {
        assertNull(parseReviewDate("yesterday"))
        assertNull(parseReviewDate(""))
    }
}
