/*
 * Passes the session's current book to addPages with the page index one past the stored index.
 */
package com.garrelia.desktop

class AdvanceBookLoad(private val controller: LibraryController, private val session: BookSession, private val index: Int) {
    suspend fun runSuspend() {
        val book = this.session.book
        addPages(this.controller, book, this.index + 1)
    }
}
