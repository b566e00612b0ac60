package com.garrelia.desktop

import com.garrelia.core.readers.ReadersPoll

/**
 * Sends a poll vote with the chosen option ids sorted ascending and returns the poll state
 * the server sent back.
 */
internal class FetchSortedMessages(
    private val session: ReadersSession,
    private val optionIds: List<Int>,
    private val clubId: Int,
    private val pollId: Int,
) : suspend () -> ReadersPoll? {
    /**
     * Option ids go out sorted ascending, so the same choice picked in any order sends the same
     * list.
     */
    override suspend fun invoke(): ReadersPoll? = session.client.votePoll(
        choices = optionIds.sorted(),
        clubId = clubId,
        pollId = pollId,
    )
}
