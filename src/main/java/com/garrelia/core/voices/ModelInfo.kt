package com.garrelia.core.voices

/** A model description: an identifier, its entries and string properties. */
interface ModelInfo {
    val name: String

    val inputs: List<NaturalVoiceSource>

    /**
     * Keys and values are plain strings, and no keys are required here.
     */
    val metadata: Map<String, String>
}
