package com.garrelia.core.marian

import com.garrelia.core.voices.ModelInfo
import com.garrelia.core.voices.NaturalVoiceSource

/**
 * One OPUS-MT translation direction.
 */
data class TranslationModel(
    val pair: String,            // "en-zh"
    val from: String,            // "en"
    /** Target-language token per supported target language. */
    val codes: Map<String, String?>,
    val sources: List<NaturalVoiceSource>,
    val files: Map<String, String>,   // relative path -> sha256
) : ModelInfo {
    /**
     * Also the model's directory name under Translation, for example "opus-mt-en-zh".
     */
    override val name: String get() = "opus-mt-$pair"

    override val inputs: List<NaturalVoiceSource> get() = sources
    /**
     * isInstalled checks the keys of this map for files on disk.
     */
    override val metadata: Map<String, String> get() = files

    /** Target language tags (the keys of [codes]). */
    val languageCodes: List<String> get() = codes.keys.toList()
    /**
     * Counts only the first source; it is 0 when there are no sources.
     */
    val totalSize: Long get() = sources.firstOrNull()?.bytes ?: 0
}
