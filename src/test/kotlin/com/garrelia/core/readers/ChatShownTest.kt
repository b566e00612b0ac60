package com.garrelia.core.readers

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** A chat scrolled to its top: the older messages go above, and the one that was on top stays in view. */
class ChatShownTest {
    private fun messages(vararg ids: Int) = ids.map { ReadersMessage(id = it) }

    @Test
    fun `older messages go above the shown ones, or above a history being shown`() {
        val shown = ChatShown(messages(50, 51, 52)).archiveOlder(messages(40, 41, 50))
        assertEquals(listOf(40, 41, 50, 51, 52), shown.messages.map { it.id })
        assertNull(shown.history)
        assertEquals(50, shown.keepAtTop)

        val inHistory = ChatShown(messages(50, 51), messages(20, 21)).archiveOlder(messages(18, 19, 20))
        assertEquals(listOf(18, 19, 20, 21), inHistory.history!!.map { it.id })
        assertEquals(listOf(50, 51), inHistory.messages.map { it.id })
        // Nothing older: the window stays as it was.
        assertEquals(ChatShown(messages(50)), ChatShown(messages(50)).archiveOlder(messages(50, 51)))
    }
}
