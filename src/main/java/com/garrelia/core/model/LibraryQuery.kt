package com.garrelia.core.model

/** Filter and sort settings for the library. */
data class LibraryQuery(
    val text: String = "",
    val tag: String? = null,
    val author: String? = null,
    val series: String? = null,
    val publisher: String? = null,
    val sort: LibrarySort = LibrarySort.title,
    val lastRead: Map<String, Long> = emptyMap(),
) {
    /** Whether [record] passes every filter and matches the free-text [text]. */
    fun matches(record: BookRecord): Boolean {
        // Each non-null filter must match and a null filter is skipped. Tag, author, series and
        // publisher compare ignoring case.
        if (tag != null && record.tags.none { it.equals(tag, ignoreCase = true) }) return false
        if (author != null && record.authors.none { it.equals(author, ignoreCase = true) }) return false
        if (series != null && !record.series.equals(series, ignoreCase = true)) return false
        if (publisher != null && !record.publisher.equals(publisher, ignoreCase = true)) return false
        // Free text is checked only after every field filter has passed.
        return record.matchesQuery(text)
    }
}
