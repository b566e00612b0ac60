/*
 * Passes the session's current book to addPages with the stored page index unchanged.
 */
package com.garrelia.desktop

class ReloadBookLoad(private val controller: LibraryController, private val session: BookSession, private val index: Int) {
    suspend fun runSuspend() {
        val book = this.session.book
        addPages(this.controller, book, this.index)
    }
}
