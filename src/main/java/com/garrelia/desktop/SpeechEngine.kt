package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import java.io.File

/**
 * Platform text-to-speech.
 */
interface SpeechEngine {
    /**
     * Speaks [text] at [speed], where 1.0 is the normal rate. Returns whether
     * the engine managed to speak it.
     */
    fun speak(text: String, speed: Float): Boolean

    /**
     * Speaks [text] with a specific [voice], reporting progress through [onProgress].
     * Defaults to the plain version for engines that don't support it.
     */
    fun speak(text: String, speed: Float, voice: String?, onProgress: (Int) -> Unit): Boolean = speak(text, speed)

    /** Cancels whatever is being spoken. */
    fun stop()

    /**
     * Without a usable engine, pickEngine returns a null engine with a user-facing message;
     * otherwise it returns the engine with a null message.
     */
    companion object SpeechEngineFactory {
        @Volatile
        private var cachedEngine: SpeechEngine? = null

        /**
         * The platform's speech engine plus, when none is available, a plain
         * explanation.
         *
         * macOS uses `say`, Windows its own engine; elsewhere the first of
         * `spd-say`, `espeak-ng` and `espeak` found on the PATH is used.
         */
        fun pickEngine(): Pair<SpeechEngine?, String?> {
            cachedEngine?.let { return it to null }
            val result: Pair<SpeechEngine?, String?> = when {
                // On macOS, a missing `say` yields no engine here rather than falling through to
                // the Linux tools.
                AppDirectories.isMac -> (if (isCommandAvailable("say")) ProcessExternalTool(::sayCommand) else null) to null
                AppDirectories.isWindows -> ProcessSpeechEngine() to null
                isCommandAvailable("spd-say") -> ProcessExternalTool(::spdSayCommand) to null
                isCommandAvailable("espeak-ng") -> ProcessExternalTool(::espeakNgCommand) to null
                isCommandAvailable("espeak") -> ProcessExternalTool(::espeakCommand) to null
                else -> null to Localizer.localize("This computer has no voice the app can use. Install speech-dispatcher (spd-say) or eSpeak NG from your system's software.")
            }
            val (engine, message) = result
            // A Mac without `say` reaches here as null to null, so it still gets a message.
            return if (engine == null && message == null) {
                null to Localizer.localize("This computer has no voice to read with.")
            } else {
                engine to message
            }
        }

        // Checks each PATH directory for an executable with exactly this name; an unset PATH
        // counts as empty.
        fun isCommandAvailable(command: String): Boolean =
            (System.getenv("PATH") ?: "").split(File.pathSeparator).any { File(it, command).canExecute() }

        // ----- command lines for each speech tool -----

        private fun sayCommand(text: String, speed: Float, voice: String?): List<String> =
            listOf("say", "-r", (175 * speed).toInt().toString()) +
                SpeechVoices.resolveVoice(voice)?.let { listOf("-v", it) }.orEmpty() + text

        // spd-say takes a rate offset from -100 to 100, so speed 1.5 gives 50 and speed 3 is
        // clamped to 100.
        private fun spdSayCommand(text: String, speed: Float, voice: String?): List<String> =
            listOf("spd-say", "-w", "-r", ((speed - 1) * 100).toInt().coerceIn(-100, 100).toString()) +
                voice?.let { listOf("-l", it) }.orEmpty() + text

        // Speed scales 175 words per minute and truncates, so 1.2 gives 210.
        private fun espeakNgCommand(text: String, speed: Float, voice: String?): List<String> =
            listOf("espeak-ng", "-s", (175 * speed).toInt().toString()) +
                voice?.let { listOf("-v", it) }.orEmpty() + text

        private fun espeakCommand(text: String, speed: Float, voice: String?): List<String> =
            listOf("espeak", "-s", (175 * speed).toInt().toString()) +
                voice?.let { listOf("-v", it) }.orEmpty() + text
    }
}
