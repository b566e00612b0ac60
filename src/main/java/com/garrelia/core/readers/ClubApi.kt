/*
 * Suspending calls that load a club, either the current one or one by id, and update a library
 * entry's read state or progress.
 */
package com.garrelia.core.readers

interface ClubApi {

    suspend fun getCurrentClub(): ReadersClub

    suspend fun fetchClub(clubId: String): ReadersClub

    suspend fun removeBook(libraryId: Int)

    suspend fun markRead(libraryId: Int)

    suspend fun setProgress(libraryId: Int, progress: Int?)

    suspend fun markUnread(libraryId: Int)
}
