package com.garrelia.desktop

/**
 * Calls flush on the controller; any exception reaches the caller.
 */
class CoroutineStepD(private val controller: SyncController) {
    suspend fun runSuspendBody() {
        controller.flush()
    }
}
