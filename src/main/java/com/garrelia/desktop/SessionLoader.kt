/*
 * Suspends until the controller's readerHost has finished syncAll, passing it no arguments.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

internal class SessionLoader(private val controller: SharedLinkController) {
  suspend fun runSuspend(scope: CoroutineScope) {
    controller.readerHost.syncAll()
  }
}
