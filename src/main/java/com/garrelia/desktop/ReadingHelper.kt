package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garrelia.core.assistant.AssistantException
import com.garrelia.core.assistant.AssistantModel
import com.garrelia.core.assistant.AssistantModels
import com.garrelia.core.assistant.AssistantReply
import com.garrelia.core.assistant.ReadingHelperManifest
import com.garrelia.core.localization.Localizer
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceDownloader

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads, verifies, loads and serves the reading helpers' on-device model on the desktop.
 *
 * Download and readiness state is kept in Compose state so the UI recomposes when it changes.
 * Downloads go through [VoiceDownloader.fetchVoices].
 */
class ReadingHelper(
    val modelDir: File,
    private val scope: CoroutineScope,
    private val downloader: VoiceDownloader = VoiceDownloader(),
    private val modelUrl: String = VoiceCatalog.baseUrl,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : AutoCloseable {
    /** Bumped whenever the on-disk model files change, so the UI re-reads the readiness. */
    var revision by mutableIntStateOf(0)
        private set
    var manifest by mutableStateOf<ReadingHelperManifest?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /** Fraction 0…1 of the model download that has finished, or null while none is running. */
    var downloadProgress by mutableStateOf<Double?>(null)
        private set

    /** The user-facing message of the most recent failure. */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** Set by `cancel()`. Checked inside the download callback. */
    @Volatile
    private var stopRequested = false

    /** The holder for the installed model folder currently served. */
    private var activeDownload: HelperModelHolder? = null

    private val lock = Any()

    /**
     * Serializes a model download against the stale-file prune: acquired non-blocking by
     * [cleanupIfIdle] (skipped if held), blocking by downloads.
     */
    private val mutex = Mutex()

    /** One implementation backing every reading-helper slot; see [ReadingHelperAssistant]. */
    private val assistantImpl = ReadingHelperAssistant()

    /**
     * Folders of replaced holders that are not yet closed; [cleanupIfIdle] leaves them alone until
     * [removeDownload] drops them.
     */
    private val retainedFiles = mutableSetOf<File>()
    private val job: Job

    /** The model folder currently on disk, or null when none is installed. */
    val modelFile: File?
        get() {
            revision // read so modelFile recomputes when downloads change
            return AssistantModels.findInstalledModel(modelDir)
        }

    /**
     * Whether the installed model is not a usable model folder, so the download should be offered
     * again.
     */
    fun needsRepair(): Boolean {
        val file = modelFile
        return file != null && !AssistantModels.isModelDir(file)
    }

    /** The reading helpers' model, or null when none is installed. */
    val assistant: AssistantModel?
        get() = if (modelFile != null) assistantImpl else null

    init {
        job = scope.launch(Dispatchers.IO) { cleanupIfIdle() }
    }

    /** Whether the files on disk match the fetched manifest. */
    val isModelVerified: Boolean
        get() {
            val m = manifest ?: return false
            val folder = File(AssistantModels.modelsDir(modelDir), m.folder)
            return m.files.keys.all { File(folder, it).isFile }
        }

    /** Prunes stale model files, unless a download holds the mutex. */
    fun cleanupIfIdle() {
        // Non-blocking on purpose: while a download holds the mutex its files may look stale to
        // findStaleEntries, so the prune is skipped rather than waiting or deleting them.
        if (!mutex.tryLock()) return
        try {
            cleanupStaleFiles()
        } finally {
            mutex.unlock()
        }
    }

    /** Requests that an in-progress model download stops at the next safe point. */
    fun cancel() {
        stopRequested = true
    }

    /** The folder that holds the downloaded models, as a list. */
    fun getModelFileList(): List<File> = listOf(AssistantModels.modelsDir(modelDir))

    /**
     * Returns the active-download holder for the current folder, creating it on first use.
     *
     * When the installed folder changed, the old holder's folder is kept from pruning until the
     * holder has closed; then [removeDownload] runs.
     */
    private fun ensureActiveDownload(): HelperModelHolder? {
        val file = AssistantModels.findInstalledModel(modelDir)
        synchronized(lock) {
            val current = activeDownload
            // A new holder is made on first use and whenever the installed folder differs from the
            // served one, including when none is installed (then the holder becomes null).
            if (current == null || current.folder != file) {
                val holder = if (file != null) {
                    HelperModelHolder(file)
                } else null
                activeDownload = holder
                // The replaced holder may still be answering a request, so its folder stays
                // protected from pruning until it closes.
                if (current != null) {
                    retainedFiles.add(current.folder)
                    current.setOnClose { removeDownload(current) }
                }
                return activeDownload
            }
            return current
        }
    }

    /**
     * Runs when a replaced holder has closed: drops the protection of its folder and deletes the
     * folder if it is stale.
     */
    private fun removeDownload(holder: HelperModelHolder) {
        synchronized(lock) {
            retainedFiles.remove(holder.folder)
        }
        // Checked after the protection is dropped: the folder is deleted only if it is still stale
        // then, so a folder that became current again survives.
        if (holder.folder in AssistantModels.findStaleEntries(modelDir)) {
            holder.folder.deleteRecursively()
        }
    }

    /** Re-evaluates serving and prunes files no serving model needs. */
    private fun syncState() {
        ensureActiveDownload()
        cleanupStaleFiles()
    }

    /**
     * Deletes the model files no serving model needs, leaving untouched the retained folders and
     * the active one while it is busy.
     */
    private fun cleanupStaleFiles() {
        val keep = synchronized(lock) {
            // Built under the lock so it matches the holder state; the active folder is kept only
            // while its holder is busy, retained folders always.
            retainedFiles + listOfNotNull(activeDownload?.takeIf { it.busy }?.folder)
        }.toSet()
        AssistantModels.findStaleEntries(modelDir)
            .filter { it !in keep }
            .forEach { it.deleteRecursively() }
    }

    /** Records a failure message unless [force] is set. */
    private fun reportError(force: Boolean, message: String) {
        // A forced call (such as a background check) never overwrites the message shown to the
        // reader.
        if (!force) errorMessage = message
    }

    /**
     * Fetches the manifest of the model the server advertises; once one is known it is returned
     * without asking again. Failures are shown in [errorMessage] unless [force] is set.
     */
    suspend fun fetchManifest(force: Boolean = false): ReadingHelperManifest? {
        // Only a successful manifest is cached; a null result leaves it unset, so the next call
        // asks the server again.
        if (manifest != null) return manifest
        isLoading = true
        // A forced call also leaves an earlier message in place.
        if (!force) errorMessage = null
        try {
            val fetched = withContext(Dispatchers.IO) {
                val request = Request.Builder().url(AssistantModels.manifestPath(modelUrl)).build()
                httpClient.newCall(request).execute().use { response ->
                    if (response.code == 404) {
                        reportError(
                            force, Localizer.localize("The reading helpers\u2019 model is not available yet.")
                        )
                        return@withContext null
                    }
                    if (!response.isSuccessful) {
                        reportError(
                            force, Localizer.localize("The reading helpers\u2019 model could not be looked up.")
                        )
                        return@withContext null
                    }
                    // A missing body is parsed as an empty string rather than failing here.
                    AssistantModels.parseManifest(response.body?.string().orEmpty())
                }
            }
            manifest = fetched
            return fetched
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a lookup failure.
            throw e
        } catch (e: Exception) {
            reportError(force, Localizer.localize("The reading helpers\u2019 model could not be looked up."))
            return null
        } finally {
            isLoading = false
        }
    }

    /**
     * Whether the reader's model is not the one the server advertises. False while none is
     * installed.
     */
    fun isUpdateAvailable(manifest: ReadingHelperManifest): Boolean {
        val file = modelFile ?: return false
        // Only the folder name is compared; a reader with the advertised folder counts as up to
        // date.
        return file.name != manifest.folder
    }

    /** What the download button costs, in the reader's own terms. */
    fun describeUpdate(manifest: ReadingHelperManifest): String =
        if (isUpdateAvailable(manifest)) Localizer.localize(
            "%1\$@ writes better recaps, Who’s Who and answers than the model on this computer now. " +
                    "It is downloaded first, about %2\$@ MB; nothing is sent anywhere. " +
                    "The model here goes on working until the new one is checked and in place; then it is removed.",
            manifest.name, AssistantModels.roundedSizeMb(manifest)
        ) else Localizer.localize(
            "Recap So Far, Who’s Who, Ask the Book and Explain are worked out by a model kept on " +
                    "this computer. It is downloaded first, about %1\$@ MB; nothing is sent anywhere.",
            AssistantModels.roundedSizeMb(manifest)
        )

    /** Downloads the model [manifest] describes; on success every reading helper starts using it. */
    suspend fun downloadModel(manifest: ReadingHelperManifest) {
        // Reset so a cancel() from an earlier download does not stop this one at once.
        stopRequested = false
        errorMessage = null
        // Set before the mutex is acquired, so a download waiting on a prune already shows as
        // started.
        downloadProgress = 0.0
        try {
            // Held for the whole download so cleanupIfIdle skips pruning meanwhile.
            mutex.withLock {
                withContext(Dispatchers.IO) {
                    val source = AssistantModels.createSource(manifest, modelUrl)
                    downloader.fetchVoices(
                        source, modelDir,
                        { fraction, _ -> downloadProgress = fraction },
                        AssistantModels.modelsDir(modelDir)
                    ) { stopRequested }
                    // Bumped before syncState, still under the mutex, so the new folder gets a
                    // holder and the old one is retained before stale files are pruned.
                    revision++ // the files on disk changed
                    syncState()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: VoiceDownloader.CancelledException) {
            // Cancelled — not an error to display.
        } catch (e: Exception) {
            errorMessage = Localizer.localize("The reading helpers\u2019 model could not be downloaded.")
        } finally {
            // Runs on success, failure and cancel alike, so the UI re-reads whatever is now on
            // disk.
            downloadProgress = null
            revision++
        }
    }

    /** Starts a model download as a fire-and-forget coroutine. */
    fun startDownload(manifest: ReadingHelperManifest): Job = scope.launch { downloadModel(manifest) }

    /**
     * Deletes the downloaded model folder [folder] (or all of them when [folder] is null) and stops
     * serving it.
     */
    fun pruneModels(folder: File? = null) {
        // Stop serving the holder whose folder is about to be deleted.
        synchronized(lock) {
            // A null folder means every model is deleted, so the active holder is always dropped
            // then.
            if (folder == null || activeDownload?.folder == folder) {
                activeDownload?.setOnClose()
                activeDownload = null
            }
        }
        val files = AssistantModels.modelsDir(modelDir).listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
        files.filter { folder == null || it == folder }
            .forEach { it.deleteRecursively() }
        // Skipped if a download is running.
        cleanupIfIdle()
        revision++
    }

    /** Removes every downloaded model and leftover download, freeing the helpers' storage. */
    suspend fun clearDownloads() {
        withContext(Dispatchers.IO) {
            pruneModels()
            // If a download holds the mutex its partial file is in use, so partials are left alone
            // and only the folders above are gone.
            if (!mutex.tryLock()) return@withContext
            try {
                val partials = AssistantModels.modelsDir(modelDir).listFiles().orEmpty()
                    .filter { it.isFile && it.name.startsWith(".") && it.name.endsWith(".download") }
                for (partial in partials) partial.delete()
            } finally {
                mutex.unlock()
            }
            revision++
        }
    }

    override fun close() {
        // Only the active holder is closed here; replaced holders still pending close are not
        // touched.
        synchronized(lock) { activeDownload?.close() }
    }

    /**
     * The model behind every reading-helper slot.
     *
     * It looks up the current holder for each attempt and tries up to three times.
     */
    private inner class ReadingHelperAssistant : AssistantModel {
        override val modelName: String? = null

        /**
         * Also creates the holder on first use, so asking about a tool may start serving the
         * installed folder.
         */
        override fun isSupported(tool: String): Boolean = ensureActiveDownload()?.supports(tool) ?: false

        override suspend fun generate(prompt: String, system: String, maxTokens: Int): String =
            generateResult(prompt, system, maxTokens).text

        override suspend fun generateResult(prompt: String, system: String, maxTokens: Int): AssistantReply {
            // Example: a null reply on attempts one and two retries with a freshly resolved
            // holder; a third null ends in Refused.
            repeat(3) {
                // Resolved per attempt, so a retry uses the holder for the folder now installed.
                val holder = ensureActiveDownload()
                    ?: throw AssistantException.Refused(
                        Localizer.localize("The reading helpers\u2019 model could not be loaded.")
                    )
                holder.generate(prompt, system, maxTokens)?.let { return it }
                // No reply; try again.
            }
            throw AssistantException.Refused(
                Localizer.localize("The reading helpers\u2019 model could not be loaded.")
            )
        }
    }

    /** The reading helper that writes notes on what has been read so far. */
    object Notes {
        val title: String get() = Localizer.localize("Notes")
    }

    /** The reading helper that tells who is who among the book's people. */
    object People {
        val title: String get() = Localizer.localize("People")
    }
}
