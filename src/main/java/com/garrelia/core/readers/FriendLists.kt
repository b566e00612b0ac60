package com.garrelia.core.readers

import com.garrelia.core.model.NaturalOrder
import java.time.Instant

/**
 * The friends in three groups: the starred ones ([pinnedFriends]: online ones by name, then
 * the others by last seen), and the rest split by presence into [otherOnlineFriends] (by name)
 * and [otherOfflineFriends] (by last seen).
 */
class FriendLists(friends: List<ReadersPerson>) {
    private val byName: Comparator<ReadersPerson> =
        Comparator { a, b -> NaturalOrder.compareNatural(a.name, b.name) }
    private val byPresence: Comparator<ReadersPerson> =
        Comparator { a, b ->
            val lastSeenA = a.presence?.parseAt() ?: Instant.MIN
            val lastSeenB = b.presence?.parseAt() ?: Instant.MIN
            // Most recently seen first; ties fall back to the name ordering.
            lastSeenB.compareTo(lastSeenA).takeIf { it != 0 } ?: byName.compare(a, b)
        }

    /**
     * A null starred or online counts as false, so every friend lands in exactly one of the three
     * lists.
     */
    val pinnedFriends: List<ReadersPerson> =
        friends.filter { it.starred == true && it.presence?.online == true }.sortedWith(byName) +
            friends.filter { it.starred == true && it.presence?.online != true }.sortedWith(byPresence)

    val otherOnlineFriends: List<ReadersPerson> =
        friends.filter { it.starred != true && it.presence?.online == true }.sortedWith(byName)

    val otherOfflineFriends: List<ReadersPerson> =
        friends.filter { it.starred != true && it.presence?.online != true }.sortedWith(byPresence)
}
