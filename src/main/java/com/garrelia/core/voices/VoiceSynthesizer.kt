package com.garrelia.core.voices

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * Speaks a queue of [Spoken] chunks with inter-chunk synthesis (the next chunk
 * is synthesised while the current one plays) and a small LRU cache.
 */
class VoiceSynthesizer(
    private val engine: Synthesizer,
    private val player: AudioPlayer,
) {
    /**
     * Every speakChunks and cancel call bumps this counter; work and callbacks tagged with an
     * older value stop or stay silent.
     */
    private val generation = AtomicInteger(0)
    private val synthExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "natural-voice").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY
        }
    }
    private val outExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "natural-voice-out").apply { isDaemon = true }
    }

    /**
     * Insertion-ordered, so removing the first key drops the oldest insert; a hit does not move
     * its entry.
     */
    private val cache = LinkedHashMap<String, Pair<FloatArray, Int>>()

    /**
     * Voice, speed, pause and text all go into the key, so changing any of them misses the cache.
     */
    private fun cacheKey(spoken: Spoken, voice: VoiceDescriptor, speed: Float): String =
        "${voice.voiceKey}|$speed|${spoken.pauseAfter}|${spoken.text}"

    private fun synthesizeCached(
        spoken: Spoken,
        voice: VoiceDescriptor,
        speed: Float,
        gen: Int,
    ): Pair<FloatArray, Int>? {
        val key = cacheKey(spoken, voice, speed)
        synchronized(cache) { cache[key] }?.let { return it }
        // Cache hits are returned even for a stale generation; only new synthesis is skipped.
        if (gen != generation.get()) return null
        // The engine polls this lambda so it can abort mid-chunk once superseded; a null result is
        // never cached.
        val result = engine.synthesize(spoken.text, voice, speed, spoken.pauseAfter) {
            gen == generation.get()
        } ?: return null
        synchronized(cache) {
            cache[key] = result
            // Holds at most three entries.
            while (cache.size > 3) cache.remove(cache.keys.first())
        }
        return result
    }

    private fun submitSynthesis(
        spoken: Spoken,
        voice: VoiceDescriptor,
        speed: Float,
        gen: Int,
    ) = synthExecutor.submit<Pair<FloatArray, Int>?> { synthesizeCached(spoken, voice, speed, gen) }

    /**
     * Speaks [chunks] starting at [startIndex].  Synthesis of the next chunk
     * happens in the background while the current chunk plays.  [onChunk]
     * receives each chunk's index just before that chunk plays.
     */
    fun speakChunks(
        chunks: List<Spoken>,
        startIndex: Int,
        voice: VoiceDescriptor,
        speed: Float,
        onChunk: (Int) -> Unit,
        onDone: (Boolean) -> Unit,
        onProgress: (Int, Double) -> Unit = { _, _ -> },
    ) {
        // Bumping before stopping makes the previous loop's play callbacks report stale before the
        // player halts.
        val gen = generation.incrementAndGet()
        player.stop()
        // One output thread, so a new run queues behind the old loop until that loop sees the new
        // generation and exits.
        outExecutor.execute {
            var pendingSynth: Future<Pair<FloatArray, Int>?>? = null
            var idx = startIndex
            while (idx < chunks.size) {
                if (gen != generation.get()) return@execute

                // Use the pre-kicked future if it's for this chunk; otherwise kick now.
                val currentSynth = pendingSynth ?: submitSynthesis(chunks[idx], voice, speed, gen)
                val result = try {
                    currentSynth.get()
                } catch (e: Throwable) {
                    // Unwraps so the engine's own exception is reported, not the Future wrapper.
                    MessageTextFormatter.reportError((e as? ExecutionException)?.cause ?: e)
                    null
                }
                // Recheck after the blocking get, which may have waited across a cancel.
                if (gen != generation.get()) return@execute
                // A failed or aborted chunk ends the whole run.
                if (result == null) {
                    onDone(false)
                    return@execute
                }

                // Start synthesis of the NEXT chunk before starting playback so it
                // is ready when needed.
                pendingSynth = if (idx + 1 < chunks.size) {
                    // Always for idx + 1, which is the next chunk the loop reaches.
                    submitSynthesis(chunks[idx + 1], voice, speed, gen)
                } else null

                onChunk(idx)
                val (samples, rate) = result
                val spoken = chunks[idx]
                // Playback progress is measured against the audio length minus
                // the trailing pause frames.
                val pauseFrames = (spoken.pauseAfter * rate).toInt()
                val targetLen = (samples.size - pauseFrames).coerceAtLeast(1)
                val chunkIndex = idx
                val ok = player.play(
                    samples, rate,
                    { gen == generation.get() },
                    { played ->
                        if (gen == generation.get()) {
                            onProgress(chunkIndex, minOf(1.0, played.toDouble() / targetLen))
                        }
                    },
                )
                // Failed playback of real audio ends the run, reporting failure if still current;
                // empty chunks just advance.
                if (!ok && samples.isNotEmpty()) {
                    if (gen == generation.get()) onDone(false)
                    return@execute
                }
                idx++
            }
            if (gen == generation.get()) onDone(true)
        }
    }

    fun speak(text: String, voice: VoiceDescriptor, onDone: (Boolean) -> Unit) {
        speakChunks(listOf(Spoken(text)), 0, voice, 1.0f, {}, onDone)
    }

    fun cancel() {
        generation.incrementAndGet()
        player.stop()
    }

    fun shutdown() {
        cancel()
        // Cancel first so interrupted loops find their generation stale.
        synthExecutor.shutdownNow()
        outExecutor.shutdownNow()
        player.release()
    }
}
