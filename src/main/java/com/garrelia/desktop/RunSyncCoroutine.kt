/*
 * Awaits the sync controller's runSync; any exception it throws reaches the caller.
 */
package com.garrelia.desktop

class RunSyncCoroutine(private val controller: SyncController) {
    suspend fun runSuspendBody() {
        controller.runSync()
    }
}
