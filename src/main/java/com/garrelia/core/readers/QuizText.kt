package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class QuizText(private val texts: Map<String, String>) {

    /** Gets the English ("en") value, falling back to the first available language. */
    fun getDefaultText(): String =
        texts["en"] ?: texts.values.firstOrNull() ?: ""

    /** Gets the text for [key], else a variant of its base language, else the default. */
    fun getText(key: String): String {
        val exact = texts[key]
        // An empty exact entry counts as missing.
        if (!exact.isNullOrEmpty()) return exact
        val base = key.substringBefore('-')
        // For "pt-BR", this takes the first "pt" or "pt-..." entry in map order.
        val comparable = texts.entries.firstOrNull { it.key == base || it.key.startsWith("$base-") }
        return comparable?.value?.takeIf { it.isNotEmpty() } ?: getDefaultText()
    }
}
