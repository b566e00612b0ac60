/*
 * Pairs a manager with one device book; calling the suspending method acknowledges that book
 * through the manager and returns Unit.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DeviceBook
import com.garrelia.core.readers.DeviceSendManager
import kotlinx.coroutines.CoroutineScope

private class ImportBookLambda(
    private val manager: DeviceSendManager,
    private val book: DeviceBook,
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit = with(scope) {
        manager.acknowledgeBook(book)
    }
}
