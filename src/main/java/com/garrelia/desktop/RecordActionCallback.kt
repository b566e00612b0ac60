/*
 * A no-argument function object that, on each call, passes its stored controller, navigation state
 * and record to requestBookAction.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class RecordActionCallback(
    private val controller: LibraryController,
    private val navigation: NavigationState,
    private val record: BookRecord,
) : () -> Unit {
    override fun invoke() {
        requestBookAction(controller, navigation, record)
    }
}
