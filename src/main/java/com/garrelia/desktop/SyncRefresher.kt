/*
 * Asks the library's sync controller to refresh its sync state when run.
 */
package com.garrelia.desktop

internal class SyncRefresher(
    private val controller: LibraryController,
) {
    suspend fun run() {
        controller.syncController.refreshSyncState()
    }
}
