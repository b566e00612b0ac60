package com.garrelia.core.media

import com.garrelia.core.voices.ModelInfo
import com.garrelia.core.voices.NaturalVoiceSource

/**
 * The folder doubles as the model's name, so changing it changes the directory the model is looked
 * for and deleted in.
 */
data class HearingModel(
    val language: String,
    private val folder: String,
    private val sources: List<NaturalVoiceSource>,
    private val files: Map<String, String>,
) : ModelInfo {
    override val name: String get() = folder
    override val inputs: List<NaturalVoiceSource> get() = sources
    override val metadata: Map<String, String> get() = files

    /** A single archive, however many files it carries — the first source stands
     *  for the whole download. */
    val sizeBytes: Long get() = inputs.firstOrNull()?.bytes ?: 0L
}
