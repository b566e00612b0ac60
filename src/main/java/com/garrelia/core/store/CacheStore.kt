package com.garrelia.core.store

import com.garrelia.core.localization.Localizer
import java.io.File

/**
 * What is kept on this device, by category, so each category's size can be read,
 * its items listed, and a cache category cleared without touching what is the
 * user's own. The platform supplies the directories of each category.
 */
class CacheStore(
    private val locations: (CacheCategory) -> List<File>,
    /** The categories this device keeps. */
    val categories: List<CacheCategory>,
) {

    /** A category of stored files, with the name and explanation shown for it. */
    enum class CacheCategory {
        downloads,
        onlinePDFs,
        voices,
        translationModels,
        hearingModels,
        readingHelperModel,
        readerFonts,
        unwatermarked,
        converted,
        covers,
        readAlong,
        readAloud,
        linkedReading,
        textIndex,
        webCaches,
        otherCaches,
        temporary,
        readingEngine,
        localLibrary,
        yourFonts,
        imported,
        readingLooks,
        notes,
        chats,
        catalogs;

        /**
         * Any category not in this set counts as a cache, so a new constant is clearable unless it
         * is added here.
         */
        val isCache: Boolean get() = this !in setOf(localLibrary, yourFonts, imported, readingLooks, notes, chats, catalogs)

        val label: String
            get() = when (this) {
                downloads -> Localizer.localize("Downloaded books")
                onlinePDFs -> Localizer.localize("Pages of PDFs read online")
                voices -> Localizer.localize("Natural voices")
                translationModels -> Localizer.localize("Translation languages")
                hearingModels -> Localizer.localize("Speech recognition")
                readingHelperModel -> Localizer.localize("Reading helpers’ model")
                readerFonts -> Localizer.localize("Fonts prepared for books")
                unwatermarked -> Localizer.localize("Copies without watermarks")
                converted -> Localizer.localize("Films and sound converted to play")
                covers -> Localizer.localize("Covers")
                readAlong -> Localizer.localize("Read Along timings")
                readAloud -> Localizer.localize("Pages recognised to read aloud")
                linkedReading -> Localizer.localize("Books read together")
                webCaches -> Localizer.localize("Web pages")
                otherCaches -> Localizer.localize("Lists, reviews and font lists")
                textIndex -> Localizer.localize("Full-text search index")
                temporary -> Localizer.localize("Temporary files")
                readingEngine -> Localizer.localize("Reading engine")
                localLibrary -> Localizer.localize("Books on this device")
                yourFonts -> Localizer.localize("Your fonts")
                imported -> Localizer.localize("Imported files")
                readingLooks -> Localizer.localize("Reading presets and pictures")
                notes -> Localizer.localize("Notes, markup and recordings")
                chats -> Localizer.localize("Chats and clubs")
                catalogs -> Localizer.localize("Library lists")
            }

        val description: String
            get() = when (this) {
                downloads -> Localizer.localize("Books downloaded from your libraries. They stay there and can be downloaded again.")
                onlinePDFs -> Localizer.localize("The pages read of large PDFs read from a server, kept so they open at once next time. Removed, they are fetched again when read.")
                voices -> Localizer.localize("Read Aloud's natural voices. They can be downloaded again in Read Aloud's settings.")
                translationModels -> Localizer.localize("The languages Translate downloaded to translate on this computer. They are downloaded again when next asked for.")
                hearingModels -> Localizer.localize("The speech recognition Read Along downloaded to find an audiobook’s words on the page. It is downloaded again when next asked for.")
                readingHelperModel -> Localizer.localize("The model that works out Recap So Far, Who’s Who, Ask the Book and Explain on this computer. Removed, they are not offered until it is downloaded again in Settings › Reading Helpers.")
                readerFonts -> Localizer.localize("Copies of fonts made for the pages. They are made again when a book needs them.")
                unwatermarked -> Localizer.localize("PDFs with their watermarks hidden. They are made again when such a PDF is opened.")
                converted -> Localizer.localize("Films, sound and Print Replica books converted to be played or shown. They are converted again when opened.")
                covers -> Localizer.localize("Book covers shown in lists. They are fetched again.")
                readAlong -> Localizer.localize("Where the words of each book are in its audiobook, as heard. Read Along hears them again, taking a little longer to start.")
                readAloud -> Localizer.localize("Text recognised on pages of scanned books. It is recognised again when read aloud.")
                linkedReading -> Localizer.localize("Sentences translated and lined up between books read together. They are lined up again, more slowly.")
                webCaches -> Localizer.localize("Pages, pictures and files kept by the web views and downloads.")
                otherCaches -> Localizer.localize("Home's lists, reviews and the Google Fonts list. They are fetched again.")
                textIndex -> Localizer.localize("The text of books indexed for Full-Text Search. Books are indexed again when you ask for it.")
                temporary -> Localizer.localize("Files made to share, send, import or convert. Those of a couple of days ago and more go by themselves.")
                readingEngine -> Localizer.localize("Chromium, which lays out books as the iPhone, iPad and Android apps do. Removed, books open in Calibre Reader’s own pages until it is downloaded again.")
                localLibrary -> Localizer.localize("The Local Library and the other libraries on this device. Delete books in the library.")
                yourFonts -> Localizer.localize("Fonts you added. Remove them in Tools › Fonts.")
                imported -> Localizer.localize("Files shared with the app. Remove them in Imported Files.")
                readingLooks -> Localizer.localize("Your reading presets and reader pictures.")
                notes -> Localizer.localize("Your notes, highlights, markup, pictures and recordings on pages.")
                chats -> Localizer.localize("Messages and clubs of Readers kept on this device.")
                catalogs -> Localizer.localize("The book lists of your libraries, kept to browse offline.")
            }
    }

    /** The kept categories that hold caches, which may be cleared. */
    val cacheCategories: List<CacheCategory> get() = categories.filter { it.isCache }

    /** The kept categories that hold the user's own files. */
    val userCategories: List<CacheCategory> get() = categories.filter { !it.isCache }

    /** The places a category is kept in; none where this store does not keep the
     *  category. */
    fun locationsOf(category: CacheCategory): List<File> =
        if (category in categories) locations(category) else emptyList()

    /** The items of a category: the visible entries of each of its places, or the
     *  place itself for the categories kept whole, largest first, then by name. */
    fun itemsOf(
        category: CacheCategory,
        name: (CacheCategory, File) -> String?,
    ): List<CacheItem> = buildList {
        // Items from every place go into one list, sorted by size, largest first; equal sizes are
        // then ordered by name descending, Z before A.
        for (root in locationsOf(category)) {
            // A place that does not exist adds nothing, so a category with no existing places
            // gives an empty list.
            if (!root.exists()) continue
            // Flat categories show each place as one item, even a directory. Every other directory
            // shows its entries as items.
            val items = if (root.isDirectory && category !in flatCategories) {
                // A directory that cannot be listed gives no items. Hidden entries are not listed,
                // but sizeOf counts them, so a category's total can exceed the sum of its items.
                root.listFiles()?.filter { !it.name.startsWith(".") } ?: emptyList()
            } else listOf(root)
            // Each file in a covers directory is an item of its own.
            val entries = if (category == CacheCategory.covers) {
                // This goes one level down. An entry of a covers subdirectory that is itself a
                // directory stays a single item.
                items.flatMap { if (it.isDirectory) it.listFiles()?.filter { f -> !f.name.startsWith(".") } ?: emptyList() else listOf(it) }
            } else items
            for (file in entries) {
                add(
                    CacheItem(
                        file = file,
                        name = name(category, file) ?: file.name,
                        bytes = FileStats.sizeOf(file),
                        modified = file.lastModified().takeIf { it > 0 },
                    ),
                )
            }
        }
    }.sortedWith(compareByDescending<CacheItem> { it.bytes }.thenByDescending { it.name })

    /** The total size of each kept category. */
    fun sizesByCategory(): Map<CacheCategory, Long> =
        categories.associateWith { category -> locationsOf(category).sumOf { FileStats.sizeOf(it) } }

    /** One item of a category: its file, its shown name, its size in bytes and its
     *  modification time where known. */
    data class CacheItem(
        val file: File,
        val name: String,
        val bytes: Long,
        val modified: Long?,
    )

    /** Thrown when asked to delete what is the user's own rather than a cache. */
    class UserDataException : Exception("This is yours: delete it where it is kept.")

    /**
     * The check uses the category passed in. The item's file is not compared with that category's
     * places, so callers must pass the category the item was listed under.
     */
    fun deleteItem(item: CacheItem, category: CacheCategory) {
        /**
         * The text index is a cache but its items are refused here, as for user categories.
         * clearCategory instead returns quietly for it.
         */
        if (!category.isCache || category == CacheCategory.textIndex) throw UserDataException()
        /**
         * A partial failure raises nothing; whatever could not be deleted stays.
         */
        item.file.deleteRecursively()
    }

    fun clearCategory(category: CacheCategory) {
        // User categories throw. The text index, though a cache, returns without deleting
        // anything.
        if (!category.isCache) throw UserDataException()
        // The text index is not cleared here.
        if (category == CacheCategory.textIndex) return
        for (root in locationsOf(category)) {
            if (!root.exists()) continue
            // Unlike itemsOf, this also deletes hidden entries.
            if (root.isDirectory && category !in flatCategories) {
                // Empty the place, keeping the directory itself.
                root.listFiles()?.forEach { it.deleteRecursively() }
            } else {
                // Flat places and places that are plain files are removed themselves, so the
                // platform must make them again before use.
                root.deleteRecursively()
            }
        }
    }

    /** Deletes the temporary places last modified more than [maxAgeMillis] before
     *  [now] (two days by default). */
    fun deleteStaleTemporaries(
        maxAgeMillis: Long = 2L * 24 * 60 * 60 * 1000,
        now: Long = System.currentTimeMillis(),
    ) {
        // Whole places are judged and deleted, never single files inside one.
        for (place in locationsOf(CacheCategory.temporary)) {
            // Age is taken from a place's newest file, so one recent file keeps the whole place.
            // With the default 172,800,000 ms, a place whose newest file is 49 hours old goes and
            // one at 47 hours stays. A time read as 0 counts as older than any age.
            if (place.exists() && now - FileStats.lastModifiedOf(place) > maxAgeMillis) {
                place.deleteRecursively()
            }
        }
    }

    /**
     * Named so that the size and time helpers read as FileStats.sizeOf and
     * FileStats.lastModifiedOf.
     */
    companion object FileStats {
        /** Categories whose places are listed and cleared whole rather than by their
         *  entries. */
        private val flatCategories = setOf(CacheCategory.temporary, CacheCategory.readAlong, CacheCategory.readAloud)

        /** The size of a file, or the total of the files under a directory; nothing
         *  for what does not exist. */
        fun sizeOf(file: File): Long = when {
            // Only regular files are counted. Directories add nothing of their own, and an empty
            // directory counts as 0.
            !file.exists() -> 0
            file.isFile -> file.length()
            else -> file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }

        /** When a place was last modified: a directory's most recent file, else its
         *  own time. */
        fun lastModifiedOf(file: File): Long =
            if (file.isFile) file.lastModified()
            else file.walkTopDown().filter { it.isFile }.maxOfOrNull { it.lastModified() } ?: file.lastModified()

        /** A directory's children that pass [predicate], hidden files passed over by
         *  default; none where it cannot be listed. */
        fun listFiltered(file: File, predicate: (File) -> Boolean = { !it.name.startsWith(".") }): List<File> =
            file.listFiles()?.filter(predicate) ?: emptyList()
    }
}
