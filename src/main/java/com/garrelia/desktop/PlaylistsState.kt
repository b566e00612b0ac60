package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.Playlist
import com.garrelia.core.media.PlaylistItem
import com.garrelia.core.media.ThumbnailHelper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/**
 * Compose-observable playlist state backed by a file store. Each playlist stores
 * copies of its items with their own ids. Cover images are stored separately
 * under a PlaylistCovers folder next to the playlist file.
 */
class PlaylistsState(private val playlistFile: File) {

    private val store = JsonFileStore(
        file = playlistFile,
        serializer = ListSerializer(Playlist.serializer()),
        fallback = { emptyList() },
    )

    /**
     * Loaded once at construction; afterwards the in-memory list is the source of truth and every
     * change is written back in full.
     */
    var playlists: List<Playlist> by mutableStateOf(store.load())
        private set

    private fun persist() = store.save(playlists)

    var coverVersion: Int by mutableStateOf(0)
        private set

    fun findPlaylist(id: String): Playlist? = playlists.find { it.id == id }

    fun createPlaylist(name: String, initialItems: List<PlaylistItem> = emptyList()): Playlist {
        // Fresh ids so adding to a playlist creates independent copies rather
        // than sharing identity with items in another playlist.
        val safeName = name.trim().ifBlank { Localizer.localize("New Playlist") }
        val items = initialItems.map { it.copy(id = UUID.randomUUID().toString()) }
        val playlist = Playlist(name = safeName, items = items)
        playlists = playlists + playlist
        persist()
        return playlist
    }

    fun renamePlaylist(id: String, name: String) {
        // A blank name leaves the playlist untouched and persists nothing.
        val safeName = name.trim().ifBlank { return }
        updateItem(id) { it.copy(name = safeName) }
    }

    fun appendItems(items: List<PlaylistItem>, playlistId: String) {
        updateItem(playlistId) { p ->
            p.copy(items = p.items + items.map { it.copy(id = UUID.randomUUID().toString()) })
        }
    }

    /**
     * An index outside the list removes nothing, but updatedAt is still bumped and the file
     * rewritten.
     */
    fun removeItem(index: Int, playlistId: String) {
        updateItem(playlistId) { p ->
            p.copy(items = p.items.filterIndexed { i, _ -> i != index })
        }
    }

    fun moveItem(fromIndex: Int, toIndex: Int, playlistId: String) {
        updateItem(playlistId) { p ->
            if (fromIndex !in p.items.indices || toIndex !in p.items.indices) return@updateItem p
            val mutable = p.items.toMutableList()
            mutable.add(toIndex, mutable.removeAt(fromIndex))
            p.copy(items = mutable)
        }
    }

    fun getCoverFile(playlistId: String): File? {
        coverVersion // read to make this composable-reactive
        val file = coverFile(playlistId)
        return if (file.exists()) file else null
    }

    fun saveCover(imageBytes: ByteArray?, playlistId: String) {
        val file = coverFile(playlistId)
        if (imageBytes != null) {
            file.parentFile?.mkdirs()
            // Bytes go to a .part file first, so the cover is replaced only after a complete
            // write. A failed write or move is ignored.
            val tmp = File(file.parentFile, file.name + ".part")
            runCatching {
                tmp.writeBytes(imageBytes)
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } else {
            file.delete()
        }
        // The path never changes, so this counter is what makes getCoverFile readers pick up the
        // new or removed cover.
        coverVersion++
        // Touch updatedAt of this playlist and persist.
        updateItem(playlistId) { it }
    }

    fun deletePlaylist(id: String) {
        playlists = playlists.filterNot { it.id == id }
        coverFile(id).delete()
        coverVersion++
        persist()
    }

    /** Replaces the playlist with [playlistId] by its transformed copy, bumps its updatedAt and persists. */
    private fun updateItem(playlistId: String, transform: (Playlist) -> Playlist) {
        // An unknown id changes nothing, yet the list is still persisted.
        playlists = playlists.map { p ->
            if (p.id != playlistId) p else transform(p).copy(updatedAt = System.currentTimeMillis())
        }
        persist()
    }

    /** Cover file of a playlist under PlaylistCovers next to the playlist file. */
    private fun coverFile(playlistId: String) =
        File(File(playlistFile.parentFile, "PlaylistCovers"), ThumbnailHelper.toJpgName(playlistId))

    // ── The same lists and covers under the names the screens and the player read them by ──
    fun playlists(): List<Playlist> = playlists
    fun playlist(id: String): Playlist? = findPlaylist(id)
    fun addItems(playlistId: String, items: List<PlaylistItem>) = appendItems(items, playlistId)
    fun cover(playlistId: String): File? = getCoverFile(playlistId)
    fun fileFor(playlistId: String): File? = getCoverFile(playlistId)
    fun setCover(imageBytes: ByteArray?, playlistId: String) = saveCover(imageBytes, playlistId)
    /** Bumped when a cover changes, so covers shown are read again. */
    fun count(): Int = coverVersion
    val revision: Int get() = coverVersion
}
