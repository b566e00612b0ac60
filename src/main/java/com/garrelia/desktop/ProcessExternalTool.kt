package com.garrelia.desktop

/**
 * A [SpeechEngine] backed by an external process. [commandBuilder] returns the
 * full command as an argument list (safe for paths with spaces); it receives the
 * text, rate multiplier, and optional voice name so each tool can map them onto
 * its own CLI flags.
 */
class ProcessExternalTool(
    private val commandBuilder: (text: String, rate: Float, voice: String?) -> List<String>,
) : SpeechEngine {

    /**
     * Written by the speaking thread and read by stop() from another thread.
     */
    @Volatile private var runningProcess: Process? = null

    override fun speak(text: String, rate: Float): Boolean =
        speak(text, rate, voiceId = null) {}

    override fun speak(text: String, rate: Float, voiceId: String?, onProgress: (Int) -> Unit): Boolean {
        // A command that cannot start, for example a missing tool, yields false.
        val process = runCatching {
            ProcessBuilder(commandBuilder(text, rate, voiceId))
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return false
        runningProcess = process
        // Drain merged stdout+stderr so a verbose tool can't fill the pipe buffer
        // and block. No word-level progress from these tools, so nothing to report.
        val said = String(process.inputStream.readAllBytes())
        // Blocks until the tool exits. A failing exit code is not spoken; nor is espeak-ng's
        // "error: …" when it finds no sound device, though it exits with 0 then.
        val code = process.waitFor()
        // A newer utterance may have taken the slot meanwhile; it stays there for stop() to find.
        if (runningProcess === process) runningProcess = null
        return code == 0 && said.lineSequence().none { it.startsWith("error:") }
    }

    override fun stop() {
        runningProcess?.destroy()
        runningProcess = null
    }
}
