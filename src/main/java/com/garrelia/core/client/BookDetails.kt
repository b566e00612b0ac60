package com.garrelia.core.client

/**
 * The per-user state a Calibre-Web book page shows: the read and archived checkboxes and the
 * shelves offered for the book.
 */
class BookDetails(
    /** Whether the book is marked read; null when the page offers no read checkbox. */
    val isRead: Boolean?,
    /** Whether the book is archived; null when the page offers no archive checkbox. */
    val isArchived: Boolean?,
    /** The shelves the page offers, each with whether the book is on it. */
    val shelves: List<BookShelf>,
) {
    companion object {
        private val INPUT_PATTERN = Regex("<input\\b([^>]*)>", RegexOption.IGNORE_CASE)

        // A shelf link: `/shelf/add/<shelf>/<book>` offers the shelf, `/shelf/remove/<shelf>/<book>`
        // means the book is on it.
        private val SHELF_LINK_PATTERN = Regex(
            "<a\\b([^>]*\\bhref=[\"'][^\"']*/shelf/(add|remove)/(\\d+)/\\d+[\"'][^>]*)>(.*?)</a>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )

        /** Reads a book page (`book/<id>`). */
        fun parse(html: String): BookDetails {
            val checkboxes = INPUT_PATTERN.findAll(html)
                .map { HtmlFormParser.parseAttributes(it.groupValues[1]) }
                .filter { it["type"].equals("checkbox", ignoreCase = true) }
                .toList()
            fun checked(id: String): Boolean? =
                checkboxes.firstOrNull { it["id"] == id }?.let { it["checked"] != null }

            val shelves = LinkedHashMap<Int, BookShelf>()
            for (match in SHELF_LINK_PATTERN.findAll(html)) {
                val attributes = HtmlFormParser.parseAttributes(match.groupValues[1])
                // Only links that carry a shelf action are the page's shelf menus; other links to
                // the same addresses are skipped.
                val action = attributes["data-shelf-action"] ?: continue
                val id = match.groupValues[3].toIntOrNull() ?: continue
                val name = HtmlHelper.stripTags(match.groupValues[4])
                shelves[id] = BookShelf(id, name, action.equals("remove", ignoreCase = true))
            }
            return BookDetails(checked("have_read_cb"), checked("archived_cb"), shelves.values.toList())
        }
    }
}
