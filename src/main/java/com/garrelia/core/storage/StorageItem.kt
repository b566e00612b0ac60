package com.garrelia.core.storage

/**
 * An entry a remote storage lists: a folder to open, or a file the reader may open.
 *
 * @property path the entry's full path on the remote.
 * @property size the size in bytes, when the service reports it.
 * @property modified the last change, when reported.
 * @property tag the service's own revision stamp for the entry; null on services without such a stamp.
 */
data class StorageItem(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val size: Long? = null,
    val modified: Long? = null,
    val tag: String? = null,
)
