/*
 * Builds a reading list and a wishlist from the controller's books and pushes each one only when
 * its signature differs from the one stored after the last push. Each list signature comes from
 * book keys paired with timestamps and is saved to a JSON state file. Covers are shrunk to JPEG
 * before upload. A mutex serialises the syncs and the resets of the stored signatures. Cover
 * bitmaps fetched back from the server are cached per key.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookFileSelector
import com.garrelia.core.readers.CoverHasher
import com.garrelia.core.readers.ReadersReadBook
import com.garrelia.core.readers.ReadersSync
import com.garrelia.core.readers.getCover
import com.garrelia.core.readers.uploadReadingList
import com.garrelia.core.readers.uploadWantList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.jetbrains.skia.Image
import java.io.ByteArrayOutputStream
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Pushes the reading list and the wishlist to a Readers server (see
 * [com.garrelia.core.readers.ReadersSync]), up to 15 books each, and only
 * when a list differs from what was last pushed.
 */
class DesktopReadingLists(private val app: LibraryController) {

    /**
     * Holds the signatures of the lists last pushed, so a restart does not re-upload unchanged
     * lists.
     */
    private val sentStore = JsonFileStore(File(AppDirectories.stateDir, "reading-shared.json"), Sent.serializer()) { Sent() }
    /**
     * Guards the load, compare and save cycle on sentStore so overlapping syncs and resets cannot
     * interleave.
     */
    private val mutex = Mutex()
    // Cover bitmaps keyed by book key; null means "no cover" (still cached).
    private val bitmapCache = mutableMapOf<String, ImageBitmap?>()

    fun syncIfLoggedIn() {
        if (!app.readers.isSignedIn) return
        // Any failure is swallowed; the next call simply tries again.
        app.scope.launch { runCatching { syncAll() } }
    }

    fun pushSentIfLoggedIn() {
        if (!app.readers.isSignedIn) return
        app.scope.launch {
            // Forget what was sent so both lists are pushed again.
            mutex.withLock { sentStore.save(Sent()) }
            // Called after the lock is released, because kotlinx Mutex is not reentrant and
            // syncAll takes it again.
            runCatching { syncAll() }
        }
    }

    private suspend fun syncAll() = mutex.withLock {
        val byKey = app.allBooks.associateBy { it.key }
        // Keys missing from allBooks are dropped before take(15), so up to 15 existing books
        // remain, most recently read first.
        val reading = app.readingPlaces.entries
            .sortedByDescending { it.value.at }
            .mapNotNull { (k, place) -> byKey[k]?.let { book -> book to place.at } }
            .take(15)
        // Wishlist: recent books whose files are all highlightable, newest update first.
        val wants = app.recentBooks
            .filter { it.files.all { file -> file.isCalibreHighlights } }
            .sortedByDescending { it.updatedAt ?: 0L }
            .take(15)
            .map { book -> book to (book.updatedAt ?: 0L) }

        var sent = sentStore.load()
        // Any change in membership, order or timestamp changes the signature; re-reading one book
        // moves it to the front and triggers a full re-upload.
        val readingSig = CoverHasher.joinEntries(reading.map { (b, at) -> b.key to at })
        if (readingSig != sent.reading) {
            val client = app.readers.client
            // Fully shared books yield null and are left out, so the uploaded list can be shorter
            // than the signed one.
            val books = reading.mapNotNull { (book, readAt) -> uploadBook(book, readAt) }
            uploadReadingList(client, books)
            sent = sent.copy(reading = readingSig)
            // Saved per list, so a failure while uploading wants does not resend the reading list;
            // a failed upload leaves the old signature and retries next time.
            sentStore.save(sent)
        }
        val wantsSig = CoverHasher.joinEntries(wants.map { (b, at) -> b.key to at })
        if (wantsSig != sent.wants) {
            val client = app.readers.client
            val books = wants.mapNotNull { (book, readAt) -> uploadBook(book, readAt) }
            uploadWantList(client, books)
            sent = sent.copy(wants = wantsSig)
            sentStore.save(sent)
        }
    }

    private suspend fun uploadBook(book: BookRecord, readAt: Long): ReadersReadBook? {
        val key = BookFileSelector.recordKey(book)
        // Fully shared books are skipped entirely; others pass through applySharing before upload.
        if (app.readers.sharingStore.isFullyShared(key)) return null
        return app.readers.sharingStore.applySharing(
            ReadersReadBook(
                key = key,
                title = book.title,
                authors = book.authors,
                readAt = readAt,
                cover = readCoverBytes(book),
            ),
        )
    }

    private suspend fun readCoverBytes(book: BookRecord): ByteArray? = withContext(Dispatchers.IO) {
        val bytes = runCatching { app.loadCoverBytes(book) }.getOrNull() ?: return@withContext null
        runCatching {
            // ImageIO.read returns null for formats it cannot decode, giving no cover.
            val src = ImageIO.read(bytes.inputStream()) ?: return@runCatching null
            val out = minOf(200, src.width)
            // Height keeps the aspect ratio: 800x1200 becomes 200x300, and 150x100 stays as is. A
            // 1000x2 strip would round to 0, hence the floor of 1.
            val scaledH = ((src.height * out).toDouble() / src.width).toInt().coerceAtLeast(1)
            // An RGB buffer has no alpha channel, which JPEG cannot store.
            val img = BufferedImage(out, scaledH, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            // Scale into an RGB buffer and encode it as JPEG.
            g.drawImage(src.getScaledInstance(out, scaledH, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }.getOrNull()
    }

    /** Cover bitmap for a given book key (cached; null = no cover). */
    suspend fun loadBitmap(key: String): ImageBitmap? {
        // Checks membership rather than the value, so cached nulls, including failed fetches, are
        // returned without refetching.
        if (key in bitmapCache) return bitmapCache[key]
        val bmp = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = getCover(app.readers.client, key)
                Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }.getOrNull()
        }
        bitmapCache[key] = bmp
        return bmp
    }

    /**
     * Stores the last pushed signature of each list.
     */
    @Serializable
    private data class Sent(val reading: String = "", val wants: String = "")
}
