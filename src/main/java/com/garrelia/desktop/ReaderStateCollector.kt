package com.garrelia.desktop

import com.garrelia.core.readers.PresenceActivity
import kotlinx.coroutines.flow.FlowCollector

/** Notifies the presence reporter of each new [PresenceActivity]. */
internal class ReaderStateCollector(
    private val holder: ReaderStateHolder,
) : FlowCollector<PresenceActivity> {
    override suspend fun emit(value: PresenceActivity) {
        // The emitted value is unused; only the fact of a change is passed on.
        holder.readerSource.notifyChange()
    }
}
