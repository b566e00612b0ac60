/*
 * Asks the controller's read-along center to resume from the given record, suspending until it
 * returns.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal suspend fun readAlongLambda(controller: LibraryController, record: BookRecord) {
    controller.readAlongCenter.resumeFrom(record)
}
