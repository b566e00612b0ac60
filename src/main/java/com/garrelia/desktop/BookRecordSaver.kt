/*
 * Packages a removePages call for one book and index as a suspending, argument-free action.
 */
package com.garrelia.desktop

private class BookRecordSaver(
    private val controller: LibraryController,
    private val session: ReadingSession,
    private val index: Int,
) : suspend () -> Unit {
    override suspend fun invoke() = removePages(controller, session.book, index)
}
