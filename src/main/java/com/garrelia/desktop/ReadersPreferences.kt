package com.garrelia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Secrets are stored in a dedicated, owner-only file.
 */
class SecretsStore(directory: File) {
    private val file = File(directory, "secrets.json")
    private val store = JsonFileStore(file, MapSerializer(String.serializer(), String.serializer()), { emptyMap() })

    /**
     * Load, change and save is one read-modify-write, so concurrent callers must not interleave.
     */
    @Synchronized
    fun set(account: String, value: String?) {
        val all = store.load().toMutableMap()
        // A null or empty value deletes the account's entry instead of storing it.
        if (value.isNullOrEmpty()) all.remove(account) else all[account] = value
        store.save(all)
        // Runs after save so the file exists; filesystems without POSIX permissions throw, which
        // is ignored.
        runCatching {
            Files.setPosixFilePermissions(file.toPath(), setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        }
    }

    @Synchronized
    fun get(account: String): String? = store.load()[account]

    /** The readers' session reads and writes its keys and token by these names. */
    fun read(account: String): String? = get(account)

    fun write(account: String, value: String?) = set(account, value)
}

/** The readers' keys and token live in the secrets file. */
typealias ReadersPreferences = SecretsStore
