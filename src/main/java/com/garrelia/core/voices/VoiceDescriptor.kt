/*
 * Describes one selectable voice and derives from its fields a lookup key and a sample text.
 */
package com.garrelia.core.voices

data class VoiceDescriptor(
    val language: String,
    val isFemale: Boolean,
    val rank: Int,
    val name: String,
    val engine: TtsEngine,
    val speaker: Int,
    private val styleID: String,
    val accent: String?,
) {
    /**
     * Key joins language, lowercased engine name and style ID; for example, "en", KOKORO and "af"
     * give "en-kokoro-af".
     */
    val voiceKey: String
        get() = "$language-${engine.name.lowercase()}-$styleID"

    /**
     * Uses the catalog's sample text for this language, else the "en" entry; getValue throws if
     * that is absent too.
     */
    val displayName: String
        get() = VoiceCatalog.sampleTexts[language] ?: VoiceCatalog.sampleTexts.getValue("en")

    override fun toString(): String =
        "NaturalVoice(language=$language, isFemale=$isFemale, rank=$rank, name=$name, engine=$engine, " +
            "speaker=$speaker, styleID=$styleID, accent=$accent)"
}
