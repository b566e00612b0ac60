package com.garrelia.core.home

import com.garrelia.core.model.BookRecord

/**
 * A book finished toward the yearly goal: [id] is its key in the reading log, [record] the
 * library's record while the book is still there, and [book] what is shown for it.
 */
data class GoalEntry(val id: String, val book: BookRecord, val record: BookRecord?) {
    fun key(): Any = id

    companion object {
        /**
         * The books of [log] finished in [year], the last finished first. A book no longer in
         * [books] is shown by its key under [missingTitle].
         */
        fun finishedIn(log: ReadingLog, year: Int, books: List<BookRecord>, missingTitle: String): List<GoalEntry> {
            val byKey = books.associateBy { it.key }
            return log.getFinishedBooks(year)
                .sortedByDescending { log.finished[it] ?: 0L }
                .map { key ->
                    val record = byKey[key]
                    GoalEntry(key, record ?: BookRecord(id = key, title = missingTitle), record)
                }
        }
    }
}
