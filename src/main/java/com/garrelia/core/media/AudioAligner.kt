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

    /** What to tell the reader when listening is not allowed; by default that the speech model is missing. */
    fun permissionNotice(): String =
        "Speech recognition for this language is not on this computer, so the audiobook is placed by its " +
            "chapters, which may be some way from the words said. You can download it in the settings."

    fun language(): String?
}
