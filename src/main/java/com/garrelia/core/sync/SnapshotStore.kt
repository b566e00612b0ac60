package com.garrelia.core.sync

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Keeps one account's [CatalogSnapshot] as a JSON file in [dir], named after the server and the
 * account so that accounts never share a file.
 */
class SnapshotStore(
    private val dir: File,
    server: String,
    accountLabel: String,
) {
    private val file = File(dir, "catalog-${IdentityHasher.hash(server, accountLabel)}.json")

    /** The saved snapshot, or null when none was saved or it cannot be read. */
    fun load(): CatalogSnapshot? =
        runCatching { json.decodeFromString(CatalogSnapshot.serializer(), file.readText()) }.getOrNull()

    /** Replaces the saved snapshot; the file is written beside it first, so a failed write leaves the old one. */
    fun save(snapshot: CatalogSnapshot) {
        dir.mkdirs()
        val partial = File(dir, file.name + ".part")
        partial.writeText(json.encodeToString(CatalogSnapshot.serializer(), snapshot))
        if (!partial.renameTo(file)) {
            file.delete()
            if (!partial.renameTo(file)) {
                partial.delete()
                throw java.io.IOException("The catalogue could not be saved to ${file.path}.")
            }
        }
    }

    /** Forgets the saved snapshot. */
    fun clear() {
        file.delete()
    }

    /** Stable ids for a server and an account on it. */
    companion object IdentityHasher {
        private val json = Json { ignoreUnknownKeys = true }

        /** A hex digest of [server] and [label]; the same pair always gives the same id. */
        fun hash(server: String, label: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$server\n$label".toByteArray(Charsets.UTF_8))
                .take(16)
                .joinToString("") { "%02x".format(it) }
    }
}
