package com.garrelia.core.siri

/**
 * What should happen once a spoken command has been matched against the library.
 */
sealed interface SpokenResponse {
    /** Open this book in the app for reading. */
    data class Read(val listID: String) : SpokenResponse

    /** Open this book in the app for listening. */
    data class Listen(val listID: String) : SpokenResponse

    /** Open this book and read it aloud. */
    data class ReadAloud(val listID: String, val fromStart: Boolean) : SpokenResponse

    /** Nothing to answer with — speak this sentence. */
    data class Say(val words: String) : SpokenResponse

    /** Nothing matched — search the app for these words. */
    data class Search(val said: String) : SpokenResponse

    /** Just open the app. */
    data object OpenApp : SpokenResponse
}
