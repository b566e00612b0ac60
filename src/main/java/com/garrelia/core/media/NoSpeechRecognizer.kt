package com.garrelia.core.media

import java.io.File

/** Used when this device has no speech recogniser. */
object NoSpeechRecognizer : AudioAligner {
    override fun language(): String = ""

    /**
     * Always reports Unsupported, carrying the expected language, or "?" when none is given.
     */
    override suspend fun align(
        file: File,
        start: Double,
        end: Double,
        expected: String?,
        first: Boolean,
    ): HeardResult = HeardResult.Unsupported(language = expected ?: "?")

    /** Explains that the audiobook is placed by its chapters only. */
    override fun normalize(text: String, preloading: Boolean): String =
        "This computer cannot recognise speech, so the audiobook is placed by its chapters, which may be some way from the words said. You can turn the pages yourself instead."
}
