package com.garrelia.core.readers

/** One emoji with its name and its variant forms. */
data class EmojiEntry(val emoji: String, val name: String, val variants: List<String>)
