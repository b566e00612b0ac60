package com.garrelia.core.readers

import java.time.Instant
import kotlin.math.max
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBookRoom(
    val books: Int = 0,
    val bytes: Long = 0,

    // Defaults: ten books and 10,485,760 bytes (10 MiB).
    val mostBooks: Int = 10,
    val mostBytes: Long = 10_485_760L,
    val hours: Int = 8,

    val nextFreeAt: String? = null,
) {
    val nextFreeAtInstant: Instant? get() = nextFreeAt?.let(ReadersPromotion::parseInstant)

    /** Bytes still free, never negative. */
    val bytesLeft: Long get() = max(0L, mostBytes - bytes)

    /** Books still allowed, never negative. */
    val booksLeft: Int get() = max(0, mostBooks - books)

    /**
     * Either limit reaching zero counts; usage beyond a limit also counts as full.
     */
    val isFull: Boolean get() = booksLeft == 0 || bytesLeft == 0L

    /**
     * An oversized file yields TooLarge before books or used bytes are checked, even when the room
     * is full.
     */
    fun checkAddBytes(bytes: Long): StorageCheck =
        if (bytes > mostBytes) StorageCheck.TooLarge(mostBytes)
        else when {
            books + 1 > mostBooks -> StorageCheck.TooMany(mostBooks, nextFreeAtInstant)
            this.bytes + bytes > mostBytes ->
                StorageCheck.NoRoom(bytesLeft, mostBytes, nextFreeAtInstant)
            else -> StorageCheck.Fits
        }

    companion object {
        /**
         * From 1 MiB up: (x * 10 / 1048576 * 1048576 + 9) / 10.
         * From 1 KiB up: floored to whole KiB.
         * Below that: unchanged.
         */
        fun roundBytes(bytes: Long): Long = when {
            // Example: 1,500,000 becomes 1,468,007 (1.4 MiB, rounded up to a whole byte).
            bytes >= 1_048_576 -> (bytes * 10 / 1_048_576 * 1_048_576 + 9) / 10
            bytes >= 1_024 -> bytes / 1_024 * 1_024
            else -> bytes
        }
    }
}
