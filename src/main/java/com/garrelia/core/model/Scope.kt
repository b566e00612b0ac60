package com.garrelia.core.model

import com.garrelia.core.reader.ReaderFontFamily

/**
 * Where a kind of note shows itself.
 */
sealed class Scope {
    data object Writing : Scope()
    data object Book : Scope()
    /** Writing in the books that share the named font family. */
    data class Family(val name: String) : Scope() {
        constructor(font: ReaderFontFamily) : this(font.name)
        /** The font family that [name] stands for. */
        val family: ReaderFontFamily get() = ReaderFontFamily.fromName(name)
    }
    data class Own(val name: String) : Scope()

    /** The stored form, read back by [parse]. */
    fun toKey(): String = when (this) {
        Writing -> "writing"
        Book -> "book"
        is Family -> "family:$name"
        is Own -> "own:$name"
    }

    companion object {
        /**
         * Reads what [toKey] wrote. An unrecognised form falls back to the
         * writing scope.
         *
         * A bare colon form (`own:`, `family:`) with no name falls back too.
         */
        fun parse(key: String): Scope = when {
            // "writing" needs no case of its own because it reaches the else branch.
            key == "book" -> Book
            key.startsWith("family:") && key.length > "family:".length ->
                Family(key.substring("family:".length))
            key.startsWith("own:") && key.length > "own:".length ->
                Own(key.substring("own:".length))
            else -> Writing
        }
    }
}
