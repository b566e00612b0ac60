package com.garrelia.desktop

import com.garrelia.core.readers.MessageMatch
import com.garrelia.core.readers.MessageStore
import kotlinx.coroutines.CoroutineScope

/** Searches [store] for [query] with a limit of 2000 and returns the matches. */
internal class SearchLookup(
    private val store: MessageStore,
    private val query: String,
) : suspend (CoroutineScope) -> List<MessageMatch> {
    /**
     * At most 2000 matches come back; anything beyond that limit is not returned.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MessageMatch> =
        store.search(query, limit = 2000)
}
