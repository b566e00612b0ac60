package com.garrelia.desktop

/**
 * The value from findActiveLibrary is discarded; exceptions reach the caller.
 */
class CoroutineStepB(private val controller: LibraryController) {
    suspend fun runSuspendBody() {
        controller.findActiveLibrary()
    }
}
