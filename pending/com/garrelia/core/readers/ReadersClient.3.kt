package com.garrelia.core.readers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient

class ReadersClient(
    private val baseUrl: String = defaultBaseUrl,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {

    private var authToken: String? = null
    private var tokenProvider: (() -> String?)? = null
    private var lastRequestTime: Long = 0L

    suspend fun updateProfile(
        name: String? = null,
        tagline: String? = null,
        showEmail: Boolean? = null,
        showActivity: Boolean? = null,
        shareNearby: Boolean? = null,
        takesCalls: Boolean? = null,
    ): ReadersUser {
        // Only non-null arguments become keys in the PATCH body. If every argument is null, an
        // empty object is sent.
        val body = buildJsonObject {
            if (name != null) put("name", name)
            if (takesCalls != null) put("takesCalls", takesCalls)
            if (tagline != null) put("tagline", tagline)
            if (showEmail != null) put("showEmail", showEmail)
            if (showActivity != null) put("showActivity", showActivity)
            if (shareNearby != null) put("shareNearby", shareNearby)
        }
        return request("PATCH", "v1/me", body = body, serializer = ReadersUser.serializer())
    }

    /** Publish the user's country. */
    suspend fun updateCountry(country: String): ReadersUser =
        request("PATCH", "v1/me", body = buildJsonObject { put("country", country) }, serializer = ReadersUser.serializer())

    /** Publish the user's region. */
    suspend fun updateRegion(region: String): ReadersUser =
        request("PATCH", "v1/me", body = buildJsonObject { put("region", region) }, serializer = ReadersUser.serializer())

    suspend fun getProfile(userId: Int): ReadersProfile =
        request("GET", "v1/people/$userId", serializer = ReadersProfile.serializer())

    /** Delete the signed-in account on the server, confirmed by their password. */
    suspend fun deleteAccount(password: String) {
        send("POST", "v1/me/delete", body = buildJsonObject { put("password", password) })
    }

    suspend fun getFriends(): ReadersFriends =
        request("GET", "v1/friends", serializer = ReadersFriends.serializer())

    /** Invite by email: returns true when the server answers that you are now friends. */
    suspend fun sendFriendRequestByEmail(email: String, message: String = ""): Boolean {
        val body = buildJsonObject {
            put("email", email)
            // A blank message leaves the key out entirely rather than sending whitespace.
            if (message.isNotBlank()) put("message", message)
        }
        val resp = request("POST", "v1/friends/requests", body = body, serializer = JsonObject.serializer())
        // This is false for any other status, and for a missing or null "status" field.
        return resp["status"]?.jsonPrimitive?.contentOrNull == "friends"
    }

    /** Send a friend request. True when friendship completed instantly. */
    suspend fun sendFriendRequest(userId: Int, message: String, book: String?, viaHas: Boolean, viaClub: Boolean): Boolean {
        val body = buildJsonObject {
            put("user", userId)
            put("message", message)
            if (book != null) put("book", book)
            // If both viaHas and viaClub are true, the later put overwrites this one and "via" is
            // sent as "club".
            if (viaHas) put("via", "has")
            if (viaClub) put("via", "club")
        }
        val resp = request("POST", "v1/friends/requests", body = body, serializer = JsonObject.serializer())
        return resp["status"]?.jsonPrimitive?.contentOrNull == "friends"
    }

    /** Your own star on a connection: PUT sets it, DELETE clears it. */
    suspend fun setFriendStarred(userId: Int, starred: Boolean) {
        // The boolean picks only the HTTP method. Both states use the same path.
        send(if (starred) "PUT" else "DELETE", "v1/friends/$userId/star")
    }

    /** Publish the current activity. Returns the server's "every" value and throws when the
     *  answer can't be read. */
    suspend fun sendPresence(activity: PresenceActivity): Int {
        val body = buildJsonObject { put("activity", activity.wire) }
        val resp = request("POST", "v1/me/presence", body = body, serializer = JsonObject.serializer())
        // Reading the primitive's content accepts both 30 and "30". A value such as 30.5 or a
        // missing field throws instead.
        return resp["every"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            ?: throw ReadersApiException(200, "unreadable", "The Quillhaven server's answer could not be read.")
    }

    /** Readers for each work key, in one request: at most 200 distinct keys, sent sorted. */
    suspend fun getWhoHas(works: List<String>): Map<String, List<ReadersReader>> {
        // An empty list returns an empty map without contacting the server.
        if (works.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            // Keys are deduplicated, then sorted, then capped, so duplicates never use up the 200
            // slots. With 250 distinct keys, only the first 200 in sorted order are sent and the
            // rest get no entry in the result.
            putJsonArray("works") { works.toSet().sorted().take(200).forEach { add(JsonPrimitive(it)) } }
        }
        return request("POST", "v1/who-has", body = body, serializer = Who.serializer()).who
    }

    suspend fun acceptFriendRequest(requestId: Int) {
        send("POST", "v1/friends/requests/$requestId/accept")
    }

    suspend fun declineFriendRequest(requestId: Int) {
        send("POST", "v1/friends/requests/$requestId/decline")
    }

    suspend fun cancelFriendRequest(requestId: Int) {
        send("DELETE", "v1/friends/requests/$requestId")
    }

    suspend fun removeFriend(userId: Int) {
        send("DELETE", "v1/friends/$userId")
    }

    suspend fun getBlocked(): List<ReadersPerson> {
        val resp = request("GET", "v1/blocks", serializer = Blocked.serializer())
        return resp.blocked
    }

    suspend fun setBlocked(userId: Int, blocked: Boolean) {
        // Blocking and unblocking share one path and differ only by method, as with starring.
        send(if (blocked) "PUT" else "DELETE", "v1/blocks/$userId")
    }

    companion object {
        // Resolved once, on first use.
        private val defaultBaseUrl: String by lazy(::computeDefaultBaseUrl)
    }
}
