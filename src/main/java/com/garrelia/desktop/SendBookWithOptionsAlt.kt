/*
 * Pairs a manager with one device book; calling the suspending method makes the manager receive
 * that book and returns Unit.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DeviceBook
import com.garrelia.core.readers.DeviceSendManager
import kotlinx.coroutines.CoroutineScope

private class SendBookWithOptionsAlt(
    private val manager: DeviceSendManager,
    private val book: DeviceBook,
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit = with(scope) {
        manager.receiveBook(book)
    }
}
