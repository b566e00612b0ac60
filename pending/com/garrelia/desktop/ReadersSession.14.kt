package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ClubAdminApi

/**
 * The desktop Readers session: the connected reader's state and the club actions.
 */
class ReadersSession {
    val client = ReadersClient.shared

    var readerUUID: String? = null
        private set
    var email: String? = null
        private set
    var displayName: String? = null
        private set
    var isManager: Boolean = false
        private set
    /**
     * Signed in depends only on readerUUID, not on email or display name.
     */
    val isSignedIn: Boolean get() = readerUUID != null

    var hasClubManagement: Boolean = false
        private set
    var myTags: List<ReadersTag> = emptyList()
        private set
    var tagBooks: List<Long> = emptyList()
        private set

    var myClubs: List<ReadersClub> = emptyList()
        private set
    var clubRequests: List<ReadersClubRequest> = emptyList()
        private set
    /**
     * True while any club or club request is still pending, whichever list it is in.
     */
    val isAwaitingAdmin: Boolean
        get() = myClubs.any { it.isPending } || clubRequests.any { it.isPending }
    var ratings: Map<Long, Int> = emptyMap()
        private set
    var statuses: Map<Long, ReadStatus> = emptyMap()
        private set

    var queryResultIds: List<Long> = emptyList()
        private set
    var metasById: Map<Long, ReadersBook> = emptyMap()
        private set
    var authorsById: Map<Long, ReadersAuthor> = emptyMap()
        private set
    var seriesById: Map<Long, ReadersSeries> = emptyMap()
        private set
    var tagsById: Map<Long, ReadersTag> = emptyMap()
        private set
    var selectedBookId: Long? = null
    var isQuerying: Boolean = false
        private set
    var totalResults: Int = 0
        private set

    data class SeriesRun(val seriesId: Long, val ids: List<Long>)

    var library: List<SeriesRun> = emptyList()
        private set
    var libraryCoverMap: Map<Int, String> = emptyMap()
        private set
    var libraryLoaded: Boolean = false
        private set

    data class Public(
        val groups: List<SeriesRun>,
        val integrity: LibraryIntegrity,
        val milestoneCount: Int,
    )

    var publicLibrary: Public? = null
        private set
    var publicUnavailable: Boolean = false
        private set

    var libraryIntegrity: LibraryIntegrity? = null
        private set

    /** Whether editing is allowed; true when no integrity is known. */
    fun isActive(): Boolean = libraryIntegrity?.isActive ?: true

    var integrityReason: String? = null
        private set

    var unlockKey: String? = null
        private set
    var shelf: ReadersShelf? = null
        private set
    var publicServiceConfig: ReadersServerBootstrap.ServiceConfig? = null
    var tagTabs: List<List<ReadersTag>> = emptyList()
        private set
    var sister: ReadersSisterServer? = null

    var needsApprovalHelp: Boolean = false
        private set

    /** Joins [club] on the server, then refreshes the clubs. */
    suspend fun joinClub(club: ReadersClub): ReadersClub? {
        val joined = runGuarded { client.joinClub(club.id) }
        // Clubs are refreshed even when the join failed and null is returned.
        refreshClubs()
        return joined
    }

    /** Leaves [club] on the server, then refreshes the clubs. */
    suspend fun leaveClub(club: ReadersClub) {
        runGuarded { client.leaveClub(club.id) }
        refreshClubs()
    }

    /** Deletes [club] on the server, then refreshes the clubs. */
    suspend fun deleteClub(club: ReadersClub) {
        runGuarded { ClubAdminApi.deleteClub(client, club.id) }
        refreshClubs()
    }

    /** Asks the server for a new club; it opens once the administrators approve it. */
    suspend fun requestClub(name: String, description: String, isPrivate: Boolean): ReadersClubRequest? {
        // Name and description are trimmed before sending; the notice uses the name the server
        // returned.
        val request = runGuarded { client.createClub(name.trim(), description.trim(), !isPrivate) }
        if (request != null) {
            showNotice(
                Localizer.localize(
                    "Asked for \u201c%1\$@\u201d. It opens when the administrators approve it.",
                    request.name,
                )
            )
        }
        refreshClubs()
        return request
    }

    /** Withdraws a pending club request; a request already gone counts as withdrawn. */
    suspend fun withdrawClubRequest(request: ReadersClubRequest): Boolean {
        // A null result from runGuarded becomes false, so the request stays listed and no notice
        // is shown.
        val withdrawn = runGuarded {
            try {
                client.cancelClubRequest(request.id)
            } catch (e: ApiException) {
                // Any 404 other than "no_request" means the server lacks this endpoint.
                if (e.status == 404 && e.code != "no_request") {
                    throw ApiException(
                        404,
                        e.code,
                        Localizer.localize("Withdrawing a club asked for needs the server updated."),
                    )
                }
                // A 404 reaching here carries the "no_request" code: the request is already gone,
                // so it falls through and counts as withdrawn.
                if (e.status != 404) {
                    throw e
                }
            }
            true
        } ?: false
        if (withdrawn) {
            // The request leaves the local list at once, including when the server had already
            // dropped it.
            clubRequests = clubRequests.filter { it.id != request.id }
            // The notice appears only for a request that was still pending.
            if (request.isPending) {
                showNotice(Localizer.localize("Withdrew your request for \u201c%1\$@\u201d.", request.name))
            }
        }
        refreshClubs()
        return withdrawn
    }
}
