package com.garrelia.core.readers

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The progress decider: what it takes, offers or leaves of an incoming place or finished mark. */
class ProgressDeciderTest {
    @Test
    fun `the decider takes, offers or leaves an incoming place`() {
        val here = ProgressDecider.Here(page = 4, scroll = 0.5, fraction = 0.2, savedAt = 1_000, file = "f1")
        fun place(page: Int, scroll: Double, file: String?, fraction: Double?, at: Double) =
            BookProgress.Place(format = "EPUB", file = file, page = page, scroll = scroll, fraction = fraction, at = at, device = "other")
        // The same file at another page: taken silently, or offered when asked.
        assertEquals(ProgressDecider.ProgressSyncAction.take, ProgressDecider.decideProgressAction(place(7, 0.0, "f1", null, 2.0), here, false, null))
        assertEquals(ProgressDecider.ProgressSyncAction.offer, ProgressDecider.decideProgressAction(place(7, 0.0, "f1", null, 2.0), here, true, null))
        // Same page and nearly the same scroll, or a record not newer than the local one: nothing.
        assertEquals(ProgressDecider.ProgressSyncAction.none, ProgressDecider.decideProgressAction(place(4, 0.5004, "f1", null, 2.0), here, false, null))
        assertEquals(ProgressDecider.ProgressSyncAction.none, ProgressDecider.decideProgressAction(place(7, 0.0, "f1", null, 1.0), here, false, null))
        // Not newer than the last read on this device.
        assertEquals(ProgressDecider.ProgressSyncAction.none, ProgressDecider.decideProgressAction(place(7, 0.0, "f1", null, 2.0), here, false, 2_000))
        // Another file is compared by fraction, and only ever offered.
        assertEquals(ProgressDecider.ProgressSyncAction.offer, ProgressDecider.decideProgressAction(place(1, 0.0, "f2", 0.5, 2.0), here, false, null))
        assertEquals(ProgressDecider.ProgressSyncAction.none, ProgressDecider.decideProgressAction(place(1, 0.0, "f2", 0.205, 2.0), here, false, null))
    }

    @Test
    fun `a finished mark is applied only when newer than the floor and different`() {
        val finished = BookProgress.Finished(finished = true, at = 5.0)
        assertIs<ProgressDecider.FinishedReaderState.Mark>(ProgressDecider.decideFinishedMark(finished, false, 4_000))
        assertEquals(5_000, (ProgressDecider.decideFinishedMark(finished, false, null) as ProgressDecider.FinishedReaderState.Mark).at)
        assertEquals(ProgressDecider.FinishedReaderState.None, ProgressDecider.decideFinishedMark(finished, false, 5_000))
        assertEquals(ProgressDecider.FinishedReaderState.None, ProgressDecider.decideFinishedMark(finished, true, null))
        assertEquals(ProgressDecider.FinishedReaderState.Unmark, ProgressDecider.decideFinishedMark(BookProgress.Finished(false, 6.0), true, 4_000))
        assertEquals(ProgressDecider.FinishedReaderState.None, ProgressDecider.decideFinishedMark(null, true, null))
    }
}
