package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset

/** Receivers for a pointer position: each returns whether it consumed the position. */
class PointerListeners {
    /**
     * Insertion order sets delivery order, and adding the same lambda twice keeps one entry.
     */
    private val listeners = LinkedHashSet<(Offset) -> Boolean>()

    fun addListener(listener: (Offset) -> Boolean) { listeners += listener }
    fun removeListener(listener: (Offset) -> Boolean) { listeners -= listener }

    /** Offers a pointer position, ends delivery once a receiver consumes it. */
    fun dispatch(offset: Offset): Boolean = listeners.any { it(offset) }
}
