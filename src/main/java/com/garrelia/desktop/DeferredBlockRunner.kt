package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** Reloads the voice of [controller] from a coroutine. */
class DeferredBlockRunner(private val controller: BookEntry) {
    /**
     * Any failure from reloadVoice reaches the caller unchanged.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        controller.reloadVoice()
    }
}
