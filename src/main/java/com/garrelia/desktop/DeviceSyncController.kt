package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.export.TaskQueue
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookReader
import com.garrelia.core.readers.DeviceArrival
import com.garrelia.core.readers.DeviceBookMemory
import com.garrelia.core.readers.DeviceSendManager
import com.garrelia.core.readers.IncompleteBookException
import com.garrelia.core.support.LockedFeature
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the e-reader connection: tracks pending arrivals, sends books and covers to the reader, and imports the books it delivers.
 */
internal class DeviceSyncController(
    private val service: LibraryController,
) {
    /** The device-book memory, persisted as JSON in the state directory. */
    private val memoryStore = JsonFileStore(
        AppDirectories.stateDir.resolve("device-books.json"),
        DeviceBookMemory.serializer(),
        fallback = { DeviceBookMemory() },
    )

    /** Bumped on every reader change so Compose recomposes whatever reads it. */
    var progress by mutableIntStateOf(0)
        private set

    /** The last status reported by the reader. */
    var statusText by mutableStateOf<String?>(null)

    /** A library book picked to send to the reader. */
    var selectedBook by mutableStateOf<BookRecord?>(null)

    /** An imported file picked to send to the reader. */
    var pendingImport by mutableStateOf<ImportedItem?>(null)

    /** A pending arrival that needs a library choice before it lands. */
    var arrival by mutableStateOf<DeviceArrival?>(null)

    /** A pending arrival that the chosen library matches to a book already there, with the library key and the matching book. */
    var arrivalTriple by mutableStateOf<Triple<DeviceArrival, String, BookRecord>?>(null)

    /** Whether the first look at the devices' books has finished. */
    var isLoaded by mutableStateOf(false)
        private set

    val readers: DeviceSendManager = DeviceSendManager({
        // Null while readers are disabled.
        service.navigationState.client.takeIf { service.navigationState.isSignedIn }
    }, object : BookReader {
        // Whether this account may send; the server refuses an account without support.
        override fun isReady(): Boolean = service.navigationState.isSignedIn

        // Books are taken in at once only while the window is open.
        override fun isOpen(): Boolean = !service.exiting

        override fun close() {
            service.scope.launch { service.showLockedFeature(LockedFeature.deviceBooks) }
        }

        override suspend fun exportBook(
            record: BookRecord,
            highlightLines: List<String>,
            includeRoundTrip: Boolean,
            directory: File,
        ): File {
            // One ZIP with the cover; the notes go in when asked for.
            val result = saveBookFiles(service, record, highlightLines, directory, true, true, includeRoundTrip)
            // Exactly one file is expected; zero or several raise IncompleteBookException with the
            // first error or a generic message.
            return result.files.singleOrNull() ?: throw IncompleteBookException(
                result.failures.firstOrNull() ?: Localizer.localize("The book could not be prepared."),
            )
        }

        override suspend fun loadBookBytes(record: BookRecord): ByteArray? {
            val original = fetchCover(service, record) ?: return null
            // Decoding and re-encoding are CPU-bound, so they run off the caller's dispatcher.
            return withContext(Dispatchers.Default) { CoverCompressor.compressCover(original) }
        }

        override suspend fun readText(file: File): String = withContext(Dispatchers.IO) {
            service.libraryRepository.importFile(file, true).fileName
        }

        // Always reports success.
        override fun seekTo(fraction: Long): Boolean = true

        override fun setLocation(location: String) {
            service.scope.launch { statusText = location }
        }

        override fun getSettings(): TaskQueue = service.storageRepository

        // The directory is created on every access if absent.
        override fun getFile(): File = File(AppDirectories.dataDir, "device-books").apply { mkdirs() }
    }, memoryStore.load(), onMemoryChanged = { memoryStore.save(it) })

    init {
        // The bump goes through service.scope rather than running on the listener's thread.
        readers.onChanged = { service.scope.launch { progress++ } }
        // Runs on IO; any failure during initialization is swallowed.
        service.scope.launch(Dispatchers.IO) { runCatching { readers.refreshDevices() }; isLoaded = true }
    }

    /** Reads [progress] first so Compose re-reads this whenever the reader reports a change. */
    val isReaderActive: Boolean
        get() = progress.let { readers.isReadersEnabled }

    /** Picks a book to send while the reader is connected; otherwise hands over to the device-books feature screen. Shared by the reading and library views. */
    fun onBookSelected(record: BookRecord) {
        if (readers.isReadersEnabled) selectedBook = record else service.showLockedFeature(LockedFeature.deviceBooks)
    }

    fun onImportSelected(item: ImportedItem) {
        if (readers.isReadersEnabled) pendingImport = item else service.showLockedFeature(LockedFeature.deviceBooks)
    }

    /** Routes a landed arrival: with a single library it is imported straight away; with several, a library choice is asked for first. */
    fun onArrival(arrival: DeviceArrival) {
        // Clears the reader's current arrival before routing, whichever branch follows.
        readers.arrival = null
        val choices = getLibraryChoices()
        // The list always starts with the local library, so choices[0] exists; with only that
        // entry the arrival goes straight to the local library.
        if (choices.size > 1) this.arrival = arrival else importArrival(arrival, choices[0].first)
    }

    /** Imports a pending arrival into the library [libraryKey]. Unless [keepBothCopies], a matching book already in that library is offered first instead. */
    fun importArrival(arrival: DeviceArrival, libraryKey: String, keepBothCopies: Boolean = false) {
        if (!keepBothCopies) {
            // Only books already in the chosen library count as duplicates.
            val books = service.recentBooks.filter { service.deviceLibraryStore.belongsTo(libraryKey, it) }
            val match = readers.findMatchingBook(arrival, books)
            if (match != null) {
                // Nothing is imported yet; the caller must call again with keepBothCopies to add a
                // second copy.
                arrivalTriple = Triple(arrival, libraryKey, match)
                return
            }
        }
        service.scope.launch {
            val item = service.libraryRepository.items.value.firstOrNull { it.fileName == arrival.itemID }
            if (item == null) {
                readers.setStatusMessage(
                    Localizer.localize(
                        "“%1\$@” is no longer in Imported Files.",
                        arrival.title,
                    ),
                )
                readers.removeArrival(arrival)
                return@launch
            }
            // Snapshot of ids taken before the scan, so the new book is whichever id was absent
            // here.
            val before = service.recentBooks.map { it.id }.toSet()
            val result = BookImporter.scanFiles(service, listOf(item.file))
            // No new id means the scan added nothing; the first not-added reason is shown, or a
            // generic one.
            val imported = service.recentBooks.firstOrNull { it.id !in before } ?: run {
                val message = result.notAdded.firstOrNull()
                    ?: Localizer.localize(
                        "“%1\$@” could not be added.",
                        arrival.title,
                    )
                readers.setStatusMessage(message)
                return@launch
            }
            // Moves the books that were not in the snapshot into the chosen library.
            LibraryActions.reassignLocalBooks(service, before, libraryKey)
            service.libraryRepository.deleteItem(item)
            readers.removeArrival(arrival)
            // Prefers the record now in recentBooks, which reflects the reassignment, and falls
            // back to the one found before it.
            service.setCurrentBook(service.recentBooks.firstOrNull { it.id == imported.id } ?: imported)
        }
    }

    fun syncLibrary() {
        if (service.navigationState.isSignedIn) {
            // Does nothing while readers are disabled.
            service.scope.launch { readers.receivePendingBooks() }
        }
    }

    /** The libraries an arrival can land in, as key to display name pairs; the local library comes first. */
    @JvmName("libraryChoicesOf")
    fun getLibraryChoices(): List<Pair<String, String>> = buildList {
        add("local:" to Localizer.localize("Local Library"))
        service.deviceLibraryStore.getLibraries().forEach { add(it.localKey to it.name) }
    }

    fun restartReaders() = readers.cleanUpFiles()

    /** The first look starts with this controller; nothing more to start here. */
    fun ensureLoaded() = Unit

    /** Reads [progress], so a composable that calls this recomposes on every change. */
    fun observeChanges(): Int = progress

    /** The send manager, under the names the screens read it by. */
    val deviceSend: DeviceSendManager get() = readers
    val bookReceiver: DeviceSendManager get() = readers
    val value: DeviceSendManager get() = readers

    /** The libraries an arrival can land in, as [getLibraryChoices] lists them. */
    val libraryChoices: List<Pair<String, String>> get() = getLibraryChoices()

    /** Shows the send dialog for [record], or closes it with null. */
    fun showRecord(record: BookRecord?) {
        selectedBook = record
    }

    /** Shows the send dialog for an imported file, or closes it with null. */
    fun showItem(item: ImportedItem?) {
        pendingImport = item
    }

    /** Shows the library choice for [arrival], or closes it with null. */
    fun showArrival(arrival: DeviceArrival?) {
        this.arrival = arrival
    }

    /** Takes [arrival] into a library, as [onArrival] routes it. */
    fun openArrival(arrival: DeviceArrival) = onArrival(arrival)

    private fun DeviceSendManager.setStatusMessage(message: String) {
        statusMessage = message
    }

    private companion object CoverCompressor {
        /** The largest cover, in bytes, sent to the reader. */
        private const val maxArcCoverBytes = 61_440

        /** Returns [bytes] when they already fit within [maxArcCoverBytes]; otherwise downscales the image (longest side 200 px) and re-encodes it as JPEG. `null` when the image can't be read or still doesn't fit. */
        fun compressCover(bytes: ByteArray): ByteArray? {
            // Covers already within the limit are passed through untouched, with no decode or
            // re-encode.
            if (bytes.size <= maxArcCoverBytes) return bytes
            val source = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
            // Never upscales, and the max with 1 avoids dividing by zero. For example, 800×1200
            // gives scale 200/1200 ≈ 0.167, so 133×200.
            val scale = minOf(1.0, 200.0 / maxOf(source.width, source.height, 1))
            val width = (source.width * scale).toInt().coerceAtLeast(1)
            val height = (source.height * scale).toInt().coerceAtLeast(1)
            // RGB with no alpha channel, since JPEG stores none; transparent areas come out
            // opaque.
            val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = scaled.createGraphics()
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            g.drawImage(source, 0, 0, width, height, null)
            g.dispose()
            val outputStream = ByteArrayOutputStream()
            ImageIO.write(scaled, "jpg", outputStream)
            val out = outputStream.toByteArray()
            // Downscaling alone may not bring the JPEG under the limit; the result is then null
            // rather than an oversized cover.
            return out.takeIf { it.size <= maxArcCoverBytes }
        }
    }
}
