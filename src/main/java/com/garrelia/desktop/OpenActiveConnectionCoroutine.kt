package com.garrelia.desktop

/**
 * The session of the active library is opened and the value discarded; exceptions reach the caller.
 */
class OpenActiveConnectionCoroutine(private val controller: LibraryController) {
    suspend fun runSuspendBody() {
        controller.activeConnection
    }
}
