package com.garrelia.core.readers

/**
 * Pure decisions without any of the I/O, so they can be tested: which changes
 * count as newer, and which of several copies to keep.
 */
internal object CopyPicker {

    /**
     * Merges the [remote] timestamps (epoch ms) into [local], only when
     * [overrule] is set; otherwise [local] is returned as it is.
     *
     * A remote entry is skipped when it is no newer than what [lastSent]
     * records for it, or when the local entry is at least as new.
     */
    fun mergeNewerEntries(
        local: Map<String, Long>,
        remote: Map<String, Long>,
        lastSent: Map<String, Long>,
        overrule: Boolean,
    ): Map<String, Long> {
        // Without overrule the caller gets back the very map it passed, not a copy.
        if (!overrule) return local
        val merged = local.toMutableMap()
        remote.forEach { (id, remoteMillis) ->
            val sent = lastSent[id]
            // For example, with lastSent 100 a remote 100 is skipped, while a remote 150 goes on
            // to the local check.
            if (sent != null && remoteMillis <= sent) return@forEach
            val localMillis = merged[id]
            if (localMillis != null && localMillis >= remoteMillis) return@forEach // the local entry is as new or newer
            // With local 120 and remote 150 the entry becomes 150, and ids missing locally are
            // added.
            merged[id] = remoteMillis
        }
        return merged
    }

    /**
     * Of a book's copies, which one to keep: the one opened here most
     * recently; otherwise one with the same file; otherwise one on a device;
     * otherwise the first.
     */
    fun pickPreferredCopyId(copies: List<Copy>): String? {
        // On a tie in openedHere the copy earliest in the list wins, and an empty list ends in
        // null.
        copies.filter { it.openedHere != null }.maxByOrNull { it.openedHere!! }?.let { return it.id }
        return copies.firstOrNull { it.sameFile }?.id
            ?: copies.firstOrNull { it.onDevice }?.id
            // No device copy: keep the first.
            ?: copies.firstOrNull()?.id
    }

    /** The facts about a copy that the choice weighs, free of the book's shape. */
    data class Copy(val id: String, val openedHere: Long?, val sameFile: Boolean, val onDevice: Boolean)
}
