/*
 * Tracks whether the reading engine is installed, being downloaded or declined, and exposes that
 * as Compose state for the desktop UI. The disk is the source of truth: the stored choice, the
 * installed directory and the `.starting` and `.remove` markers are re-read on every access. The
 * revision counter is read inside those getters and bumped after each change so that observers
 * recompute. A download starts through startDownload on the main-thread scope, runs the install on
 * the IO dispatcher and reports through progress and statusMessage, while requestCancel sets a
 * flag the installer polls.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.engine.DownloadPrompt
import com.garrelia.core.engine.DownloadPrompt.DownloadChoice
import com.garrelia.core.engine.EngineInstaller
import com.garrelia.core.engine.EngineInstaller.EnginePlatform
import com.garrelia.core.engine.ReadingEngineInstaller
import com.garrelia.core.localization.Localizer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cef.CefClient

/**
 * Holds the reading-engine download state and choice. Shared via the process-global [getInstance].
 */
class ReaderHolder(
    val cacheDir: File = AppDirectories.dataDirectory,
    val readingEngine: EnginePlatform? =
        if (System.getProperty("garreLia.readingEngine") == "absent") null
        else EngineInstaller.platformFor(),
    private val downloader: ReadingEngineInstaller = ReadingEngineInstaller(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * A change counter with no meaning of its own: getters read it so Compose tracks them, and
     * every change to the files below increments it to invalidate those readers.
     */
    var revision by mutableIntStateOf(0)
        private set
    /**
     * Non-null only while a download runs, starting at 0.0, and reset to null in every outcome, so
     * a non-null value also serves as the in-progress flag passed to shouldPrompt.
     */
    var progress by mutableStateOf<Double?>(null)
        private set
    /**
     * Holds localized error text from the last failed download, cleared when each download starts
     * and on user cancellation.
     */
    var statusMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Volatile because requestCancel writes it on the caller's thread while the installer's
     * isCancelled lambda reads it on an IO thread.
     */
    @Volatile private var cancelRequested = false

    /**
     * runCatching keeps a failed cleanup from aborting construction.
     */
    init {
        // Finish an engine removal left pending by a previous run.
        runCatching { EngineInstaller.finishPendingRemoval(cacheDir) }
    }

    /** Whether the engine directory holds a `.starting` marker while no browser client exists or is
     * starting. Checked fresh each time so it reflects the current marker. */
    fun isStarting(): Boolean {
        // Read only to register a snapshot dependency, so after clearStarting bumps revision,
        // Compose re-evaluates this check and sees the deleted marker.
        @Suppress("UNUSED_VARIABLE") val rev = revision
        return !BrowserEngine.isClientCreated &&
            !BrowserEngine.isStarting &&
            File(EngineInstaller.engineDir(cacheDir), ".starting").exists()
    }

    /** Dismisses the unconfirmed-startup state by removing the `.starting` marker. */
    fun clearStarting() {
        File(EngineInstaller.engineDir(cacheDir), ".starting").delete()
        revision++
    }

    private val stateFile: File get() = File(cacheDir, "state/reading-engine.txt")

    val choice: DownloadChoice?
        get() {
            @Suppress("UNUSED_VARIABLE") val rev = revision
            // A missing or unreadable file gives null text, which is passed to fromKey as is.
            val text = runCatching { stateFile.readText().trim() }.getOrNull()
            return DownloadChoice.fromKey(text)
        }

    fun setChoice(value: DownloadChoice?) {
        // File errors are swallowed, but revision still increments below, so observers re-read
        // whatever ended up on disk.
        runCatching {
            if (value == null) {
                stateFile.delete()
            } else {
                // Creates the state directory on the first write, since writeText needs the parent
                // to exist.
                stateFile.parentFile.mkdirs()
                stateFile.writeText(value.key)
            }
        }
        revision++
    }

    val engineFile: File?
        get() {
            @Suppress("UNUSED_VARIABLE") val rev = revision
            // Null when the platform is null or when installedDir finds no installed directory.
            return readingEngine?.let { EngineInstaller.installedDir(cacheDir, it) }
        }

    val hasEngineFile: Boolean get() = engineFile != null

    val isReady: Boolean
        get() = DownloadPrompt.shouldPrompt(readingEngine, hasEngineFile, choice, progress != null)

    val isInstalled: Boolean
        get() = readingEngine?.let { EngineInstaller.hasPartialDownload(cacheDir, it) } ?: false

    val engineSize: Long
        get() {
            @Suppress("UNUSED_VARIABLE") val rev = revision
            return EngineInstaller.directorySize(cacheDir)
        }

    suspend fun download() {
        // With no platform, including when the system property is "absent", nothing happens:
        // progress stays null and no choice is written.
        val platform = readingEngine ?: return
        cancelRequested = false
        statusMessage = null
        progress = 0.0
        // The download choice is stored before any work, so it stays recorded even if the install
        // later fails.
        setChoice(DownloadChoice.download)
        try {
            withContext(Dispatchers.IO) {
                // The callback writes progress from the IO thread and ignores its second argument.
                downloader.install(platform, cacheDir,
                    onProgress = { value, _ -> progress = value },
                    isCancelled = { cancelRequested },
                )
            }
        } catch (e: CancellationException) {
            throw e // structured concurrency — never swallow cancellation
        } catch (e: ReadingEngineInstaller.CancelledException) {
            // A user cancellation through requestCancel surfaces as this exception and leaves no
            // message.
            statusMessage = null
        } catch (e: ReadingEngineInstaller.DamagedEngineException) {
            statusMessage = Localizer.localize("The reading engine came damaged and was not kept. Try again.")
        } catch (e: Exception) {
            statusMessage = Localizer.localize("The reading engine could not be downloaded. Try again later.")
        } finally {
            // Runs on success, cancellation and failure alike, ending the in-progress state and
            // bumping revision so that engineFile and the other getters re-read the disk.
            progress = null
            revision++
        }
    }

    /**
     * The scope uses a SupervisorJob, so one failed launch does not cancel the scope. Cancelling
     * the returned Job cancels the coroutine, whereas requestCancel only raises the polled flag.
     */
    fun startDownload(): Job = scope.launch { download() }

    fun requestCancel() { cancelRequested = true }

    fun dismiss() { setChoice(DownloadChoice.notNow) }

    fun skipInstall(): Boolean {
        // Tells removeEngine whether a browser client already exists, and returns its result to
        // the caller unchanged.
        val removed = EngineInstaller.removeEngine(cacheDir, BrowserEngine.isClientCreated)
        setChoice(DownloadChoice.notNow)
        revision++
        return removed
    }

    /** A removal of the engine directory is pending (marked by a `.remove` file). */
    val isRemovalPending: Boolean
        get() {
            @Suppress("UNUSED_VARIABLE") val rev = revision
            return File(EngineInstaller.engineDir(cacheDir), ".remove").exists()
        }

    /** Creates a browser client, or null when no engine is available or creation fails. */
    fun createBrowserClient(): CefClient? {
        // Both an installed directory and a platform are required, and any exception from
        // createClient becomes null.
        val dir = engineFile ?: return null
        val platform = readingEngine ?: return null
        return runCatching {
            BrowserEngine.createClient(dir, platform, cacheDir)
        }.getOrNull()
    }

    companion object {
        @Volatile private var instance: ReaderHolder? = null

        fun getInstance(): ReaderHolder? = instance
        fun setInstance(holder: ReaderHolder?) { instance = holder }
        /**
         * Returns the stored holder if one is set; otherwise it builds one with all default
         * arguments and stores it as the shared instance.
         */
        fun getOrCreateInstance(): ReaderHolder {
            val existing = instance
            if (existing != null) return existing
            return ReaderHolder().also { instance = it }
        }
    }
}
