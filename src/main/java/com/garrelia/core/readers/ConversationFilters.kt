package com.garrelia.core.readers

/**
 * The conversations whose latest message (the written one, else the last one) is not the
 * user's own. A conversation with neither (`written`/`last` both absent) is skipped.
 */
fun filterUnread(list: List<ReadersConversation>): List<ReadersConversation> {
    return list.filter {
        val message = it.written ?: it.last
        message != null && !message.mine
    }
}

/**
 * Drops the conversations with anyone in [friends].
 */
fun excludeFriendConversations(
    list: List<ReadersConversation>,
    friends: ReadersFriends?,
): List<ReadersConversation> {
    // A null friends object or friend list gives an empty set, so no conversation is dropped.
    val friendIds = friends?.friends.orEmpty().map { it.id }.toSet()
    return list.filter { it.friend.id !in friendIds }
}
