package com.garrelia.core.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTPClient

/**
 * Finds the item at [path] by listing its parent folder and matching by path.
 * Returns null when the item or its parent folder does not exist.
 */
internal suspend fun FtpDrive.findItem(path: String): StorageItem? = withContext(Dispatchers.IO) {
    val normalized = PathUtils.normalize(path)
    withFtpClient { client -> findItemIn(normalized, client) }
}

/**
 * listFolder throws NotOnStorage when the parent folder is missing. This turns that into null, so
 * findItem never throws for an absent item.
 */
private fun FtpDrive.findItemIn(path: String, client: FTPClient): StorageItem? = try {
    listFolder(client, PathUtils.parent(path)).firstOrNull { it.path == path }
} catch (error: StorageError.NotOnStorageError) {
    null
}
