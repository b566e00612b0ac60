package com.garrelia.core.assistant

// Small helper types kept out of the public API.
internal class LoadPageCoroutine(private val source: ReadingSource, private val page: Int) {
    /**
     * Each call asks the source for the segment again; nothing is kept here.
     */
    suspend fun runSuspend(): ReadingSource.ReadingSegment = source.segment(page)
}
