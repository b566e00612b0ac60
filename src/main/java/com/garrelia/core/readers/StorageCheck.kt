/*
 * Outcomes of a storage check: the item fits, is too large, there are too many, or there is not
 * enough room.
 */
package com.garrelia.core.readers

import java.time.Instant

sealed interface StorageCheck {
    data object Fits : StorageCheck
    data class TooLarge(val most: Long) : StorageCheck
    data class TooMany(val most: Int, val nextFreeAt: Instant?) : StorageCheck
    data class NoRoom(val free: Long, val most: Long, val nextFreeAt: Instant?) : StorageCheck
    /**
     * Only TooMany and NoRoom count as blocked, so a TooLarge result leaves this false.
     */
    val isBlocked: Boolean get() = this is TooMany || this is NoRoom
}
