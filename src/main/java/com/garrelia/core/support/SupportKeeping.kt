package com.garrelia.core.support

import com.garrelia.core.readers.DeviceUnlock
import com.garrelia.core.readers.OwnSupport
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.SupportUtils
import kotlinx.serialization.Serializable
import java.io.File
import java.time.Instant

class SupportKeeping(private val file: File) {
    @Serializable
    private data class Kept(
        val lock: SupportLock? = null,
        val lockFromServer: Boolean = false,
        val counters: AdCounters = AdCounters(),
        val dismissedPromotions: Set<Int> = emptySet(),
    )

    /**
     * A missing, unreadable or malformed file silently starts from an empty state.
     */
    private var kept: Kept = runCatching {
        ReadersClient.json.decodeFromString(Kept.serializer(), file.readText())
    }.getOrNull() ?: Kept()

    val lock: SupportLock? get() = kept.lock
    val counters: AdCounters get() = kept.counters
    val dismissedPromotions: Set<Int> get() = kept.dismissedPromotions

    private fun save(updated: Kept) {
        // Memory updates first and write errors are swallowed, so the file can lag behind memory.
        kept = updated
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(ReadersClient.json.encodeToString(Kept.serializer(), updated))
        }
    }

    fun setCounters(counters: AdCounters) = save(kept.copy(counters = counters))

    fun setDismissedPromotions(ids: Set<Int>) = save(kept.copy(dismissedPromotions = ids))

    /** Updates the lock from the server's support status. */
    fun updateLock(support: OwnSupport) {
        val server = SupportUtils.toSupportLock(support)
        // Branch order matters: a server lock always wins; without one, only server-derived or
        // admin locks are dropped, so a device-set lock survives.
        val updated = when {
            // Server gave a lock → use it (wins over the local one).
            server != null -> kept.copy(lock = server, lockFromServer = true)
            // A local lock that came from the server exists → drop it immediately.
            kept.lockFromServer -> kept.copy(lock = null, lockFromServer = false)
            // A locally-set admin lock + no server lock → snap back.
            kept.lock?.byAdmin == true -> kept.copy(lock = null, lockFromServer = false)
            // Otherwise keep the current state.
            else -> kept
        }
        save(updated)
    }

    /** Creates a local lock at [now] if [before] is unblocked, [after] is revoked and no lock is held. */
    fun acquireLock(before: DeviceUnlock?, after: DeviceUnlock?, now: Instant) {
        // Only an unblocked-to-revoked transition creates a lock, and an existing lock is never
        // replaced.
        if (before?.isLive == true && after?.revoked == true && kept.lock == null) {
            save(kept.copy(lock = SupportLock.create(now), lockFromServer = false))
        }
    }

    /** Drops a held lock unless it was set by an admin. */
    fun clearStaleLock() {
        val lock = kept.lock
        // Admin locks survive here; they are dropped only when a server update carries no lock.
        if (lock != null && !lock.byAdmin) {
            save(kept.copy(lock = null, lockFromServer = false))
        }
    }
}
