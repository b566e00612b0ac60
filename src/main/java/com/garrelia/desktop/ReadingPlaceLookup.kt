package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the text blocks of the place's chapter, falling back to null when loading fails.
 */
internal class ReadingPlaceLookup(
    private val reader: ReaderController,
    private val place: ReadingPlace,
) {
    /**
     * Any exception from getBook or the load yields null, so the caller sees no error.
     */
    suspend fun runLookup(scope: CoroutineScope): List<TextBlock>? = runCatching {
        HtmlTextParser.parseBlockAt(
            reader.getBook(),
            place.chapter
        )
    }.getOrNull()
}
