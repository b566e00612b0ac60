/*
 * Each result of a hearing attempt is either the timed words heard or one case giving why none
 * were, some with a language or reason.
 */
package com.garrelia.core.media

/** The words heard, or why none were. */
sealed interface HeardResult {
    data class Heard(val words: List<TranscriptAligner.TimedWord>) : HeardResult
    data object NotAllowed : HeardResult
    data class Unsupported(private val language: String) : HeardResult
    data class CannotStart(private val why: String) : HeardResult
    data class Failed(private val why: String) : HeardResult
}
