package com.garrelia.desktop

import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.export.SelectionModel
import com.garrelia.core.model.BookRecord
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Holds the state of the search queue: whether it is active and the selection reported by its [queue].
 */
class SearchSession {
    /** True while the search queue is active. */
    var isActive by mutableStateOf(false)
        private set

    /** Current selection reported by [queue]. */
    var tags by mutableStateOf<Set<String>>(emptySet())
        /**
         * Only the queue callback assigns this, so it always holds the queue's last reported
         * selection.
         */
        private set

    val queue = SelectionModel({ tags = it })

    /** Activates the search queue. */
    fun activate() { isActive = true; queue.selectionMode = true }

    /**
     * The queue is reset before the session is marked inactive.
     */
    fun deactivate() {
        queue.reset()
        isActive = false
    }

    /**
     * Adds [record] to the search queue, activating the queue first if needed. With [extendRange] the range up to
     * [record] within [displayedKeys] is selected; otherwise the record is toggled.
     */
    fun enqueueRecord(record: BookRecord, displayedKeys: List<String>, extendRange: Boolean) {
        // An inactive session is activated first, so the first enqueue both starts the queue and
        // selects the record.
        if (!isActive) activate()
        if (extendRange) queue.selectRange(record.key, displayedKeys) else queue.toggle(record.key)
    }
}
