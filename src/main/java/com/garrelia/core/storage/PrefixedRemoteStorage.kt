/*
 * Wraps another CloudDrive so that each forwarded call works under a fixed root prefix joined onto
 * the caller's path. Items returned by listChildren and getItem have that prefix stripped again,
 * so callers see paths relative to the root.
 */
package com.garrelia.core.storage

import java.io.File

class PrefixedRemoteStorage(
    private val storage: CloudDrive,
    rootPrefix: String,
) : CloudDrive {
    /**
     * Normalized once, so resolving and stripping both use the same form.
     */
    private val prefix = PathUtils.normalize(rootPrefix)

    private fun resolvePath(path: String): String = PathUtils.join(prefix, path)

    // Makes the item's path relative to the prefix again; the prefix is matched case-insensitively.
    private fun stripPrefix(item: StorageItem): StorageItem {
        var result = item
        if (prefix.isNotEmpty()) {
            val lowerPath = item.path.lowercase()
            val lowerPrefix = prefix.lowercase()
            if (lowerPath.startsWith("$lowerPrefix/")) {
                // Prefix "Backup" and path "backup/a.txt" give "a.txt".
                result = result.copy(path = item.path.substring(prefix.length + 1))
            }
        }
        // The root item itself is reported with an empty path.
        val lowerPath = item.path.lowercase()
        val lowerPrefix = prefix.lowercase()
        if (lowerPath == lowerPrefix) {
            result = result.copy(path = "")
        }
        return result
    }

    override suspend fun listChildren(path: String) =
        storage.listChildren(resolvePath(path)).map { stripPrefix(it) }

    override suspend fun getItem(path: String) =
        storage.getItem(resolvePath(path))?.let { stripPrefix(it) }

    /**
     * Contents, downloads and uploads pass through unchanged, and only the paths are rewritten.
     */
    override suspend fun readContent(path: String) =
        storage.readContent(resolvePath(path))

    override suspend fun download(path: String, file: File, onProgress: ((Double) -> Unit)?) =
        storage.download(resolvePath(path), file, onProgress)

    override suspend fun upload(bytes: ByteArray, path: String) =
        storage.upload(bytes, resolvePath(path))

    override suspend fun delete(path: String) =
        storage.delete(resolvePath(path))
}
