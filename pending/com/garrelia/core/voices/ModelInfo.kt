package com.garrelia.core.voices

/** A model description: an identifier, its entries and string properties. */
interface ModelInfo {
    val id: String

    val entries: List<ModelEntry>

    /**
     * Keys and values are plain strings, and no keys are required here.
     */
    val properties: Map<String, String>
}
