package com.garrelia.core.readers

import java.io.File

// A remembered id set that survives restarts: kept in memory and rewritten to a small
// file whenever a new id is added. Capped, so it can't grow without bound.
class PersistentIdSet(
    private val file: File,
    private val cap: Int,
    private val ids: Lazy<LinkedHashSet<Long>>,
) {
    // Returns false only for an id that was already remembered.
    @Synchronized
    fun remember(notice: ReadersNotice): Boolean {
        // A notice without an id always counts as new and is not stored.
        val id = notice.noticeId ?: return true
        if (!ids.value.add(id)) return false
        // The set keeps insertion order, so the oldest ids go first.
        while (ids.value.size > cap) ids.value.remove(ids.value.first())
        // Write failures are swallowed; the id stays remembered in memory for this run.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(ids.value.joinToString("\n", postfix = "\n"))
            tmp.renameTo(file)
        }
        return true
    }
}
