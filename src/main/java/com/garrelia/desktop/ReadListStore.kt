package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.home.ReadList
import com.garrelia.core.home.ReadListItem
import com.garrelia.core.home.ReadLists
import com.garrelia.core.model.BookRecord
import java.io.File

/**
 * The persistence of the named lists (`read-lists.json`): a version counter as
 * the trigger for recomposition after each change, write-back directly after
 * each change.
 */
class ReadListStore(private val app: LibraryController) {

    private val store = JsonFileStore(
        File(AppDirectories.stateDir, "read-lists.json"),
        ReadLists.serializer(),
    ) { ReadLists() }

    /**
     * Read from disk only here; afterwards memory is the source for every read.
     */
    private var lists = store.load()
    var version by mutableIntStateOf(0)
        private set

    /** Whether the book with this id is in the reading log. */
    private val isKnownBook: (String) -> Boolean = { app.readingLog.isFinished(it) }

    /** Manipulates a copy of the data and makes it binding: memory, disk and version counter in order. */
    private fun update(mutate: ReadLists.() -> Unit) {
        // Assigned only after mutate returns, so a throwing mutate leaves memory, file and counter
        // untouched.
        lists = lists.copy().apply(mutate)
        store.save(lists)
        // Raised after the save; if saving throws, memory holds the change but readers are not
        // told.
        version++
    }

    fun getLists(): List<ReadList> {
        // Reading the counter ties the caller's composition to it, so the result is read again
        // after each update; the other readers do the same.
        version
        return lists.lists
    }

    fun findList(name: String): ReadList? {
        version
        return lists.findList(name)
    }

    /** The lists that contain this book. */
    fun listsForBook(book: BookRecord): List<ReadList> {
        version
        return lists.listsContaining(book.key)
    }

    /**
     * Sets the read flag of an entry; when it is cleared for a book that is in
     * the reading log, the book is marked unread there as well.
     */
    fun setItemRead(read: Boolean, item: ReadListItem) {
        update { setMarked(read, item.book) }
        // Only clearing the flag reaches the reading log; setting it leaves the log alone.
        if (!read && app.readingLog.isFinished(item.book)) {
            app.markUnread(item.book)
        }
    }

    fun isItemRead(item: ReadListItem): Boolean {
        version
        return lists.matchesItem(item, isKnownBook)
    }

    /** The entries of a list. */
    fun getItems(list: ReadList): List<ReadListItem> {
        version
        return lists.filterItems(list, isKnownBook)
    }

    /** The entries of a list, sorted. */
    fun getSortedItems(list: ReadList): List<ReadListItem> {
        version
        return lists.takePreview(list, isKnownBook)
    }

    /** Number of entries of the list counted as read. */
    fun countRead(list: ReadList): Int {
        version
        return lists.countMatching(list, isKnownBook)
    }

    fun createList(name: String, books: List<BookRecord> = emptyList()): ReadList {
        var created: ReadList? = null
        update { created = createList(name, books) }
        // Set inside the lambda; update throws before this point if add fails.
        return created!!
    }

    fun addBooks(books: List<BookRecord>, listName: String) = update { addBooks(books, listName) }

    fun addBookIds(ids: List<String>, listName: String) = update { removeBooks(ids, listName) }

    /** Moves an entry in a list, offset up (negative) or down (positive). */
    fun moveItem(index: Int, offset: Int, listName: String) =
        update { moveItems(listOf(index), if (offset > 0) index + offset + 1 else index + offset, listName) }

    /** Renames the list. */
    fun renameList(listName: String, newName: String) = update { renameList(listName, newName) }

    fun setListShared(shared: Boolean, listName: String) = update { setListFlag(shared, listName) }

    fun removeList(listName: String) = update { removeList(listName) }
}
