package com.garrelia.core.opds

import com.garrelia.core.model.BookRecord

/** Результат OPDS-фида: список книг, ссылки на разделы или пусто. */
sealed class FeedResult {
    data class Books(val books: List<BookRecord>) : FeedResult()
    data class Links(val links: List<BrowseEntry>) : FeedResult()
    /**
     * Books results, like this one, make fetchEntries return an empty list.
     */
    data object Empty : FeedResult()
}
