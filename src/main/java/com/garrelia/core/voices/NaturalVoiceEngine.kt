package com.garrelia.core.voices

import java.io.File

/**
 * Speaks text through one of the two engines and runs the result through
 * the mastering chain. Engine failures are kept in [initError] instead of
 * being thrown.
 */
class NaturalVoiceEngine private constructor(
    private val engineType: TtsEngine,
    private val engine: SpeechSynthesizer?,
    private val supertonic: SupertonicEngine?,
) : AutoCloseable {

    /**
     * create always supplies exactly one engine, so when there is no KOKORO engine the other one
     * is present.
     */
    val sampleRate: Int = (engine?.sampleRate ?: supertonic!!.sampleRate)

    /** Synthesizes [text] in [voice]; an engine failure gives an empty array. */
    fun synthesize(
        text: String,
        voice: VoiceDescriptor,
        speed: Float,
        silencePad: Double,
        pacer: () -> Boolean,
    ): FloatArray {
        val phrase = TextNormalizer.forLanguage(voice.language).normalize(text)
        var clip = AudioClip(FloatArray(0), sampleRate)
        // Phrases without a letter or digit are not sent to the engine.
        if (phrase.any { it.isLetterOrDigit() }) {
            val audio = try {
                if (engine != null) // KOKORO

                    engine.synthesize(phrase, voice.speaker, speed, pacer)
                else // SUPERTONIC

                    synchronized(supertonic!!) {
                        supertonic.language = (
                            if (voice.language in SupertonicEngine.languages) voice.language
                            else "en"
                        )
                        supertonic.synthesize(phrase, voice.speaker, speed, pacer)
                    }
            } catch (
                exception: Exception
            ) {
                // initError lives in the companion, so every instance writes to it and the latest
                // failure wins.
                initError = exception
                return FloatArray(0)
            } catch (
                exception: LinkageError
            ) {
                initError = exception
                return FloatArray(0)
            }

            val engineAudio = audio.sanitize().trimSilence()
            clip = MasteringChain.shared.normalize(engineAudio)
                .fadeEdges()
        }
        // A phrase with nothing to speak still returns the padded silence, so timing stays
        // consistent.
        return MasteringChain.shared.finish(clip.padSilence(silencePad)).samples
    }


    override fun close() {
        engine?.close()
        supertonic?.close()
    }

    companion object {
        /** The version handed to each engine when none is given. */
        var apiVersion: Int = 2
            private set

        /** Why the engine last failed. */
        @Volatile
        var initError: Throwable? = null

        /**
         * Builds the synthesizer for [engineType] from the files in
         * [modelDir]. Any failure is kept in [initError] and gives null.
         */
        fun create(
            engineType: TtsEngine,
            modelDir: File,
            version: Int = apiVersion,
        ): NaturalVoiceEngine? {
            return try {
                when (engineType) {
                    TtsEngine.KOKORO -> NaturalVoiceEngine(
                        engineType = engineType,
                        engine = SpeechSynthesizer(
                            modelDir,
                            version,
                        ),
                        supertonic = null,
                    )

                    TtsEngine.SUPERTONIC -> NaturalVoiceEngine(
                        engineType = engineType,
                        engine = null,
                        supertonic = SupertonicEngine(modelDir, "en"),
                    )
                }
            } catch (e: Throwable) {
                initError = e
                null
            }
        }
    }
}
