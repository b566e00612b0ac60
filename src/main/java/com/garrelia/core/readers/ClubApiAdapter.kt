/*
 * Adapts ClubApi onto ReadersClient. Each override is a single suspend call that uses only the two
 * constructor values, and whatever the client returns or throws passes straight back to the
 * caller.
 */
package com.garrelia.core.readers

/**
 * Implements ClubApi on top of ReadersClient, passing the fixed clubId to every call.
 */
internal class ClubApiAdapter(
    private val client: ReadersClient,
    private val clubId: Int,
) : ClubApi {
    override suspend fun getCurrentClub(): ReadersClub = client.getClub(clubId)

    override suspend fun markRead(id: Int) {
        client.hideMessage(id, clubId)
    }

    override suspend fun markUnread(id: Int) {
        client.promoteAdmin(id, clubId)
    }

    override suspend fun setProgress(
        id: Int,
        book: Int?,
    ) {
        // book may be null and is handed to the client unchanged, after the member id and the club
        // id.
        client.muteMember(id, clubId, book)
    }

    override suspend fun removeBook(id: Int) {
        client.removeAdmin(id, clubId)
    }

    override suspend fun fetchClub(body: String): ReadersClub = client.updateClub(clubId, body)
}
