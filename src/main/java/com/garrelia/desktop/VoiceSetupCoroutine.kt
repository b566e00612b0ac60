package com.garrelia.desktop

import com.garrelia.core.voices.NaturalVoicePack
import com.garrelia.core.voices.NaturalVoicesCenter
import kotlinx.coroutines.CoroutineScope

/** Renders a sample of a voice, plays it once when it is usable, and returns the sample. */
class VoiceSetupCoroutine(
    private val center: NaturalVoicesCenter,
    private val pack: NaturalVoicePack,
) {

    /**
     * The sample is returned whether or not it was usable.
     */
    suspend fun runSuspend(scope: CoroutineScope) = center.renderSample(pack.engine).also { attempt ->
        if (attempt.usable) {
            val player = SourceLineAudioPlayer()
            // A failed playback is ignored, so the player is still released and the sample still
            // returned.
            runCatching { player.play(attempt.samples, attempt.sampleRate, { true }) }
            player.release()
        }
    }
}
