package com.garrelia.core.readers

import com.garrelia.core.localization.localized as loc

/** Pure helpers behind the messenger list: previews and combined search. */
object MessagePreviewSearch {

    /** The preview line for a conversation row. */
    fun previewText(message: ReadersMessage?): String {
        if (message == null) return "No messages yet".loc()
        // A sender whose name DisplayNames cannot format gives an empty name but still gets the
        // separator below.
        val who = if (message.mine) "You".loc() else message.from?.let { DisplayNames.format(it.name) ?: "" } ?: ""
        // No separator when there is no sender to name.
        val prefix = if (message.mine || message.from != null) ": " else ""
        return "$who$prefix${MessageKinds.describeMessage(message) ?: ""}"
    }

    /**
     * Combined search: people from conversations and friends whose name matches, then clubs
     * whose name matches.
     */
    fun searchItems(
        query: String,
        conversations: List<ReadersConversation>,
        friends: ReadersFriends?,
        clubs: List<ReadersClub>,
    ): List<MessageRecipient> {
        val trimmed = query.trim()
        // A blank or whitespace-only query yields no results rather than every person and club.
        if (trimmed.isEmpty()) return emptyList()
        val people = buildList {
            addAll(conversations.map { it.friend })
            // Friends already present from a conversation are skipped by id, so the conversation's
            // copy is kept; conversations themselves are not deduplicated.
            friends?.friends?.forEach { if (none { p -> p.id == it.id }) add(it) }
        }
        // People always come before clubs; both match by case-insensitive substring.
        return people
            .filter { it.name.contains(trimmed, ignoreCase = true) }
            .map { MessageRecipient.FriendRecipient(it) } +
            clubs
                .filter { it.name.contains(trimmed, ignoreCase = true) }
                .map { MessageRecipient.ClubRecipient(it) }
    }

    /** Finds the recipient for a message target. */
    fun resolveTarget(
        target: MessageTarget,
        conversations: List<ReadersConversation>,
        friends: ReadersFriends?,
        clubs: List<ReadersClub>,
    ): MessageRecipient? = when (target) {
        is MessageTarget.Friend -> {
            // A conversation's copy of the person is preferred over the friends list.
            val person = conversations.firstOrNull { it.friend.id == target.id }?.friend
                ?: friends?.friends?.firstOrNull { it.id == target.id }
            person?.let { MessageRecipient.FriendRecipient(it) }
        }

        is MessageTarget.Club -> clubs.firstOrNull { it.id == target.id }
            ?.let { MessageRecipient.ClubRecipient(it) }
    }

    /** Groups message-body hits by where they were said, preserving row order. */
    fun groupByTarget(
        matches: List<MessageMatch>,
        conversations: List<ReadersConversation>,
        friends: ReadersFriends?,
        clubs: List<ReadersClub>,
    ): List<Pair<MessageRecipient, List<MessageMatch>>> =
        matches.groupBy { it.chat }.mapNotNull { (chat, rows) ->
            resolveTarget(chat, conversations, friends, clubs)?.let { it to rows }
        }

    /** The "N related messages" label for a grouped hit. */
    fun relatedMessagesLabel(count: Int): String =
        "%1\$@ related messages".loc(count)
}
