/*
 * Exercises CacheStore, which gets its folders per category from a locations function and the
 * categories to handle from a list. Sizes are summed per category over every file, hidden ones
 * included. Items are listed one level down, without hidden files. A user category refuses both
 * clearing and deleting, while other categories are emptied but kept. Temporary folders are
 * removed whole once their newest file is old enough.
 */
package com.garrelia.core.store

import com.garrelia.core.store.CacheStore.CacheCategory
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CacheStoreTest {
    /**
     * Each test instance gets its own root, which is deleted after every test.
     */
    private val root: File = Files.createTempDirectory("servers-cache").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * Writes zero-filled files of the given byte sizes. The final mkdirs makes the folder exist
     * even when no files are given.
     */
    private fun place(name: String, vararg files: Pair<String, Int>): File {
        val dir = File(root, name)
        for ((path, size) in files) {
            File(dir, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size))
        }
        dir.mkdirs()
        return dir
    }

    @Test
    fun `sizes are read per category and clearing a cache keeps the user's own files`() {
        // The covers size is 300 + 200 + 5 = 505 bytes, as checked below.
        val covers = place("covers", "a/1.img" to 300, "a/2.img" to 200, ".hidden" to 5)
        val downloads = place("downloads", "book.epub" to 1000)
        val library = place("library", "mine.epub" to 700)
        val store = CacheStore(
            locations = { category ->
                when (category) {
                    CacheCategory.covers -> listOf(covers)
                    // The second folder is never created, so it adds nothing to the downloads
                    // total.
                    CacheCategory.downloads -> listOf(downloads, File(root, "missing"))
                    CacheCategory.localLibrary -> listOf(library)
                    else -> emptyList()
                }
            },
            categories = listOf(CacheCategory.covers, CacheCategory.downloads, CacheCategory.localLibrary),
        )

        // Hidden files count in the size, a missing place counts nothing.
        assertEquals(
            mapOf(CacheCategory.covers to 505L, CacheCategory.downloads to 1000L, CacheCategory.localLibrary to 700L),
            store.sizesByCategory(),
        )
        // Covers are listed file by file, one level down, largest first; hidden files are not items.
        assertEquals(listOf("1.img", "2.img"), store.itemsOf(CacheCategory.covers) { _, _ -> null }.map { it.name })
        // Of the three categories given, only localLibrary counts as the user's own.
        assertEquals(listOf(CacheCategory.localLibrary), store.userCategories)

        // Both clearing and single deletes are refused for a user category, and the file stays on
        // disk.
        assertFailsWith<CacheStore.UserDataException> { store.clearCategory(CacheCategory.localLibrary) }
        val mine = store.itemsOf(CacheCategory.localLibrary) { _, _ -> null }.single()
        assertFailsWith<CacheStore.UserDataException> { store.deleteItem(mine, CacheCategory.localLibrary) }
        assertTrue(File(library, "mine.epub").exists())

        // Covers is not a user category, so clearing goes ahead.
        store.clearCategory(CacheCategory.covers)
        // The place itself stays, emptied, hidden files too.
        assertTrue(covers.isDirectory)
        // Nothing is left in the folder, not even the hidden file.
        assertEquals(0, covers.listFiles()!!.size)
        assertEquals(0L, store.sizesByCategory()[CacheCategory.covers])
    }

    @Test
    fun `stale temporary places go whole, judged by their newest file`() {
        val old = place("tmp-old", "a.bin" to 1, "b.bin" to 1)
        val mixed = place("tmp-mixed", "a.bin" to 1, "b.bin" to 1)
        val now = System.currentTimeMillis()
        val hour = 60L * 60 * 1000
        // Makes every file and the folder itself 49 hours old.
        old.walkTopDown().forEach { it.setLastModified(now - 49 * hour) }
        File(mixed, "a.bin").setLastModified(now - 100 * hour)
        // The newest file in mixed is 47 hours old, so the cut-off lies above 47 hours and at most
        // 49.
        File(mixed, "b.bin").setLastModified(now - 47 * hour)
        // Positional arguments: first the locations function, then the category list.
        val store = CacheStore({ if (it == CacheCategory.temporary) listOf(old, mixed) else emptyList() }, listOf(CacheCategory.temporary))

        // The current time is passed in, so the ages set above are measured against the same
        // instant.
        store.deleteStaleTemporaries(now = now)

        assertFalse(old.exists())
        // One recent file keeps the whole place, its old file included.
        assertTrue(File(mixed, "a.bin").exists())
    }
}
