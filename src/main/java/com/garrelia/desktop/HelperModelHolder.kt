package com.garrelia.desktop

import com.garrelia.core.assistant.AssistantException
import com.garrelia.core.assistant.AssistantModel
import com.garrelia.core.assistant.AssistantReply
import com.garrelia.core.assistant.LocalModelAssistant
import com.garrelia.core.assistant.LocalModelConfig
import com.garrelia.core.localization.Localizer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The on-device helpers model stored in [folder]. It is loaded lazily on the first
 * request, under a mutex so that concurrent requests load it only once. It is
 * released once a release callback has been set and no request is running.
 */
class HelperModelHolder(
    val folder: File,
    private val loader: (File) -> AssistantModel = { LocalModelAssistant(it) },
) : AutoCloseable {

    // A missing, unreadable or malformed helper.json falls back to the default config, so
    // supports() is false rather than the constructor throwing. Unknown keys are ignored.
    private val config: LocalModelConfig = runCatching {
        Json { ignoreUnknownKeys = true }.decodeFromString(
            LocalModelConfig.serializer(),
            File(folder, "helper.json").readText(),
        )
    }.getOrElse { LocalModelConfig() }

    /** Whether [language] is listed in the helpers' configuration. */
    fun supports(language: String): Boolean = config.languages.contains(language)

    private val mutex = Mutex()
    private val lock = Any()
    private var model: AssistantModel? = null
    private var active = 0
    private var wasClosed = false
    private var onReleased: (() -> Unit)? = null

    /** True while a request is running. */
    val busy: Boolean get() = synchronized(lock) { active > 0 }

    /** Answers [prompt] about [text], loading the model on first demand.
     *  Null once the model has been released. */
    suspend fun generate(prompt: String, text: String, limit: Int): AssistantReply? {
        synchronized(lock) {
            // Once released, no request starts again. Counting the request before loading means a
            // concurrent close() waits for it to finish.
            if (wasClosed) return null
            active += 1
        }
        try {
            // The model is read under the lock first. Loading is serialized by the mutex and
            // re-checked inside it, so a second waiter reuses the model the first one loaded.
            val ready = synchronized(lock) { model } ?: mutex.withLock {
                synchronized(lock) { model }
                    ?: withContext(Dispatchers.IO) {
                        try {
                            loader(folder)
                        } catch (e: Exception) {
                            // Any loader failure surfaces as Refused with a translated message.
                            // The model stays null, so the next request tries again.
                            throw AssistantException.Refused(
                                Localizer.localize("The reading helpers’ model could not be loaded."),
                            )
                        }
                    }.also { loaded -> synchronized(lock) { model = loaded } }
            }
            return ready.generateResult(prompt, text, limit)
        } finally {
            // Decrement before releaseIfIdle(), so the last request to end performs a release that
            // close() had deferred.
            synchronized(lock) { active -= 1 }
            releaseIfIdle()
        }
    }

    /** Sets the callback run after the model is released, and releases it now
     *  if no request is running. */
    fun setOnClose(callback: () -> Unit = {}) {
        synchronized(lock) { onReleased = callback }
        releaseIfIdle()
    }

    override fun close() {
        // Requests still running finish; the model is released when the last one ends.
        synchronized(lock) { if (onReleased == null) onReleased = {} }
        releaseIfIdle()
    }

    private fun releaseIfIdle() {
        val callback: () -> Unit
        var ready: AssistantModel?
        synchronized(lock) {
            // Release happens at most once, and only when idle and a callback is set.
            if (wasClosed || active > 0) return
            callback = onReleased ?: return
            wasClosed = true
            ready = model
            model = null
        }
        (ready as? AutoCloseable)?.close()
        callback()
    }
}
