/*
 * A serializable translation text with an optional language, exposing that language normalized as
 * a lookup key.
 */
package com.garrelia.core.home

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyTranslation(
    val language: String? = null,
    val text: String,
) {
    val languageKey: String get() = VocabularyWord.normalize(language)
}
