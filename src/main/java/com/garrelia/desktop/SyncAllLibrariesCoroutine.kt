/*
 * Awaits the library controller's syncAllLibraries; any exception it throws reaches the caller.
 */
package com.garrelia.desktop

class SyncAllLibrariesCoroutine(private val controller: LibraryController) {
    suspend fun runSuspendBody() {
        controller.syncAllLibraries()
    }
}
