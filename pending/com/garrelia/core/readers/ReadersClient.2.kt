package com.garrelia.core.readers

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class ReadersClient(
    private val baseUrl: String,
    private var token: String?,
) {

    companion object {
        @Volatile
        private var userAgent: String = buildUserAgent(currentPlatform(), null, null, defaultAppName())

        private val defaultBaseUrl: Lazy<String> = lazy { computeDefaultBaseUrl() }

        private val json = Json { configureJson(this) }
    }

    private val http = OkHttpClient()
    private var lastRequestTime: Long = 0L
    private var tokenProvider: (() -> String)? = null

    /// Signs in and returns the new session token together with the signed-in user.
    suspend fun signIn(
        email: String,
        password: String,
        device: String,
        deviceKey: String,
        deviceCode: String?,
        signOutOthers: Boolean,
        extra: Map<String, String>,
    ): Pair<String, ReadersUser> {
        val session = request(
            "POST",
            "v1/sessions",
            buildJsonObject {
                // Caller extras go in first, so any extra that reuses a field name such as "email"
                // or "password" is overwritten by the real value below.
                for ((key, value) in extra) put(key, value)
                put("email", email)
                put("password", password)
                put("device", device)
                put("deviceKey", deviceKey)
                // A null code leaves the key out entirely, and signOutOthers is sent only when
                // true.
                if (deviceCode != null) put("deviceCode", deviceCode)
                if (signOutOthers) put("signOutOthers", true)
            },
            serializer = Session.serializer(),
        )
        return session.token to session.user
    }

    suspend fun forgotPassword(email: String) {
        send("POST", "v1/accounts/password/forgot", buildJsonObject { put("email", email) })
    }

    /// Resets the password with the mailed code and signs in with the new one.
    suspend fun resetPassword(
        email: String,
        code: String,
        password: String,
        device: String,
        deviceKey: String,
        extra: Map<String, String>,
    ): Pair<String, ReadersUser> {
        val session = request(
            "POST",
            "v1/accounts/password/reset",
            buildJsonObject {
                // As in signIn, extras come first so the named fields below always win on a
                // clashing key.
                for ((key, value) in extra) put(key, value)
                put("email", email)
                put("code", code)
                put("password", password)
                put("device", device)
                put("deviceKey", deviceKey)
            },
            serializer = Session.serializer(),
        )
        return session.token to session.user
    }

    /// Uploads a new profile icon; the server answers with the updated user.
    suspend fun uploadIcon(image: ByteArray, emoji: Boolean): ReadersUser {
        val path = "v1/me/icon" + if (emoji) "?kind=emoji" else ""
        val bytes = requestBytes("PUT", path, image, "image/jpeg")
        // Any decode failure becomes an ApiException with status 200, because the upload itself
        // was answered and only the body could not be parsed.
        return runCatching {
            json.decodeFromString(ReadersUser.serializer(), String(bytes, Charsets.UTF_8))
        }.getOrElse {
            throw ApiException(200, "unreadable", "The Calibre Reader server's answer could not be read.")
        }
    }

    suspend fun deleteIcon(): ReadersUser =
        request("DELETE", "v1/me/icon", serializer = ReadersUser.serializer())

    /**
     * The version is URL-encoded so any string stays a single query value.
     */
    suspend fun icon(userId: Int, version: String): ByteArray =
        requestBytes("GET", "v1/icons/$userId?v=${URLEncoder.encode(version, "UTF-8")}")

    suspend fun signOut() {
        send("DELETE", "v1/sessions")
    }

    suspend fun currentUser(): ReadersUser =
        request("GET", "v1/me", serializer = ReadersUser.serializer())

    suspend fun notificationSettings(): ReadersNotifications =
        request("GET", "v1/me/notifications", serializer = ReadersNotifications.serializer())

    suspend fun updateNotificationSettings(settings: ReadersNotifications): ReadersNotifications =
        request(
            "PUT",
            "v1/me/notifications",
            buildJsonObject {
                put("friendRequests", settings.friendRequests)
                put("friendAccepted", settings.friendAccepted)
                put("loanRequests", settings.loanRequests)
                put("loansReady", settings.loansReady)
                put("clubMentions", settings.clubMentions)
                put("clubAll", settings.clubAll)
                // Optional settings are sent only when set; a null leaves the key out rather than
                // sending JSON null.
                settings.sharedInvites?.let { put("sharedInvites", it) }
                settings.giftCodes?.let { put("giftCodes", it) }
            },
            serializer = ReadersNotifications.serializer(),
        )

    /// Fetches the notices newer than `after`; the returned cursor falls back to `after` (or 0).
    suspend fun notices(after: Long?): ReadersNoticePage {
        // A null `after` sends no "after" parameter at all.
        val query = after?.let { mapOf("after" to it.toString()) } ?: emptyMap()
        val response = request("GET", "v1/me/notices", null, query, JsonObject.serializer())
        // A missing "notices" array yields an empty list, and entries that are not objects are
        // skipped.
        val notices = ((response["notices"] as? JsonArray) ?: emptyList())
            .mapNotNull { element -> (element as? JsonObject)?.let { ReadersNotice.parse(it) } }
        // A missing or non-numeric cursor falls back to `after`, then to 0. For example, after =
        // 42 with no cursor returns 42.
        val cursor = response["cursor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: after ?: 0L
        return ReadersNoticePage(notices, cursor)
    }

    suspend fun changePassword(current: String, password: String) {
        send("POST", "v1/me/password", buildJsonObject {
            put("current", current)
            put("password", password)
        })
    }

    suspend fun changeEmail(email: String, password: String) {
        send("POST", "v1/me/email", buildJsonObject {
            put("email", email)
            put("password", password)
        })
    }

    suspend fun confirmEmail(code: String): ReadersUser =
        request(
            "POST",
            "v1/me/email/confirm",
            buildJsonObject { put("code", code) },
            serializer = ReadersUser.serializer(),
        )
}
