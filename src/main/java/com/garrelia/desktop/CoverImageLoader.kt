package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.media.ValuePicker
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/**
 * Loads the cover image for the current track. Candidates are the
 * controller's cached cover file (or else its record's cover) and, when
 * [useCache] is set, the image embedded in the entry's file (or else the
 * cover of the entry's book); [ValuePicker.pick] chooses among them.
 * Yields `null` when nothing is picked or loading fails.
 */
internal class CoverImageLoader(
    private val controller: AudioController,
    private val useCache: Boolean,
    private val entry: PlayerState.PlaylistTrack?,
    private val book: PlayerState,
    private val library: LibraryController,
) {
    suspend fun CoroutineScope.runSuspend(): ImageBitmap? {
        // Any read or decode failure gives null instead of propagating out of the loader.
        return runCatching {
                        // A cached cover file wins; the record's cover is loaded only when there
                        // is no title or no cached file.
                        val shelfCover = controller.currentTitle?.let { library.playlistsState.getCoverFile(it)?.readBytes() }
                            ?: controller.currentRecord?.let { library.loadCoverBytes(it) }

                        val embedded = entry?.takeIf { useCache }?.file?.let { MediaScanner.extractThumbnail(it) }
                        // Loaded only when embedding found nothing, so at most one of embedded and
                        // embedBook is non-null.
                        val embedBook = entry?.takeIf { useCache && embedded == null }?.book?.let { library.loadCoverBytes(it) }
                        val picked = ValuePicker.pick(book.tracks.size, embedded, embedBook, shelfCover)
                        picked?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
                    }.getOrNull()
    }
}
