package com.garrelia.core.media

import com.garrelia.core.reader.ReaderFontFamily

// Font selection: either an app family or one of the user's own fonts.
// The stored form is "family:<name>" / "own:<name>".
sealed class FontSelector {
    data class Family(val family: ReaderFontFamily) : FontSelector()
    data class Own(val name: String) : FontSelector()

    fun toKey(): String = when (this) {
        is Family -> "family:${family.name}"
        is Own -> "own:$name"
    }

    companion object {
        fun parse(key: String): FontSelector {
            // The length checks reject keys with an empty name.
            if (key.startsWith("family:") && key.length > 7) {
                val f = ReaderFontFamily.fromName(key.substring(7))
                // The "original" family falls through to the default, so a Family(original) key
                // does not round-trip through parse.
                if (f != ReaderFontFamily.original) return Family(f)
            } else if (key.startsWith("own:") && key.length > 4) {
                return Own(key.substring(4))
            }
            // Anything else: "serif" maps to Noto Serif, all other values to Roboto.
            return Family(if (key == "serif") ReaderFontFamily.notoSerif else ReaderFontFamily.roboto)
        }
    }
}
