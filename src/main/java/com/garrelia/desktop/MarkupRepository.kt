package com.garrelia.desktop

import com.garrelia.core.markup.Edit
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.markup.MarkupPage
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/** All markups for all books, keyed by book id and persisted to markup.json in the state
 *  directory.  Every change is written to disk right away. */
class MarkupRepository(private val resolver: ImageCache? = null) {

    private val jsonStore = JsonFileStore<Map<String, List<JsonObject>>>(
        file = File(AppDirectories.stateDir, "markup.json"),
        serializer = MapSerializer(String.serializer(), ListSerializer(JsonObject.serializer())),
        fallback = { emptyMap() },
    )

    private var markupsByBook: Map<String, List<JsonObject>> = jsonStore.load()

    /**
     * Books whose list is empty in the loaded file are left out.
     */
    fun getBookIds(): List<String> = markupsByBook.filterValues(List<JsonObject>::isNotEmpty).keys.toList()

    /** Markups for a single book. */
    fun getMarkups(bookId: String): List<MarkupPage> =
        (markupsByBook[bookId] ?: emptyList()).map { MarkupPage(it) }

    /** Markups for a single book, with images resolved through the resolver when one is set. */
    fun getResolvedMarkups(bookId: String): List<MarkupPage> =
        getMarkups(bookId).map { markup -> resolver?.let { ImageCache.inlineImages(markup, it) } ?: markup }

    /** The markup of one file of a book: the pages kept for [bookId] in [format]. */
    fun load(bookId: String, format: String): List<MarkupPage> =
        getMarkups(bookId).filter { it.format.equals(format, ignoreCase = true) }

    fun findMarkup(bookId: String, format: String, page: Int): MarkupPage? =
        getMarkups(bookId).firstOrNull { it.format.equals(format, ignoreCase = true) && it.pageIndex == page }

    /** Replaces any markup sharing the same format-page pair, drops empty markups,
     *  sorts by format and page, then stores the result. */
    fun saveMarkup(bookId: String, markup: MarkupPage) {
        // Format matches ignore case, so a "PDF" page 3 replaces a "pdf" page 3.
        val existing = getMarkups(bookId)
            .filterNot { it.format.equals(markup.format, ignoreCase = true) && it.pageIndex == markup.pageIndex }
        val updated = existing + markup
        val cleaned = updated
            .filterNot { it.isEmpty }
            .sortedWith(compareBy({ it.format }, { it.pageIndex }))

        // A book left with no markups is removed from the map, not stored as an empty list.
        markupsByBook = if (cleaned.isEmpty()) markupsByBook - bookId
        else markupsByBook + (bookId to cleaned.map { it.jsonObject })
        // The whole map is rewritten on every save.
        jsonStore.save(markupsByBook)
    }

    private val editStore = JsonFileStore(
        File(AppDirectories.stateDir, "markup-edits.json"),
        MapSerializer(String.serializer(), ListSerializer(String.serializer())),
    ) { emptyMap() }

    /** Pages inserted into and deleted from each book's document, oldest first. */
    val markupEdits = EditLog()

    /** The page changes of each book and format, kept so that markup made before them can follow. */
    inner class EditLog {
        private var edits: Map<String, List<String>> = editStore.load()

        /** Remembers [edit] made to the pages of [bookId] in [format]. */
        fun record(bookId: String, format: String, edit: Edit) {
            val key = "$bookId|${format.lowercase()}"
            val entry = when (edit) {
                is Edit.Inserted -> "inserted:${edit.at}"
                is Edit.Deleted -> "deleted:${edit.index}"
            }
            edits = edits + (key to (edits[key].orEmpty() + entry))
            editStore.save(edits)
        }

        /** The page changes recorded for [bookId] in [format], oldest first. */
        fun of(bookId: String, format: String): List<Edit> =
            edits["$bookId|${format.lowercase()}"].orEmpty().mapNotNull { entry ->
                val index = entry.substringAfter(':').toIntOrNull() ?: return@mapNotNull null
                when (entry.substringBefore(':')) {
                    "inserted" -> Edit.Inserted(index)
                    "deleted" -> Edit.Deleted(index)
                    else -> null
                }
            }
    }
}
