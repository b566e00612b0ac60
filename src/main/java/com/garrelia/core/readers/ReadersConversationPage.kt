package com.garrelia.core.readers

/**
 * One page of a conversation: its messages, the reactions that apply from message id
 * [reactionsFrom] on, and the ids of messages that were hidden, deleted or recalled.
 */
data class ReadersConversationPage(
    val messages: List<ReadersMessage>,
    private val reactions: Map<Int, List<ClubPost.Reaction>>?,
    private val reactionsFrom: Int?,
    val hidden: List<Int>,
    val deleted: List<Int>,
    val recalled: List<Int>,
) {
    /**
     * True even for an empty map; only a missing map counts as none.
     */
    val hasReactions: Boolean get() = reactions != null

    /** Merges this page into [existing]: one message per id, deleted ones dropped, sorted by id,
     *  hidden and recalled ones marked, and the page's reactions applied. */
    fun mergeMessages(existing: List<ReadersMessage>): List<ReadersMessage> {
        val seen = HashSet<Int>()
        // Existing messages come first, so a message already held keeps its copy over the page's
        // one with the same id.
        val merged = (existing + messages)
            .filter { seen.add(it.id) }          // first copy of each message id wins
            .filter { it.id !in deleted }        // drop deleted messages
            .sortedWith(MessageIdComparator())
            .map { message ->
                when {
                    // A message in both lists is marked hidden unless it already is; only then is
                    // recall checked.
                    message.id in hidden && message.hidden != true -> message.copyHidden()
                    message.id in recalled && message.recalled != true -> message.copyRecalled()
                    else -> message
                }
            }
        // Without both the reactions map and its start id, every message keeps its own reactions.
        val map = reactions ?: return merged
        val from = reactionsFrom ?: return merged
        return merged.map { message ->
            val reactors = map[message.id] ?: emptyList()
            // From [reactionsFrom] on, the page's reactions replace the message's own,
            // even when the page has none for it.
            if (message.id >= from && (message.reactions ?: emptyList()) != reactors) {
                message.copy(reactions = reactors)
            } else {
                message
            }
        }
    }

    private class MessageIdComparator : Comparator<ReadersMessage> {
        override fun compare(a: ReadersMessage, b: ReadersMessage): Int =
            compareValues(a.id, b.id)
    }
}
