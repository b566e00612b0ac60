package com.garrelia.core.media

import com.garrelia.core.localization.Localizer

/**
 * The pure rules of the unified queue.
 */
object PlaybackHelpers {

    /** The slot just after `index`, never past `queueSize`, when `isEmpty`; else `queueSize`. */
    fun clampedNext(index: Int, queueSize: Int, isEmpty: Boolean): Int =
        if (isEmpty) minOf(index + 1, queueSize) else queueSize

    /**
     * `items` inserted into `base` just after `index` when `isEmpty`,
     * otherwise appended at the end.
     */
    fun <T> insertAt(base: List<T>, index: Int, items: List<T>, isEmpty: Boolean): List<T> {
        // With index 1 in a queue of 3, items land at slot 2, and an index past the end clamps to
        // 3. An index below -1 makes subList throw.
        val at = clampedNext(index, base.size, isEmpty)
        // The + operator builds a new list, so base is left as it was.
        return base.subList(0, at) + items + base.subList(at, base.size)
    }

    /**
     * How many unavailable entries come before `index`, when the entry at
     * `index` is itself unavailable. Null when it is available or out of range.
     */
    fun countSkippedBefore(available: List<Boolean>, index: Int): Int? {
        if (index !in available.indices || available[index]) return null
        // For [true, false, false, true] and index 2, one unavailable entry comes before it,
        // giving 1.
        return available.subList(0, index).count { !it }
    }

    /**
     * The title naming a queue — a single name as it is, otherwise `count`,
     * falling back to `thisBook`.
     */
    fun pickTitle(names: List<String>, count: String?, thisBook: String): String =
        if (names.size == 1) names[0] else count ?: thisBook

    /** The confirmation for a queued item. */
    fun upNextMessage(title: String, insertedFirst: Boolean): String =
        if (insertedFirst) {
            Localizer.localize("“%1\$@” plays next.", title)
        } else {
            Localizer.localize("“%1\$@” plays after the rest.", title)
        }

    /** The refusal shown for an item that can't be queued. */
    fun blockedByBookMessage(item: String): String =
        Localizer.localize("Not while “%1\$@” is read along with its book.", item)

    /** Whether two titles are present and equal. */
    fun sameTitle(a: String?, b: String?): Boolean = a != null && a == b
}
