/*
 * Each speak call sends one tab-separated line (rate, culture, text) to the PowerShell script. The
 * script reports "AT n" character positions while speaking and "DONE" at the end. The call blocks
 * until that point. The process, writer and reader are shared state that startProcess creates
 * lazily.
 */
package com.garrelia.desktop

import com.garrelia.core.voices.VoiceCatalog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.math.ln

/**
 * Speaks text through a long-lived PowerShell process that uses System.Speech.
 * The process is reused across [speak] calls and killed by [stop].
 */
internal class ProcessSpeechEngine : SpeechEngine {
    /**
     * Null until the first speak. It is reset by stop, so the next speak launches a fresh process
     * and replaces writer and reader.
     */
    private var process: Process? = null
    private var writer: OutputStreamWriter? = null
    private var reader: BufferedReader? = null

    /**
     * When the culture differs from the previous request, the script selects the first enabled
     * installed voice matching the full culture name or two-letter code. Otherwise, including for
     * an empty culture, it falls back to the synthesizer's initial voice. Selection errors are
     * ignored.
     */
    private val script = """[Console]::InputEncoding=[Text.Encoding]::UTF8; [Console]::OutputEncoding=[Text.Encoding]::UTF8; Add-Type -AssemblyName System.Speech; ${'$'}s=New-Object System.Speech.Synthesis.SpeechSynthesizer; ${'$'}own=${'$'}s.Voice.Name; ${'$'}last=''; ${'$'}s.add_SpeakProgress({ param(${'$'}o,${'$'}e) [Console]::Out.WriteLine('AT ' + ${'$'}e.CharacterPosition); [Console]::Out.Flush() }); while((${'$'}l=[Console]::In.ReadLine()) -ne ${'$'}null){ ${'$'}r,${'$'}c,${'$'}t=${'$'}l.Split([char]9,3); if(${'$'}c -ne ${'$'}last){ ${'$'}last=${'$'}c; try { ${'$'}v=${'$'}null; if(${'$'}c){ ${'$'}v=${'$'}s.GetInstalledVoices() | Where-Object { ${'$'}_.Enabled -and (${'$'}_.VoiceInfo.Culture.Name -eq ${'$'}c -or ${'$'}_.VoiceInfo.Culture.TwoLetterISOLanguageName -eq ${'$'}c) } | Select-Object -First 1 }; if(${'$'}v){ ${'$'}s.SelectVoice(${'$'}v.VoiceInfo.Name) } else { ${'$'}s.SelectVoice(${'$'}own) } } catch {} }; ${'$'}s.Rate=[int]${'$'}r; ${'$'}s.Speak(${'$'}t); [Console]::Out.WriteLine('DONE'); [Console]::Out.Flush() }"""

    private fun startProcess(): Boolean {
        process?.let { if (it.isAlive) return true }
        return try {
            // Any launch failure, such as PowerShell being absent, yields false.
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command", script,
            ).start()
            this.process = process
            writer = OutputStreamWriter(process.outputStream, Charsets.UTF_8)
            reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            true
        } catch (_: Throwable) {
            false
        }
    }

    override fun speak(text: String, rate: Float): Boolean =
        speak(text, rate, null) {}

    override fun speak(text: String, rate: Float, voice: String?, onProgress: (Int) -> Unit): Boolean {
        if (!startProcess()) return false
        // Map the rate multiplier to the OS synthesizer's -10..10 range.
        val sapiRate = kotlin.math.round(10 * ln(rate.toDouble()) / ln(3.0)).toInt().coerceIn(-10, 10)
        // zh-Hant maps to culture zh-TW, other zh variants to zh-CN.
        val culture: String
        // A null result from VoiceCatalog becomes an empty culture, which selects the default
        // voice.
        when {
            voice == null -> culture = ""
            voice.startsWith("zh-Hant") -> culture = "zh-TW"
            voice.startsWith("zh") -> culture = "zh-CN"
            else -> culture = VoiceCatalog.normalizeLanguage(voice).orEmpty()
        }
        try {
            val w = writer!!
            // Newlines, carriage returns and tabs become spaces because each request must be one
            // line and tabs separate the fields.
            w.write("$sapiRate\t$culture\t${text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')}\n")
            w.flush()
            while (true) {
                // End of stream, as after stop kills the process, ends this request with false.
                val line = reader!!.readLine() ?: return false
                if (line == "DONE") return true
                if (line.startsWith("AT ")) {
                    // Progress lines with an unparsable position are skipped.
                    line.removePrefix("AT ").trim().toIntOrNull()?.let(onProgress)
                }
            }
        } catch (_: Throwable) {
            return false
        }
    }

    override fun stop() {
        process?.destroy()
        process = null
    }

}
