package com.garrelia.desktop

import com.garrelia.core.reader.LanguageCodes

/**
 * Speaks text asynchronously through the first [SpeechEngine] the factory provides.
 */
object SpeechService {
    private var engine: SpeechEngine? = null
    private var initialized = false

    /** Speaks [text] on a background thread so the UI stays responsive. */
    fun speakAsync(text: String, lang: String?) {
        // A daemon thread, so unfinished speech never keeps the JVM alive.
        Thread { speakInBackground(text, lang) }.apply { isDaemon = true }.start()
    }

    private fun speakInBackground(text: String, lang: String?) {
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
        e.speak(text, 1.0f, lang) {}
    }
}
