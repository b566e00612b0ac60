/*
 * Builds readers' notices from maps and follows each one to a screen. A shared invite with a
 * shared id resolves to InboxSection.SharedDocument and then to DesktopScreen.SharedDocument. One
 * without an id falls back to InboxSection.Friends, for which createSelection gives null.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.InboxSection
import com.garrelia.core.readers.ReadersNotice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Where a readers' notice leads when it is opened. */
class SharedInviteNoticeTest {
    @Test
    fun `an invitation to edit together opens the shared document, or the Friends home without one`() {
        // The shared id arrives as the string "7" and is read as the number 7.
        val invite = ReadersNotice.fromMap(mapOf("kind" to "sharedInvite", "shared" to "7", "title" to "Ann shares “Notes” with you"))
        assertEquals(InboxSection.SharedDocument(7), invite.getAction())
        assertEquals(DesktopScreen.SharedDocument(7), ReaderSelectionFactory.createSelection(invite.getAction(), emptyList(), emptyList()))

        val bare = ReadersNotice.fromMap(mapOf("kind" to "sharedInvite"))
        assertEquals(InboxSection.Friends, bare.getAction())
        assertNull(ReaderSelectionFactory.createSelection(bare.getAction(), emptyList(), emptyList()))
    }
}
