package com.garrelia.core.storage

import java.io.File

/**
 * A provider rooted at the user's configured sub-path: every `path`
 * argument is RELATIVE to that root and "" means the root itself.
 */
interface CloudDrive {

    suspend fun listChildren(path: String): List<StorageItem>

    /**
     * Null means the path does not exist.
     */
    suspend fun getItem(path: String): StorageItem?

    suspend fun readContent(path: String): ByteArray

    /**
     * Progress is optional; a null callback skips reporting.
     */
    suspend fun download(path: String, file: File, progress: ((Double) -> Unit)? = null)

    /** Default: this drive is read-only. */
    suspend fun upload(bytes: ByteArray, path: String) {
        // Writable drives must override both upload and delete, or writes fail with
        // CannotWriteError.
        throw StorageError.CannotWriteError()
    }

    /** Deletes the object. Default: this drive is read-only. */
    suspend fun delete(path: String) {
        throw StorageError.CannotWriteError()
    }
}
