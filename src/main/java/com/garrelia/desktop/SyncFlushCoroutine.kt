package com.garrelia.desktop

/**
 * Calls flush on the controller; any exception reaches the caller.
 */
class SyncFlushCoroutine(private val controller: SyncController) {
    suspend fun runSuspendBody() {
        controller.flush()
    }
}
