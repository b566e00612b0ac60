/*
 * Checks that a waiting target's status line is timed from the upload's expiry (21:00 UTC, shown
 * as 9:00 PM) rather than from when it was sent (09:00).
 */
package com.garrelia.core.readers

import java.time.ZoneOffset
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

/** What the list of books sent between devices says about one target. */
class ReaderMessageFormatterTest {
    @Test
    fun `a waiting target shows when the uploaded book leaves the server, not when it was sent`() {
        // A fixed locale and the UTC zone make the formatted time predictable.
        val formatter = ReaderMessageFormatter(Locale.US, ZoneOffset.UTC)
        val target = DeviceBook.Target(device = "Tablet", state = DeviceBook.Target.TargetState.waiting)
        val book = DeviceBook(
            id = "b1", state = DeviceBook.BookState.waiting, targets = listOf(target),
            sentAt = "2026-03-01T09:00:00Z", expiresAt = "2026-03-01T21:00:00Z",
        )
        // Any narrow no-break space before PM is turned into a plain space, so the expected text
        // matches either spacing.
        assertEquals("Waiting until 9:00 PM", formatter.describeStatus(target, book).replace('\u202F', ' '))
    }
}
