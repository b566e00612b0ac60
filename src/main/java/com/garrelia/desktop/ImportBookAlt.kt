/*
 * Holds a manager and one device book, and its suspending method asks that manager to acknowledge
 * the book, discarding any result.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DeviceBook
import com.garrelia.core.readers.DeviceSendManager
import kotlinx.coroutines.CoroutineScope

private class ImportBookAlt(
    private val manager: DeviceSendManager,
    private val book: DeviceBook,
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit = with(scope) {
        manager.acknowledgeBook(book)
    }
}
