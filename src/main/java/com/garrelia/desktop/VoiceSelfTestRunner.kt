/*
 * Runs a command-line voice check: it parses the engine name, the output path and an optional
 * --fetch flag, makes sure the engine's voice pack is installed, renders a sample and saves it as
 * a WAV file. Native loading, ONNX setup and downloading come in as parameters with defaults, so
 * callers can swap them. Each outcome maps to an exit code: 0 written, 1 render failed, 2 bad
 * usage, 3 pack missing without --fetch, 4 download failed. Native-loader lines are sent to both
 * voices.log and the stream.
 */
package com.garrelia.desktop

import com.garrelia.core.voices.NaturalVoicePack
import com.garrelia.core.voices.NaturalVoicesCenter
import com.garrelia.core.voices.OnnxSession
import com.garrelia.core.voices.TtsEngine
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceDownloader
import com.garrelia.core.voices.VoiceErrors
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.skiko.Library

/**
 * The command-line voice test: renders a sample through one of the voice engines
 * and writes the audio to a WAV file so it can be heard.
 */
object VoiceSelfTestRunner {

    /**
     * Runs the test and returns a process exit code.
     */
    fun run(
        args: List<String>,
        dataDir: File = AppDirectories.dataDir,
        stateDir: File = AppDirectories.stateDir,
        stream: PrintStream = System.out,
        initHook: () -> Unit = VoiceSelfTestRunner::loadOnnx,
        fetch: (NaturalVoicePack) -> Unit = { VoiceSelfTestRunner.downloadVoice(dataDir, stream, it) },
        prepare: () -> Unit = VoiceSelfTestRunner::loadSkiko,
    ): Int {
        // Runs before the arguments are checked, so natives load even when the call ends in the
        // usage message.
        prepare()

        // Accept --fetch before or after the positional arguments.
        val fetchFlag = "--fetch" in args
        // With ["Kokoro", "--fetch", "a.wav"], pos is ["Kokoro", "a.wav"]; the engine name then
        // matches case-insensitively.
        val pos = args.filter { it != "--fetch" }
        val targetName = pos.getOrNull(0)
        val outArg = pos.getOrNull(1)
        val target = TtsEngine.entries.firstOrNull { it.name.equals(targetName, ignoreCase = true) }
        // Exactly two positional arguments are accepted; a third one is a usage error even if the
        // first two are valid.
        if (target == null || outArg == null || pos.size != 2) {
            stream.println("usage: java -jar GarreLia.jar " +
                    "--voice-selftest <kokoro|supertonic> <out.wav> [--fetch]")
            return 2
        }

        val center = NaturalVoicesCenter(dataDir, stateDir,
            CoroutineScope(SupervisorJob() + Dispatchers.IO))
        // Set before any native or ONNX loading below, so those lines reach voices.log and the
        // console.
        NativeLoader.instance.logger = { line -> logLine(center, stream, line) }
        OnnxSession.setInitHook(initHook)
        stream.println("os=${System.getProperty("os.name")} ${System.getProperty("os.arch")} " +
                "java=${System.getProperty("java.version")} (${System.getProperty("java.home")})")

        val pack = VoiceCatalog.modelFor(target)
        if (!center.isInstalled(pack)) {
            if (!fetchFlag) {
                stream.println("${pack.name} is not in ${VoiceCatalog.voicesDir(dataDir)}: " +
                        "add --fetch to download it (${pack.firstSourceBytes() / 1_000_000} MB).")
                return 3
            }
            stream.println("fetching ${pack.name}…")
            try {
                fetch(pack)
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                stream.println("FAILED to fetch: ${e.message ?: e::class.java.name}")
                return 4
            }
        }

        // The timing covers rendering only, not any download above.
        val started = System.nanoTime()
        val clip = center.renderSample(target)
        val elapsedMs = (System.nanoTime() - started) / 1_000_000

        if (!clip.usable) {
            stream.println("FAILED: ${clip.problem}")
            center.failure?.let { stream.println("  ${VoiceErrors.describeChain(it)}") }
            stream.println("voices.log (${center.voiceLog.file.path}):")
            // Only the last ten lines of voices.log are shown, to keep the failure report short.
            center.voiceLog.readLines().takeLast(10).forEach { stream.println("  $it") }
            return 1
        }

        val out = File(outArg)
        writeWav(out, clip.samples, clip.sampleRate)
        stream.println("OK: ${"%.2f".format(Locale.ROOT, clip.durationSeconds)} s of speech " +
                "at ${clip.sampleRate} Hz in ${elapsedMs} ms, written to ${out.absolutePath}")
        return 0
    }

    private fun loadOnnx() {
        NativeLoader.instance.loadOnnxRuntime()
    }

    /** Prepares the runtime and loads skiko; a failure to load skiko is ignored. */
    private fun loadSkiko() {
        NativeLoader.instance.loadEarly()
        runCatching { Library.load() }
    }

    /** Downloads the pack, printing the progress at every new ten percent. */
    private fun downloadVoice(dataDir: File, stream: PrintStream, pack: NaturalVoicePack) {
        // Prints when the tens digit of the percent changes: after 29%, 37% prints because 3
        // differs from 2, and the next print needs 40% or more.
        var lastTenth = -1
        VoiceDownloader().fetchVoices(
            model = pack,
            baseDir = dataDir,
            onProgress = { fraction, stage ->
                val tenth = (fraction * 100).toInt()
                if (tenth / 10 != lastTenth / 10) {
                    lastTenth = tenth
                    stream.println("  $stage $tenth%")
                }
            },
        )
    }

    /** Writes the samples as a 16-bit mono PCM WAV file. */
    fun writeWav(file: File, samples: FloatArray, sampleRate: Int) {
        // Two bytes per 16-bit sample after a 44-byte header; 24,000 samples give 48,000 data
        // bytes and a RIFF size field of 48,036.
        val dataBytes = samples.size * 2
        val buf = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.UTF_8)).putInt(36 + dataBytes)
        buf.put("WAVE".toByteArray(Charsets.UTF_8))
        // fmt chunk: 16-byte body, format 1 (PCM), one channel, the sample rate, byte rate rate×2,
        // block align 2, 16 bits per sample.
        buf.put("fmt ".toByteArray(Charsets.UTF_8)).putInt(16).putShort(1.toShort()).putShort(1.toShort())
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2.toShort()).putShort(16.toShort())
        buf.put("data".toByteArray(Charsets.UTF_8)).putInt(dataBytes)
        for (s in samples) {
            // Clamps to [-1, 1] before scaling so loud samples cannot wrap around; 0.5 becomes
            // 16383 since toInt truncates, and 1.5 becomes 32767.
            buf.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        }
        // absoluteFile gives a bare file name a parent directory, so mkdirs also works for
        // relative paths.
        file.absoluteFile.parentFile?.mkdirs()
        file.writeBytes(buf.array())
    }

    /**
     * Writes the line both to voices.log and to the console.
     */
    private fun logLine(center: NaturalVoicesCenter, stream: PrintStream, line: String) {
        // Written to the log file before the console, with the console copy indented two spaces.
        center.voiceLog.appendLine(line)
        stream.println("  $line")
    }
}
