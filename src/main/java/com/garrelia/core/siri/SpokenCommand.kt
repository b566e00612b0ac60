package com.garrelia.core.siri

/**
 * What a spoken sentence asked for: open a named book, go on with the last one, find one by the
 * spoken words, or just open the app.
 */
sealed interface SpokenCommand {
    data class Listen(val listID: String) : SpokenCommand
    data class Read(val listID: String) : SpokenCommand
    /**
     * Defaults to resuming; only an explicit true starts the book from the beginning.
     */
    data class ReadAloud(val listID: String, val fromStart: Boolean = false) : SpokenCommand
    data object ContinueListening : SpokenCommand
    data object ContinueReadingAloud : SpokenCommand
    data object ContinueReading : SpokenCommand
    data class FindToRead(val said: String) : SpokenCommand
    data class FindToListen(val said: String) : SpokenCommand
    data class FindToReadAloud(val said: String) : SpokenCommand
    data object OpenApp : SpokenCommand

    /**
     * Answers a command from the library:
     * - the commands naming a book answer with that book in the asked mode;
     * - the continue commands answer with the last book, or with a sentence when there is none;
     * - the find commands answer with the first match, or with a search for the spoken words.
     */
    fun answer(
        library: SpokenLibrary,
        recentTimes: Map<String, Long>,
        recentAudioTimes: Map<String, Long>,
        listIDs: Set<String>,
        excluded: List<String> = emptyList(),
    ): SpokenResponse = when (this) {
        is Read -> SpokenResponse.Read(listID)
        is Listen -> SpokenResponse.Listen(listID)
        is ReadAloud -> SpokenResponse.ReadAloud(listID, fromStart)
        ContinueReading -> library.lastBook(false, recentTimes, recentAudioTimes, listIDs)
            ?.let { SpokenResponse.Read(it.listID) }
            ?: SpokenResponse.Say("There is no book to go on reading.")

        ContinueListening -> library.lastBook(true, recentTimes, recentAudioTimes, listIDs)
            ?.let { SpokenResponse.Listen(it.listID) }
            ?: SpokenResponse.Say("There is no audiobook to go on listening to.")

        // Uses the same false flag as ContinueReading and always resumes rather than starting
        // over.
        ContinueReadingAloud -> library.lastBook(false, recentTimes, recentAudioTimes, listIDs)
            ?.let { SpokenResponse.ReadAloud(it.listID, fromStart = false) }
            ?: SpokenResponse.Say("There is no book to go on reading.")

        is FindToRead -> library.findBooks(said, false, languageTags = excluded).firstOrNull()
            ?.let { SpokenResponse.Read(it.listID) }
            ?: SpokenResponse.Search(said)

        is FindToListen -> library.findBooks(said, true, languageTags = excluded).firstOrNull()
            ?.let { SpokenResponse.Listen(it.listID) }
            ?: SpokenResponse.Search(said)

        is FindToReadAloud -> library.findBooks(said, false, languageTags = excluded).firstOrNull()
            ?.let { SpokenResponse.ReadAloud(it.listID, fromStart = false) }
            ?: SpokenResponse.Search(said)

        OpenApp -> SpokenResponse.OpenApp
    }

    /**
     * Can [answer] actually land on a book from [library]? The continue commands check the most
     * recently opened entry of [recentTimes], and pass when there is none.
     */
    fun canAnswer(
        library: SpokenLibrary,
        recentTimes: Map<String, Long>,
    ): Boolean {
        return when (this) {
            is Read -> containsBook(library, listID)
            is Listen -> containsBook(library, listID)
            is ReadAloud -> containsBook(library, listID)
            ContinueReading, ContinueListening, ContinueReadingAloud -> {
                // The return leaves canAnswer with the check on the newest entry, and ties go to
                // the first such entry in map order. Only an empty recentTimes falls through to
                // true.
                recentTimes.entries.maxByOrNull { it.value }?.key?.let { return containsBook(library, it) }
                true
            }
            is FindToRead, is FindToListen, is FindToReadAloud ->
                answer(library, emptyMap(), emptyMap(), emptySet()) !is SpokenResponse.Search
            OpenApp -> true
        }
    }

    /**
     * Scans the whole library on every call, so each check costs one pass over its books.
     */
    private fun containsBook(library: SpokenLibrary, listID: String): Boolean =
        library.books.any { it.listID == listID }

    companion object
}
