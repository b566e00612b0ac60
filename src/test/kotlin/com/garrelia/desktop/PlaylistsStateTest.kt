/*
 * Tests PlaylistsState, which keeps playlists in a JSON file, with cover images in a
 * PlaylistCovers folder beside it. The first test edits a playlist and then opens a new
 * PlaylistsState on the same file, so its checks cover what was written to disk. The other tests
 * cover fresh ids for items added more than once, names that are ignored, moves out of range, and
 * covers that are deleted along with their playlist.
 */
package com.garrelia.desktop

import com.garrelia.core.media.PlaylistItem
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlaylistsStateTest {
    @TempDir
    lateinit var dir: File

    /**
     * Every item has the same book and a 60-second duration; only the title and file name change.
     */
    private fun item(title: String) = PlaylistItem(book = "local:\u001Fbook", file = "$title.mp3", title = title, duration = 60.0)

    @Test
    fun `a playlist is made, filled, ordered and kept across a restart`() {
        val file = File(dir, "playlists.json")
        val store = PlaylistsState(file)
        val mix = store.createPlaylist("  Mix  ", listOf(item("a")))
        store.appendItems(listOf(item("b"), item("c")), mix.id)
        // Starting from a, b, c, moving index 2 to 0 gives c, a, b; removing index 1 then leaves
        // c, b.
        store.moveItem(2, 0, mix.id)
        store.removeItem(1, mix.id)
        store.renamePlaylist(mix.id, "Evening")

        // A new PlaylistsState on the same file stands for a restart, so only what was saved is
        // seen.
        val reloaded = PlaylistsState(file).findPlaylist(mix.id)
        assertNotNull(reloaded)
        assertEquals("Evening", reloaded.name)
        assertEquals(listOf("c", "b"), reloaded.items.map { it.title })
        // Two items of 60 seconds each give a total of 120.
        assertEquals(120.0, reloaded.totalDuration)
    }

    @Test
    fun `copies added to a playlist get ids of their own, and blank names are not taken`() {
        val store = PlaylistsState(File(dir, "p.json"))
        val shared = item("a")
        val one = store.createPlaylist("One", listOf(shared))
        // The same item is added a second time, so the playlist holds two copies of it.
        store.appendItems(listOf(shared), one.id)
        val items = store.findPlaylist(one.id)!!.items
        assertEquals(2, items.size)
        assertNotEquals(items[0].id, items[1].id)
        // Each copy gets its own id, and neither keeps the id of the item passed in.
        assertTrue(items.none { it.id == shared.id })

        // A name made only of spaces is ignored, and the old name stays.
        store.renamePlaylist(one.id, "   ")
        assertEquals("One", store.findPlaylist(one.id)!!.name)
        // A move out of the list leaves the order as it was.
        store.moveItem(0, 5, one.id)
        assertEquals(items.map { it.id }, store.findPlaylist(one.id)!!.items.map { it.id })
    }

    @Test
    fun `a cover is stored beside the playlists and goes with its playlist`() {
        val store = PlaylistsState(File(dir, "p.json"))
        val list = store.createPlaylist("Covered")
        val before = store.coverVersion
        // The cover is stored as a file, and coverVersion increases so anything showing it can
        // tell it changed.
        store.saveCover(byteArrayOf(1, 2, 3), list.id)
        val cover = store.getCoverFile(list.id)
        assertNotNull(cover)
        // Cover files go in a PlaylistCovers folder next to the playlists file.
        assertEquals(File(dir, "PlaylistCovers"), cover.parentFile)
        assertTrue(store.coverVersion > before)
        store.deletePlaylist(list.id)
        // Deleting a playlist also removes its cover file.
        assertNull(store.getCoverFile(list.id))
        assertNull(store.findPlaylist(list.id))
    }
}
