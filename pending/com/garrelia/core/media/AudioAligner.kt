package com.garrelia.core.media

import java.io.File

/** Aligns spoken audio with text. */
interface AudioAligner {

    /** Aligns a piece of the audio in [file]. */
    suspend fun align(
        file: File,
        start: Double,
        end: Double,
        language: String?,
        wordLevel: Boolean,
    ): HeardResult

    fun normalize(text: String, locale: Boolean): String

    /**
     * Defaults to false; an implementation must override it to report support.
     */
    fun isSupported(): Boolean = false

    fun language(): String?
}
