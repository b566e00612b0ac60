package com.garrelia.core.voices

/**
 * The downloadable files of one voice engine: its archive sources (tried in order) and, per file
 * inside the pack directory, the expected SHA-256.
 */
data class NaturalVoicePack(
    val engine: TtsEngine,
    override val name: String,
    override val inputs: List<NaturalVoiceSource>,
    override val metadata: Map<String, String>,
) : ModelInfo {
    /** The size of the first source's archive; 0 when there is none. */
    fun firstSourceBytes(): Long = inputs.firstOrNull()?.bytes ?: 0L
}
