package com.garrelia.core.readers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class ReadersClient {
    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private val httpClient = OkHttpClient()

    private val baseUrl: String = computeDefaultBaseUrl()

    private var authToken: String? = null
    private var lastRequestTime: Long = 0L

    // ── Club calls ───────────────────────────────────────────────────────────

    suspend fun createClub(name: String, about: String, open: Boolean): ReadersClubRequest =
        request(
            method = "POST",
            path = "v1/clubs",
            body = buildJsonObject {
                put("name", name)
                put("about", about)
                put("open", open)
            },
            serializer = ReadersClubRequest.serializer(),
        )

    /**
     * The response is a wrapper object; only its requests list is returned.
     */
    suspend fun getClubRequests(): List<ReadersClubRequest> =
        request("GET", "v1/clubs/requests", serializer = Requests.serializer()).requests

    suspend fun cancelClubRequest(id: Int) {
        send("DELETE", "v1/clubs/requests/$id")
    }

    suspend fun checkClubName(name: String): Boolean =
        request(
            method = "GET",
            path = "v1/clubs/name",
            params = mapOf("name" to name.trim()),
            serializer = Free.serializer(),
        ).available

    suspend fun leaveClub(id: Int) {
        send("POST", "v1/clubs/$id/leave")
    }

    suspend fun declineClub(id: Int) {
        send("POST", "v1/clubs/$id/decline")
    }

    suspend fun updateClub(
        id: Int,
        about: String? = null,
        open: Boolean? = null,
        standing: Boolean? = null,
    ): ReadersClub =
        request(
            method = "PATCH",
            path = "v1/clubs/$id",
            // Only the fields that were given are sent
            body = buildJsonObject {
                // If every argument is null, the body is an empty JSON object.
                about?.let { put("about", it) }
                open?.let { put("open", it) }
                standing?.let { put("standing", it) }
            },
            serializer = ClubMemberCountSerializer,
        )

    suspend fun removeMember(userId: Int, clubId: Int) {
        // The path puts clubId before userId, the reverse of the parameter order.
        send("POST", "v1/clubs/$clubId/remove/$userId")
    }

    suspend fun muteMember(userId: Int, clubId: Int, hours: Int?) {
        send("POST", "v1/clubs/$clubId/mute/$userId", buildJsonObject {
            // A null hours is still sent, as an explicit JSON null, because this put overload
            // writes null rather than omitting the key.
            put("hours", hours)
        })
    }

    suspend fun promoteAdmin(userId: Int, clubId: Int) {
        // This is the same endpoint as setAdminStatus, with approve fixed to true.
        send("POST", "v1/clubs/$clubId/admins/$userId", buildJsonObject {
            put("approve", true)
        })
    }

    suspend fun removeAdmin(userId: Int, clubId: Int) {
        send("DELETE", "v1/clubs/$clubId/admins/$userId")
    }

    suspend fun requestAdmin(clubId: Int, message: String) {
        send("POST", "v1/clubs/$clubId/admin-request", buildJsonObject {
            put("message", message)
        })
    }

    suspend fun setAdminStatus(userId: Int, clubId: Int, approve: Boolean) {
        send("POST", "v1/clubs/$clubId/admins/$userId", buildJsonObject {
            put("approve", approve)
        })
    }

    suspend fun hideMessage(messageId: Int, clubId: Int) {
        send("POST", "v1/clubs/$clubId/messages/$messageId/hide", buildJsonObject {
            put("hidden", true)
        })
    }

    // ── Direct message calls ─────────────────────────────────────────────────

    suspend fun getMessages(maxId: Int?): List<ReadersMessage> =
        request(
            method = "GET",
            path = "v1/direct",
            params = maxId?.let { mapOf("after" to it.toString()) } ?: emptyMap(),
            serializer = Messages.serializer(),
        ).messages

    companion object {
        private val defaultBaseUrl: String by lazy { computeDefaultBaseUrl() }
        private val json: Json = Json { configureJson(this) }
    }
}
