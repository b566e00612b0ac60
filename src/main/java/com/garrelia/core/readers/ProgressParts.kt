package com.garrelia.core.readers

/** Which progress parts a book carries: reading progress, continue-reading, or both. */
data class ProgressParts(val progress: Boolean, val continueReading: Boolean) {
    /**
     * True when at least one of the two parts is present.
     */
    val hasAny: Boolean get() = progress || continueReading

    companion object {
        private val BOTH = ProgressParts(progress = true, continueReading = true)
        private val NEITHER = ProgressParts(progress = false, continueReading = false)
    }
}
