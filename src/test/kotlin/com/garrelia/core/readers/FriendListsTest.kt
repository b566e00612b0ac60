package com.garrelia.core.readers

import kotlin.test.Test
import kotlin.test.assertEquals

/** The friends as the Friends list shows them: starred first, then those online, then the others. */
class FriendListsTest {
    private fun friend(id: Int, name: String, starred: Boolean? = null, online: Boolean = false, at: String? = null) =
        ReadersPerson(id = id, name = name, starred = starred, presence = ReadersPresence(at = at, online = online))

    @Test
    fun `starred first, online ones by name and the others by when they were last seen`() {
        val lists = FriendLists(listOf(
            friend(1, "Zoe", starred = true, at = "2026-01-01T10:00:00Z"),
            friend(2, "Yann", starred = true, online = true),
            friend(3, "Abe", starred = true, at = "2026-03-01T10:00:00Z"),
            friend(4, "Mia", online = true),
            friend(5, "Ben", online = true),
            friend(6, "Cy", at = "2025-12-01T10:00:00Z"),
            friend(7, "Dot", at = "2026-02-01T10:00:00Z"),
            // No presence and no star: an offline friend never seen.
            ReadersPerson(id = 8, name = "Al"),
        ))
        assertEquals(listOf("Yann", "Abe", "Zoe"), lists.pinnedFriends.map { it.name })
        assertEquals(listOf("Ben", "Mia"), lists.otherOnlineFriends.map { it.name })
        assertEquals(listOf("Dot", "Cy", "Al"), lists.otherOfflineFriends.map { it.name })
    }
}
