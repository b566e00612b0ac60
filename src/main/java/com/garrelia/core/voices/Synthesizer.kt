package com.garrelia.core.voices

/** What the pipeline needs from a voice engine: text → float32 audio + rate. */
fun interface Synthesizer {
    /**
     * Speaks [text] with [voice] at [speed] and [pauseScale] (pause multiplier).
     * Returns the clip samples and their sample rate. Observes cancellation.
     */
    fun synthesize(
        text: String,
        voice: VoiceDescriptor,
        speed: Float,
        pauseScale: Double,
        isCancelled: () -> Boolean,
    ): Pair<FloatArray, Int>?
}
