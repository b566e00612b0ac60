package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset

/**
 * Collects the hit tests of the things on a page a tap acts on (note anchors, marks, book links),
 * so the page can tell a tap meant for them from one that turns the page.
 */
class MarkerHandler {
    private val tests = mutableListOf<(Offset) -> Boolean>()

    fun add(test: (Offset) -> Boolean) {
        synchronized(tests) { tests += test }
    }

    fun remove(test: (Offset) -> Boolean) {
        synchronized(tests) { tests.remove(test) }
    }

    /** Whether something registered here lies under the window position [pos]. */
    fun hits(pos: Offset): Boolean = synchronized(tests) { tests.toList() }.any { it(pos) }

    /** Whether something registered here lies under the window position packed in [packed]. */
    fun dispatch(packed: Long): Boolean =
        hits(Offset(Float.fromBits((packed shr 32).toInt()), Float.fromBits(packed.toInt())))
}

/** The page's tap targets, as the edge-swipe handler names them. */
typealias Notifier = MarkerHandler
