package com.garrelia.core.home

import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import kotlinx.serialization.Serializable

/**
 * A user-defined, persistent collection of "read lists" that group books. A
 * read list is an ordered run of [ReadListItem]s.
 *
 * Books live in lists by reference ([ReadListItem.book]). Marked books are kept
 * in [marked]; a book's mark is dropped once it is removed from every list.
 */
@Serializable
data class ReadLists(
    /** The user's read lists. */
    var lists: List<ReadList> = emptyList(),
    /** key = book id, content = mark date (epoch ms). */
    var marked: Map<String, Long> = emptyMap(),
) {
    fun findList(id: String): ReadList? = lists.firstOrNull { it.id == id }

    /** Every read list that contains [bookId]. */
    fun listsContaining(bookId: String): List<ReadList> =
        lists.filter { list -> list.items.any { it.book == bookId } }

    // --- List lifecycle ---

    /** Create a new read list holding [books], returning it. */
    fun createList(name: String, books: List<BookRecord> = emptyList(), now: Long = System.currentTimeMillis()): ReadList {
        val trimmed = name.trim()
        val list = ReadList(
            name = trimmed.ifEmpty { "Read List" },
            items = buildItems(books, emptySet(), now),
            updatedAt = now,
        )
        lists = lists + list
        return list
    }

    /** Add [books] to the named list (skipping any already present), bumping its date. Returns the number added. */
    fun addBooks(books: List<BookRecord>, listId: String, now: Long = System.currentTimeMillis()): Int {
        var added = 0
        updateList(listId, now) { list ->
            val existing = list.items.map { it.book }.toSet()
            val newItems = buildItems(books, existing, now)
            // Assigned inside the transform, so an unknown listId leaves this at 0.
            added = newItems.size
            list.copy(items = list.items + newItems)
        }
        return added
    }

    /** Remove items by book id from the named list, dropping the mark of any book left in no list. */
    fun removeBooks(bookIds: List<String>, listId: String) {
        val idSet = bookIds.toSet()
        updateList(listId) { it.copy(items = it.items.filterNot { item -> item.book in idSet }) }
        // Checked after the removal so the edited list no longer counts as holding the book.
        for (id in idSet) {
            if (listsContaining(id).isEmpty()) marked = marked - id
        }
    }

    /** Move items ([fromIndices]) to [toIndex] within the named list (drag reorder), bumping its date. */
    fun moveItems(fromIndices: List<Int>, toIndex: Int, listId: String) {
        updateList(listId) { list ->
            val items = list.items.toMutableList()
            // Out-of-range indices are ignored; ascending order keeps the moved items in their
            // original relative order.
            val sorted = fromIndices.sorted().filter { it in items.indices }
            val moving = sorted.map { items[it] }
            // Remove from the highest index down so each removal leaves the lower indices still to
            // be removed unchanged.
            for (i in sorted.sortedDescending()) items.removeAt(i)
            // Removing the moved elements that preceded the destination shifts it left.
            val adjusted = toIndex - sorted.count { it < toIndex }
            // Example: five items, moving [0, 1] to 4 gives adjusted 2, and after removal the list
            // has three items, so the pair is inserted at 2. The clamp sends a negative target to
            // the front and a too-large one to the end.
            val clamped = adjusted.coerceIn(0, items.size)
            items.addAll(clamped, moving)
            list.copy(items = items)
        }
    }

    /** Rename the named list, bumping its date. */
    fun renameList(listId: String, newName: String) {
        val trimmed = newName.trim()
        // A blank name is ignored here, whereas createList falls back to a default name.
        if (trimmed.isEmpty()) return
        updateList(listId) { it.copy(name = trimmed) }
    }

    /** Set whether the named list hides already-read books from its display, bumping its date. */
    fun setListFlag(hidesRead: Boolean, listId: String) {
        updateList(listId) { it.copy(hidesRead = hidesRead) }
    }

    /** Delete the named list, dropping the mark of any book removed from every list. */
    fun removeList(listId: String) {
        // Ids are captured before the list is deleted; an unknown id yields none and nothing
        // changes.
        val bookIds = findList(listId)?.items?.map { it.book } ?: emptyList()
        lists = lists.filterNot { it.id == listId }
        for (id in bookIds) {
            if (listsContaining(id).isEmpty()) marked = marked - id
        }
    }

    // --- Marks ---

    fun setMarked(on: Boolean, bookId: String, now: Long = System.currentTimeMillis()) {
        // Marking an already marked book replaces its date with now.
        marked = if (on) marked + (bookId to now) else marked - bookId
    }

    // --- Display logic ---

    /** Whether [item] counts as already read: its book is marked, or [isRead] says so. */
    fun matchesItem(item: ReadListItem, isRead: (String) -> Boolean): Boolean =
        marked.containsKey(item.book) || isRead(item.book)

    /** How many items in [list] count as read. */
    fun countMatching(list: ReadList, isRead: (String) -> Boolean): Int =
        list.items.count { matchesItem(it, isRead) }

    /** What a list draws its cards from: non-read items when the list is set to hide read books, else all items. */
    fun filterItems(list: ReadList, isRead: (String) -> Boolean): List<ReadListItem> =
        if (list.hidesRead) list.items.filterNot { matchesItem(it, isRead) } else list.items

    /** The preview items of a list: the first 12 of the filtered items. */
    fun takePreview(list: ReadList, isRead: (String) -> Boolean): List<ReadListItem> =
        filterItems(list, isRead).take(12)

    private fun updateList(listId: String, now: Long = System.currentTimeMillis(), transform: (ReadList) -> ReadList) {
        // The date is applied after the transform, so a transform cannot override it.
        lists = lists.map { if (it.id == listId) transform(it).copy(updatedAt = now) else it }
    }

    private fun buildItems(
        books: List<BookRecord>,
        existing: Set<String>,
        now: Long,
    ): List<ReadListItem> {
        // Copied so the caller's set is left unchanged while new ids are recorded.
        val seen = existing.toMutableSet()
        return books.filter { isNonBook(it) }
            .filter { seen.add(it.key) }
            .map { ReadListItem.fromRecord(it, now) }
    }

    companion object {
        /**
         * Whether [record] may be put into a read list. A record with media
         * metadata passes only when that media is an audiobook. Otherwise a
         * record passes unless it has files and every one of their lowercased
         * format names is a known audio extension.
         */
        fun isNonBook(record: BookRecord): Boolean {
            // When media metadata exists it alone decides; files are not consulted.
            record.media?.let { return it.kind == MediaKind2.audiobook }
            val exts = record.files.map { it.formatName.lowercase() }
            return exts.isEmpty() || !exts.all { it in BookFormat.audioExtensions }
        }
    }
}
