package com.garrelia.core.storage

import kotlinx.serialization.Serializable

/**
 * Which version of a file the backend says it is: its size, modification
 * time and tag, each only where the backend gives it.
 */
@Serializable
data class StorageStamp(
    val size: Long? = null,
    val modified: Long? = null,
    val tag: String? = null,
) {
    /** Whether the stamp carries any of the three at all. */
    fun hasValue(): Boolean = size != null || modified != null || tag != null

    /**
     * With W/ stripped, a weak and a strong tag of the same value compare equal, so they count as
     * the same version.
     */
    companion object {
        /** A weak ETag is still the version: W/ marks how it was compared. */
        fun fromResponse(entry: StorageItem): StorageStamp = StorageStamp(
            size = entry.size,
            modified = entry.modified,
            tag = entry.tag?.removePrefix("W/"),
        )
    }
}
