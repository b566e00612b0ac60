package com.garrelia.desktop

import com.garrelia.core.reader.LanguageCodes
import java.util.concurrent.atomic.AtomicLong

/**
 * Speaks text asynchronously through the first [SpeechEngine] the factory provides.
 */
object SpeechService {
    private var engine: SpeechEngine? = null
    private var initialized = false
    private val latestRequest = AtomicLong()
    private val speaking = Any()

    /** Speaks [text] on a background thread so the UI stays responsive. */
    fun speakAsync(text: String, lang: String?) {
        // A daemon thread, so unfinished speech never keeps the JVM alive.
        val id = latestRequest.incrementAndGet()
        Thread { speakInBackground(text, lang, id) }.apply { isDaemon = true }.start()
    }

    private fun speakInBackground(text: String, lang: String?, id: Long) {
        synchronized(this) {
            if (!initialized) {
                // Chosen once. If this leaves engine null, every later call returns without
                // speaking.
                engine = SpeechEngine.pickEngine().first
                initialized = true
            }
        }
        val e = engine ?: return
        // Cuts off an earlier utterance so the newest request is the one heard.
        e.stop()

        // Try language-matching voice, fall back to default
        val lang = if (lang != null) LanguageCodes.normalize(lang) else null
        // Requests speak one at a time, and one that is no longer the newest is dropped.
        synchronized(speaking) { if (id == latestRequest.get()) e.speak(text, 1.0f, lang) {} }
    }
}
