/*
 * Talks to the reading server over HTTP. Each account, profile, friend, message, club and poll
 * call builds a JSON body or query and passes it either to request, which decodes the reply with a
 * given serializer, or to send, which discards the reply. File parts go through executeRequest,
 * which can stream an upload or write a download to disk, and requestBytes returns raw reply bytes
 * for icons. Every call runs on Dispatchers.IO and takes its headers from applyHeaders, which
 * reads the current token, the countryProvider result and the companion's cached user agent, so
 * setAppName or setUserAgent must run before the first request. Network and HTTP failures surface
 * as ApiException: status 0 when the server can't be reached, the server's own error and message
 * when it sends both, and otherwise an http_<status> code.
 */
package com.garrelia.core.readers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * The default client waits 20 seconds to connect and 40 seconds to read. Per-request timeouts and
 * long transfers derive new clients from it with newBuilder, so those clients share its connection
 * pool and dispatcher.
 */
class ReadersClient(
    private val baseUrl: String = defaultBaseUrl,
    authToken: String? = null,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Read-only view of the base URL; executeRequest and requestBytes build their URLs from it
     * rather than from baseUrl directly.
     */
    val server: String get() = baseUrl

    /**
     * Read on every request by applyHeaders, so a change takes effect on the next call without
     * rebuilding the client.
     */
    private var authToken: String? = authToken

    /**
     * Setting null removes the Authorization header from later requests. signOut does not clear
     * it.
     */
    var token: String?
        get() = authToken
        set(value) {
            authToken = value
        }

    /** Seconds allowed for each request. */
    var timeout: Long = DEFAULT_TIMEOUT_SECONDS
        /**
         * Only this class can change it. With the default of 12 seconds, requestTimeoutMillis
         * returns 12000.
         */
        private set

    /** [timeout] in milliseconds, for calls that take a per-request timeout. */
    fun requestTimeoutMillis(): Long = TimeUnit.SECONDS.toMillis(timeout)

    /** For calls whose answer can be large, as long as [executeRequest] allows a transfer. */
    val slowRequestTimeoutMillis: Long = TimeUnit.MINUTES.toMillis(10)

    /** Supplies the country code sent with each request. */
    var countryProvider: () -> String? = { null }

    /** Adds the identification and auth headers the server needs. */
    private fun applyHeaders(builder: Request.Builder): Request.Builder = builder.apply {
        // header() replaces any earlier value of the same name. That lets request() add its own
        // Accept header after these without duplicates.
        header("X-Calibre-Reader", "Calibre-Reader")
        header("X-Calibre-Kinds", "poll,loan,link,rules")
        // getUserAgent caches its first result, so later changes to the app name do not reach this
        // header.
        header("X-Calibre-App", getUserAgent())
        header("X-Calibre-Platform", getPlatform())
        // An exception thrown by the provider is swallowed and simply leaves the country header
        // out.
        runCatching { countryProvider() }.getOrNull()?.trim()?.let { country ->
            if (country.length == 2 && country.all { it.isLetter() }) {
                // Only a two-letter code is sent, upper-cased. For example " de " becomes "DE",
                // while "USA" and "d1" send no header.
                header("X-Calibre-Country", country.uppercase())
            }
        }
        // No token means no Authorization header at all, not an empty Bearer value.
        authToken?.let { header("Authorization", "Bearer $it") }
    }

    /**
     * Any request, optionally with a JSON body.
     *
     * [onProgress] receives the fraction of the body read so far; the body is then read in
     * pieces. [timeoutMillis] overrides the connect and read timeouts for this request.
     */
    suspend fun <T> request(
        method: String,
        path: String,
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
        serializer: KSerializer<T>,
        timeoutMillis: Long? = null,
        onProgress: ((Double) -> Unit)? = null,
    ): T = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/$path".toHttpUrl().newBuilder()
            .also { builder -> query.toSortedMap().forEach { (key, value) -> builder.addQueryParameter(key, value) } }
            .build()
        // POST, PUT and PATCH without a JSON body get an empty, untyped body, because OkHttp
        // rejects those methods with a null body. GET and DELETE send none.
        val requestBody = when {
            body != null -> body.toString().toRequestBody("application/json".toMediaType())
            method == "POST" || method == "PUT" || method == "PATCH" ->
                ByteArray(0).toRequestBody(null, 0, 0)

            else -> null
        }
        // Accept is set after applyHeaders, so it is never overwritten by the shared headers.
        val request = Request.Builder().url(url).method(method, requestBody)
            .also(::applyHeaders)
            .header("Accept", "application/json")
            .build()
        // Only connect and read timeouts change; the write timeout stays that of httpClient.
        val client = timeoutMillis?.let {
            httpClient.newBuilder()
                .connectTimeout(it, TimeUnit.MILLISECONDS)
                .readTimeout(it, TimeUnit.MILLISECONDS)
                .build()
        } ?: httpClient
        // Any exception from execute, including DNS and connect failures, becomes status 0
        // "unreachable".
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            throw unreachableError(e)
        }
        // use closes the response even when decoding or error mapping throws.
        response.use {
            val responseBody = try {
                // With a progress callback the body is read in 16 KiB chunks; otherwise it is read
                // in one string() call. A null body reads as "".
                response.body?.let { body ->
                    if (onProgress != null) body.readBody(onProgress) else body.string()
                }.orEmpty()
            } catch (e: IOException) {
                throw unreachableError(e)
            }
            // Status is checked before decoding, so an error body is never fed to the caller's
            // serializer.
            if (!response.isSuccessful) throw parseError(response.code, responseBody)
            // An empty reply decodes as "{}". That works for JsonObject and for classes whose
            // fields all have defaults. Any decode failure keeps the HTTP code and uses kind
            // "unreadable".
            runCatching { ReadersClient.json.decodeFromString(serializer, responseBody.ifEmpty { "{}" }) }
                .getOrElse { throw ApiException(response.code, "unreadable", "The Calibre Reader server's answer could not be read.") }
        }
    }

    /** Reads the body in pieces, telling [onProgress] how much has come. */
    private fun ResponseBody.readBody(onProgress: (Double) -> Unit): String {
        // contentLength is -1 when the server sends no length.
        val length = contentLength()
        // The initial capacity is clamped to 0 through 64 MiB, so an unknown length starts empty
        // and a huge declared length does not pre-allocate more than 64 MiB.
        val collected = ByteArrayOutputStream(length.coerceAtLeast(0).coerceAtMost(64L * 1024 * 1024).toInt())
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        byteStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                collected.write(buffer, 0, read)
                total += read
                // Progress is only reported when the length is known, and it is capped at 1.0. For
                // a 40000-byte body read in full chunks it reports about 0.41, 0.82 and 1.0.
                if (length > 0) onProgress(minOf(total.toDouble() / length, 1.0))
            }
        }
        // Sent even when the length was unknown, so callers always see completion once.
        onProgress(1.0)
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // chunks is not broken.
        return collected.toString(Charsets.UTF_8.name())
    }

    /** Maps the server's error shape onto [ApiException]. */
    private fun parseError(status: Int, text: String): ApiException {
        // Text that is not JSON, or not a JSON object, gives a null obj and leads to the generic
        // error.
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val kind = obj?.get("error")?.jsonPrimitive?.contentOrNull
        val message = obj?.get("message")?.jsonPrimitive?.contentOrNull
        // Both fields must be present. {"error":"bad_code","message":"…"} at 400 becomes
        // ApiException(400, "bad_code", …), while a reply with only "error" becomes "http_400".
        return if (kind != null && message != null) ApiException(status, kind, message)
        else ApiException(
            status,
            "http_$status",
            "The Calibre Reader server answered with an error (HTTP $status).",
        )
    }

    /** A request that never reached the server. */
    private fun unreachableError(cause: Exception): ApiException = ApiException(
        0,
        "unreachable",
        "The Calibre Reader server could not be reached (${cause.message ?: cause::class.simpleName}).",
    )

    /** Runs a request whose answer is not needed. */
    internal suspend fun send(method: String, path: String, body: JsonObject? = null) {
        // The reply is discarded, but it must still be empty or a JSON object; anything else
        // raises "unreadable".
        request(method, path, body, serializer = JsonObject.serializer())
    }

    // -------------------------------------------------------------- account

    /** Opens an account. */
    suspend fun register(email: String, password: String, name: String) {
        // Succeeds silently; any failure arrives as ApiException from request.
        send(
            "POST", "v1/accounts",
            buildJsonObject {
                put("email", email)
                put("password", password)
                put("name", name)
            },
        )
    }

    /** Proves the code and logs this device in. */
    suspend fun verify(
        email: String,
        code: String,
        device: String,
        deviceKey: String,
        extraFields: Map<String, String>,
    ): Pair<String, ReadersUser> {
        // extraFields go in first, so a key such as "email" in extraFields is overwritten by the
        // named argument.
        val body = buildJsonObject {
            extraFields.forEach { (key, value) -> put(key, value) }
            put("email", email)
            put("code", code)
            put("device", device)
            put("deviceKey", deviceKey)
        }
        // Session has no defaults, so a reply missing token or user fails to decode and is
        // reported as "unreadable".
        val session = request("POST", "v1/accounts/verify", body, serializer = Session.serializer())
        return session.token to session.user
    }

    /** Asks for the verification code to be sent again. */
    suspend fun resendCode(email: String) =
        send("POST", "v1/accounts/resend", buildJsonObject { put("email", email) })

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
                // As in verify, the extra keys are written first and the fixed fields below take
                // precedence.
                for ((key, value) in extra) put(key, value)
                put("email", email)
                put("password", password)
                put("device", device)
                put("deviceKey", deviceKey)
                // deviceCode is omitted when null, and signOutOthers is only sent when true, never
                // as false.
                if (deviceCode != null) put("deviceCode", deviceCode)
                if (signOutOthers) put("signOutOthers", true)
            },
            serializer = Session.serializer(),
        )
        return session.token to session.user
    }

    suspend fun forgotPassword(email: String) {
        // The server's answer is ignored; only an error status is reported.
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
                // Extra keys are written first, so the fixed fields win on clashes.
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
        // The query is appended as text because requestBytes takes a raw URL string.
        val path = "v1/me/icon" + if (emoji) "?kind=emoji" else ""
        // The image is labelled image/jpeg whatever the bytes are.
        val bytes = requestBytes("PUT", path, image, "image/jpeg")
        // The raw reply is decoded here, since requestBytes returns bytes and not JSON.
        return runCatching {
            json.decodeFromString(ReadersUser.serializer(), String(bytes, Charsets.UTF_8))
        }.getOrElse {
            // A decode failure is reported with status 200, because requestBytes has already
            // thrown for any non-success status.
            throw ApiException(200, "unreadable", "The Calibre Reader server's answer could not be read.")
        }
    }

    suspend fun deleteIcon(): ReadersUser =
        request("DELETE", "v1/me/icon", serializer = ReadersUser.serializer())

    /**
     * The version is form-encoded, so "a b" is sent as "a+b" and "&" as "%26".
     */
    suspend fun icon(userId: Int, version: String): ByteArray =
        requestBytes("GET", "v1/icons/$userId?v=${URLEncoder.encode(version, "UTF-8")}")

    suspend fun signOut() {
        // Ends the server session only; the token stored in this client stays until token is set
        // to null.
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
                // These six flags are always sent, even when false.
                put("friendRequests", settings.friendRequests)
                put("friendAccepted", settings.friendAccepted)
                put("loanRequests", settings.loanRequests)
                put("loansReady", settings.loansReady)
                put("clubMentions", settings.clubMentions)
                put("clubAll", settings.clubAll)
                // The two nullable settings are left out entirely when null.
                settings.sharedInvites?.let { put("sharedInvites", it) }
                settings.giftCodes?.let { put("giftCodes", it) }
            },
            serializer = ReadersNotifications.serializer(),
        )

    /// Fetches the notices newer than `after`; the returned cursor falls back to `after` (or 0).
    suspend fun notices(after: Long?): ReadersNoticesPage {
        // With no cursor the first page is requested without an after parameter.
        val query = after?.let { mapOf("after" to it.toString()) } ?: emptyMap()
        val response = request("GET", "v1/me/notices", null, query, JsonObject.serializer())
        // A missing or non-array "notices" gives an empty list, and elements that are not objects
        // are skipped.
        val notices = ((response["notices"] as? JsonArray) ?: emptyList())
            .mapNotNull { element -> (element as? JsonObject)?.let { ReadersNotice.fromJson(it) } }
        // The cursor may be a number or a numeric string. Without one, after=57 returns 57 and
        // after=null returns 0.
        val cursor = response["cursor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: after ?: 0L
        return ReadersNoticesPage(notices, cursor)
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

    suspend fun updateProfile(
        name: String? = null,
        tagline: String? = null,
        showEmail: Boolean? = null,
        showActivity: Boolean? = null,
        shareNearby: Boolean? = null,
        takesCalls: Boolean? = null,
    ): ReadersUser {
        // Only non-null arguments are sent; calling with none sends an empty PATCH body.
        val body = buildJsonObject {
            if (name != null) put("name", name)
            if (takesCalls != null) put("takesCalls", takesCalls)
            if (tagline != null) put("tagline", tagline)
            if (showEmail != null) put("showEmail", showEmail)
            if (showActivity != null) put("showActivity", showActivity)
            if (shareNearby != null) put("shareNearby", shareNearby)
        }
        // PATCH carries a JSON body here, so request does not need to add an empty body.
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
        // The password goes in a POST body rather than a DELETE, which here carries no body.
        send("POST", "v1/me/delete", body = buildJsonObject { put("password", password) })
    }

    suspend fun getFriends(): ReadersFriends =
        request("GET", "v1/friends", serializer = ReadersFriends.serializer())

    /** Invite by email: returns true when the server answers that you are now friends. */
    suspend fun sendFriendRequestByEmail(email: String, message: String = ""): Boolean {
        val body = buildJsonObject {
            put("email", email)
            // A blank message, including one of only spaces, is left out.
            if (message.isNotBlank()) put("message", message)
        }
        val resp = request("POST", "v1/friends/requests", body = body, serializer = JsonObject.serializer())
        // Any other status, or none at all, returns false.
        return resp["status"]?.jsonPrimitive?.contentOrNull == "friends"
    }

    /** Send a friend request. True when friendship completed instantly. */
    suspend fun sendFriendRequest(userId: Int, message: String, book: String?, viaHas: Boolean, viaClub: Boolean): Boolean {
        val body = buildJsonObject {
            put("user", userId)
            put("message", message)
            if (book != null) put("book", book)
            // When both flags are true, the later put replaces the first, so "club" is sent.
            if (viaHas) put("via", "has")
            if (viaClub) put("via", "club")
        }
        val resp = request("POST", "v1/friends/requests", body = body, serializer = JsonObject.serializer())
        return resp["status"]?.jsonPrimitive?.contentOrNull == "friends"
    }

    /** Your own star on a connection: PUT sets it, DELETE clears it. */
    suspend fun setFriendStarred(userId: Int, starred: Boolean) {
        // Neither method sends JSON; PUT gets the empty body request adds.
        send(if (starred) "PUT" else "DELETE", "v1/friends/$userId/star")
    }

    /** Publish the current activity. Returns the server's "every" value and throws when the
     *  answer can't be read. */
    suspend fun sendPresence(activity: PresenceActivity): Int {
        val body = buildJsonObject { put("activity", activity.value) }
        val resp = request("POST", "v1/me/presence", body = body, serializer = JsonObject.serializer())
        // "every" may come as 30 or "30"; either gives 30. A missing or non-numeric value throws
        // with status 200.
        return resp["every"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            ?: throw ApiException(200, "unreadable", "The Quillhaven server's answer could not be read.")
    }

    /** Readers for each work key, in one request: at most 200 distinct keys, sent sorted. */
    suspend fun getWhoHas(works: List<String>): Map<String, List<ReadersReader>> {
        // An empty list returns at once without contacting the server.
        if (works.isEmpty()) return emptyMap()
        val body = buildJsonObject {
            // Keys are deduplicated and sorted before the cap, so ["b","a","b"] sends ["a","b"].
            // With 250 distinct keys only the first 200 in sort order are sent, and the rest get
            // no entry in the result.
            putJsonArray("works") { works.toSet().sorted().take(200).forEach { add(JsonPrimitive(it)) } }
        }
        // A reply without "who" decodes to an empty map through Who's default.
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
        // A missing "blocked" field yields an empty list.
        val resp = request("GET", "v1/blocks", serializer = Blocked.serializer())
        return resp.blocked
    }

    suspend fun setBlocked(userId: Int, blocked: Boolean) {
        // PUT blocks and DELETE unblocks; neither sends a JSON body.
        send(if (blocked) "PUT" else "DELETE", "v1/blocks/$userId")
    }

    // ─── Reports, messages and chat ──────────────────────────────────────────

    /**
     * Envia uma denúncia de [messageId] e/ou [userId]. POST /v1/reports.
     */
    suspend fun submitReport(messageId: Int?, userId: Int?, reason: ReportReason, details: String = "") =
        send(
            "POST",
            "v1/reports",
            buildJsonObject {
                // Only the reason is required. Message and user ids are sent when non-null, and
                // details only when non-empty.
                put("reason", reason.raw)
                messageId?.let { put("message", it) }
                userId?.let { put("user", it) }
                if (details.isNotEmpty()) put("details", details)
            },
        )

    suspend fun getConversations(): List<ReadersConversation> =
        request("GET", "v1/conversations", serializer = Conversations.serializer()).conversations

    /**
     * Página de msgs de um alvo + reações. [after] = cursor incremental (GET <alvo>?after=id).
     */
    suspend fun getMessagePage(target: MessageTarget, after: Int?): ReadersConversationPage {
        // Without a cursor the whole page is fetched; with one, only messages after that id are
        // asked for.
        val r = request(
            "GET",
            target.path(),
            query = after?.let { mapOf("after" to "$it") } ?: emptyMap(),
            serializer = Messages.serializer(),
        )
        return ReadersConversationPage(
            messages = r.messages,
            reactions = r.reactions?.mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }?.toMap(),
            reactionsFrom = r.reactionsFrom,
            hidden = r.hidden ?: emptyList(),
            deleted = r.deleted ?: emptyList(),
            recalled = r.recalled ?: emptyList(),
        )
    }

    /** Msgs anteriores a [before] (id) pra paginação (GET <alvo>?before=id). */
    suspend fun getMessagesBefore(target: MessageTarget, before: Int): List<ReadersMessage> =
        request("GET", target.path(), query = mapOf("before" to "$before"), serializer = Messages.serializer()).messages

    /**
     * Admin remove uma mensagem de um clube.
     * DELETE /v1/admin/clubs/<clubId>/messages/<msgId>.
     */
    suspend fun deleteClubMessage(messageId: Int, clubId: Int) = send("DELETE", "v1/admin/clubs/$clubId/messages/$messageId")

    /**
     * Autor recolhe a própria msg. POST /v1/messages/<id>/recall.
     */
    suspend fun recallMessage(messageId: Int) = send("POST", "v1/messages/$messageId/recall")

    /**
     * Dá/tira UMA reação emoji numa msg e devolve as reações da msg.
     * POST /v1/messages/<id>/react {emoji, on}.
     */
    suspend fun reactToMessage(emoji: String, on: Boolean, messageId: Int): List<ClubPost.Reaction> =
        request(
            "POST",
            "v1/messages/$messageId/react",
            buildJsonObject {
                // on=true adds this emoji and on=false removes it; the reply holds the message's
                // full reaction list.
                put("emoji", emoji)
                put("on", on)
            },
            serializer = MessageReactions.serializer(),
        ).reactions

    /**
     * The optional conversation id is sent under the query key "message".
     */
    suspend fun getChatLimits(conversation: Int? = null): ReadersChatLimits =
        request(
            "GET",
            "v1/chat-limits",
            query = conversation?.let { mapOf("message" to it.toString()) } ?: emptyMap(),
            serializer = ReadersChatLimits.serializer(),
        )

    suspend fun sendMessage(text: String, target: MessageTarget): ReadersMessage =
        request("POST", target.path(), buildJsonObject { put("text", text) }, serializer = ReadersMessage.serializer())

    // Mentions — POST <alvo> mandando mentions/refs só se houver.
    suspend fun sendMessageWithMentions(
        text: String,
        target: MessageTarget,
        mentions: List<Int>,
        mentionAll: Boolean = false,
        refs: List<ReadersMessageRef> = emptyList(),
    ): ReadersMessage =
        request(
            "POST",
            target.path(),
            buildJsonObject {
                put("text", text)
                // Mentions, the mention-all flag and refs are each sent only when present. An
                // empty mentions list and mentionAll=false add no fields.
                if (mentions.isNotEmpty()) put("mentions", JsonArray(mentions.map { JsonPrimitive(it) }))
                if (mentionAll) put("mentionsAll", true)
                // Each ref is sent as an object with kind, id and text.
                if (refs.isNotEmpty()) put("refs", JsonArray(refs.map { r -> buildJsonObject { put("kind", r.kind); put("id", r.id); put("text", r.text) } }))
            },
            serializer = ReadersMessage.serializer(),
        )

    suspend fun getClubs(): ReadersClubsPage =
        request("GET", "v1/clubs", serializer = ReadersClubsPage.serializer())

    /**
     * A blank query omits q; otherwise the trimmed text is sent.
     */
    suspend fun discoverClubs(query: String): List<ReadersClub> =
        request(
            "GET",
            "v1/clubs/discover",
            query = if (query.isBlank()) emptyMap() else mapOf("q" to query.trim()),
            serializer = Clubs.serializer(),
        ).clubs

    suspend fun getClubInvites(): List<ReadersClub> =
        request("GET", "v1/clubs/invites", serializer = Invites.serializer()).invites

    suspend fun getClub(id: Int): ReadersClub =
        request("GET", "v1/clubs/$id", serializer = ClubMemberCountSerializer)

    suspend fun joinClub(id: Int): ReadersClub =
        request("POST", "v1/clubs/$id/join", serializer = ClubMemberCountSerializer)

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

    suspend fun getClubRequests(): List<ReadersClubRequest> =
        request("GET", "v1/clubs/requests", serializer = Requests.serializer()).requests

    suspend fun cancelClubRequest(id: Int) {
        send("DELETE", "v1/clubs/requests/$id")
    }

    /**
     * Free defaults to true, so a reply without "available", or an empty reply, counts as
     * available.
     */
    suspend fun checkClubName(name: String): Boolean =
        request(
            method = "GET",
            path = "v1/clubs/name",
            query = mapOf("name" to name.trim()),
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
                // With all three arguments null the PATCH body is an empty object.
                about?.let { put("about", it) }
                open?.let { put("open", it) }
                standing?.let { put("standing", it) }
            },
            serializer = ClubMemberCountSerializer,
        )

    suspend fun removeMember(userId: Int, clubId: Int) {
        send("POST", "v1/clubs/$clubId/remove/$userId")
    }

    suspend fun muteMember(userId: Int, clubId: Int, hours: Int?) {
        send("POST", "v1/clubs/$clubId/mute/$userId", buildJsonObject {
            // A null hours is sent as JSON null rather than being left out.
            put("hours", hours)
        })
    }

    suspend fun promoteAdmin(userId: Int, clubId: Int) {
        send("POST", "v1/clubs/$clubId/admins/$userId", buildJsonObject {
            // Uses the same endpoint as setAdminStatus; this is that call with approve fixed to
            // true.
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
            // Always sends hidden=true; this call has no way to unhide.
            put("hidden", true)
        })
    }

    // ── Direct message calls ─────────────────────────────────────────────────

    suspend fun getMessages(maxId: Int?): List<ReadersMessage> =
        request(
            method = "GET",
            path = "v1/direct",
            query = maxId?.let { mapOf("after" to it.toString()) } ?: emptyMap(),
            serializer = Messages.serializer(),
        ).messages

    /**
     * Sends a message and uploads each of [files] as a numbered part of it.
     * If an upload fails, the message is recalled and the error is rethrown.
     */
    suspend fun sendMessage(
        kind: String,
        attachment: ReadersAttachment,
        files: List<File>,
        text: String,
        target: MessageTarget,
        onProgress: ((Double) -> Unit)? = null
    ): ReadersMessage {
        // Sizes come from File.length(), which is 0 for a file that does not exist.
        val filesList = files.map { file ->
            ReadersAttachment.Entry(
                name = file.name,
                size = file.length()
            )
        }
        // With files present, the attachment's size becomes their total and its name falls back to
        // the first file's name. With no files the attachment is sent unchanged.
        val fullAttachment = if (files.isNotEmpty()) {
            attachment.copy(
                name = attachment.name ?: filesList.firstOrNull()?.name,
                size = filesList.sumOf { it.size },
                files = filesList
            )
        } else {
            attachment
        }
        val body = buildJsonObject {
            put("kind", kind)
            put("text", text)
            // The attachment is encoded with the shared json settings, so null fields are left
            // out.
            put("attachment", json.encodeToJsonElement(ReadersAttachment.serializer(), fullAttachment))
        }
        // The message is created first so that its id can address the file parts. The reply
        // replaces it after each upload.
        var text = request(
            method = "POST",
            path = target.path(),
            body = body,
            serializer = ReadersMessage.serializer()
        )
        // At least 1 so the progress fraction never divides by zero.
        val total = filesList.sumOf { it.size }.coerceAtLeast(1L)
        // Bytes of files already uploaded, used as the offset for the next part's progress.
        var runningTotal = 0L
        try {
            files.forEachIndexed { index, file ->
                val sent = runningTotal
                // Each file is PUT as part 0, 1, 2… in list order. With files of 300 and 700
                // bytes, 400 bytes into the second one progress is (300+400)/1000 = 0.7.
                text = executeRequest(
                    method = "PUT",
                    path = "v1/messages/file/${text.id}",
                    query = mapOf("part" to index.toString()),
                    upload = file,
                    onProgress = onProgress?.let { handler ->
                        { bytes: Long -> handler((sent + bytes).toDouble() / total) }
                    },
                    parse = { json.decodeFromString(ReadersMessage.serializer(), it) }
                )
                // Advanced only after a part succeeds, so the offset never counts a failed upload.
                runningTotal += file.length()
            }
        } catch (error: Exception) {
            // On any upload failure the created message is recalled, and an error from the recall
            // is ignored.
            try {
                recallMessage(text.id)
            } catch (_: Throwable) {
            }
            // The original upload error is rethrown, not the recall's.
            throw error
        }
        return text
    }

    /**
     * Downloads one part of a message file into [file], streaming the
     * response straight to disk.
     */
    suspend fun downloadMessageFile(
        messageId: Int,
        partIndex: Int,
        file: File
    ): File = executeRequest(
        method = "GET",
        path = "v1/messages/file/$messageId",
        query = mapOf("part" to partIndex.toString()),
        download = file,
        parse = { file }
    )

    /**
     * Executes a request with an optional file upload or download and parses the response.
     * When [download] is set, the body is written to that file and [parse] gets an empty string.
     */
    suspend fun <T> executeRequest(
        method: String,
        path: String,
        query: Map<String, String>,
        upload: File? = null,
        download: File? = null,
        onProgress: ((Long) -> Unit)? = null,
        parse: (String) -> T
    ): T = withContext(Dispatchers.IO) {
        // Reads server rather than baseUrl; both return the same value.
        val baseUrl = server.trimEnd('/')
        val url = "$baseUrl/$path".toHttpUrl().newBuilder()
        // Parameters keep the map's order and are not sorted as in request.
        query.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val httpUrl = url.build()

        // Without an upload the body is null, so a PUT with no file would have no body.
        val requestBody = upload?.let { ProgressFileRequestBody(it, onProgress) }

        // No Accept header is added here, unlike request.
        val request = applyHeaders(Request.Builder().url(httpUrl).method(method, requestBody)).build()
        // Read and write timeouts are 10 minutes for long transfers; the connect timeout stays
        // that of httpClient.
        val longClient = httpClient.newBuilder()
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()
        val response = try {
            longClient.newCall(request).execute()
        } catch (error: Exception) {
            // Only the execute call is mapped to "unreachable"; failures while writing the
            // download or in parse propagate unchanged.
            throw ApiException(
                status = 0,
                code = "unreachable",
                message = "The Calibre Reader server could not be reached (${error.message ?: error::class.simpleName})."
            )
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read in full before mapping, as in request.
                throw parseError(resp.code, resp.body?.string().orEmpty())
            }
            if (download != null) {
                // Missing parent directories are created; an existing file is overwritten by
                // outputStream.
                download.parentFile?.mkdirs()
                // If the body is null nothing is written, and parse still runs.
                resp.body?.byteStream()?.use { input ->
                    download.outputStream().use { output -> input.copyTo(output) }
                }
                // return@use returns from the use block, so the download path never reaches the
                // string read below.
                return@use parse("")
            }
            // Only a null body becomes "{}"; an empty body reaches parse as "".
            parse(resp.body?.string() ?: "{}")
        }
    }

    /** Fetches one poll of a club. */
    suspend fun getPoll(pollId: Int, clubId: Int): ReadersPoll {
        return request(
            method = "GET",
            path = "v1/clubs/$clubId/polls/$pollId",
            serializer = ReadersPoll.serializer(),
        )
    }

    /** Records this member's vote and answers with the updated poll. */
    suspend fun votePoll(choices: List<Int>, pollId: Int, clubId: Int): ReadersPoll {
        return request(
            method = "POST",
            path = "v1/clubs/$clubId/polls/$pollId/vote",
            body = buildJsonObject { put("choices", JsonArray(choices.map { JsonPrimitive(it) })) },
            serializer = ReadersPoll.serializer(),
        )
    }

    /** Performs a request whose reply is raw bytes rather than JSON. */
    suspend fun requestBytes(
        method: String,
        path: String,
        bytes: ByteArray? = null,
        contentType: String = "application/octet-stream",
    ): ByteArray = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Unlike request, the path keeps any query text of its own, as uploadIcon and icon rely
        // on.
        val url = server.trimEnd('/') + "/" + path
        val requestBuilder = Request.Builder().url(url)
        val body = when {
            bytes != null -> bytes.toRequestBody(contentType.toMediaType())
            method == "PUT" || method == "POST" ->
                // OkHttp requires a body for POST and PUT, so an empty one is sent.
                ByteArray(0).toRequestBody(null)
            else -> null
        }

        val request = applyHeaders(requestBuilder.method(method, body)).build()

        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: Exception) {
            val detail = e.message ?: e::class.simpleName
            throw ApiException(0, "unreachable", "The Calibre Reader server could not be reached ($detail).")
        }

        // The body is read before the status check, so error replies can be handed to parseError.
        response.use { resp ->
            val rawBytes = resp.body?.bytes() ?: ByteArray(0)
            if (!resp.isSuccessful) {
                // The error bytes are decoded as UTF-8 for parseError.
                throw parseError(resp.code, String(rawBytes, Charsets.UTF_8))
            }
            rawBytes
        }
    }

    /** Performs a request that decodes the reply as a generic JSON value. */
    suspend fun requestJson(method: String, path: String, body: JsonObject? = null): JsonElement {
        // Any JSON value is accepted; an empty reply comes back as an empty object.
        return request(method = method, path = path, body = body, serializer = JsonElement.serializer())
    }


    /**
     * Holds the shared JSON settings and the process-wide identity used in headers. Its state is
     * shared by every ReadersClient.
     */
    companion object ClientInfo {
        /**
         * Unknown keys are ignored. Missing nullable fields decode as null, and nulls are left out
         * when encoding. A null or unknown value for a field that has a default falls back to that
         * default; other fields left at their defaults are still written.
         */
        val json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
            encodeDefaults = true
        }

        // Resolved once, on first use.
        private val defaultBaseUrl: String by lazy(::computeDefaultBaseUrl)

        /**
         * The server address: the `garrelia.server` system property, else the `GARRELIA_SERVER`
         * environment variable, else the built-in address. Blank values are skipped.
         */
        fun computeDefaultBaseUrl(): String =
            System.getProperty("garrelia.server")?.trim()?.takeIf { it.isNotEmpty() }
                ?: System.getenv("GARRELIA_SERVER")?.trim()?.takeIf { it.isNotEmpty() }
                ?: "https://reader-server.example:8099"

        /**
         * Only read when getUserAgent builds its first value; it starts empty.
         */
        private var appName: String = ""

        /**
         * Volatile so that a value cached on one thread is seen by requests on others.
         */
        @Volatile
        private var userAgent: String? = null

        fun getAppName(): String = appName

        fun setAppName(value: String) {
            appName = value
        }

        /** Replaces the User-Agent sent with every request. */
        fun setUserAgent(value: String) {
            userAgent = value
        }

        /**
         * The OS description a client should send in a User-Agent, e.g.
         * "macOS 26.2" / "Linux 6.8" / "Windows 10". On Windows the OS name
         * is returned without the version. Android is identified by the
         * platform segment, not the OS segment, so this returns null there
         * (the caller should omit it).
         */
        fun describeOs(
            osName: String = System.getProperty("os.name").orEmpty(),
            osVersion: String = System.getProperty("os.version").orEmpty()
        ): String? {
            // Android gets null before the OS name is looked at.
            if (getPlatform() == "android") {
                return null
            }
            val name = osName.trim()
            val version = osVersion.trim()
            val nameLower = name.lowercase()
            // Windows keeps its full name and drops the version: "Windows 11" with "10.0" returns
            // "Windows 11".
            if (nameLower.startsWith("windows")) {
                return name.ifEmpty { "Windows" }
            }
            // "Mac OS X" or any darwin name becomes "macOS". Any other non-empty name is kept as
            // given, and an empty one becomes "Linux".
            val family = if (nameLower.startsWith("mac") || nameLower.contains("darwin")) {
                "macOS"
            } else {
                name.ifEmpty { "Linux" }
            }
            // An empty version leaves only the family: ("Linux", "") gives "Linux".
            return if (version.isEmpty()) family else "$family $version"
        }

        /**
         * Build a User-Agent of the form `appName version (platform) suffix`.
         * Version and platform have their spaces removed and fall back to "0"
         * when empty; a blank suffix is left out.
         */
        fun buildUserAgent(appName: String, version: String?, platform: String?, suffix: String?): String {
            // The suffix is trimmed, and a blank one adds nothing, not even a trailing space.
            val extra = suffix?.trim()?.takeIf { it.isNotEmpty() }
            return "$appName ${sanitizeVersion(version)} (${sanitizeVersion(platform)})${if (extra != null) " $extra" else ""}"
        }

        private fun sanitizeVersion(version: String?): String {
            // Spaces are removed and empty becomes "0": "1.2 beta" gives "1.2beta", and null gives
            // "0".
            return (version?.replace(" ", "")?.takeIf { it.isNotEmpty() }) ?: "0"
        }

        /**
         * Computed once, on first call, unless the app set its own, so setAppName must run before
         * that; later changes are not picked up. Version is always "0", e.g. "Reader 0 (mac) macOS
         * 26.2".
         */
        fun getUserAgent(): String =
            userAgent ?: buildUserAgent(getAppName(), null, getPlatform(), describeOs()).also { userAgent = it }

        /**
         * Android is detected from the VM vendor and name. Otherwise Windows and macOS are
         * detected from os.name, and every other OS reports "linux".
         */
        fun getPlatform(): String {
            // Vendor and name are joined and lower-cased, so either one mentioning android or
            // dalvik is enough.
            val vm = (System.getProperty("java.vm.vendor").orEmpty() + " " + System.getProperty("java.vm.name").orEmpty()).lowercase()
            if (vm.contains("android") || vm.contains("dalvik")) {
                return "android"
            }
            val os = System.getProperty("os.name").orEmpty().lowercase()
            if (os.startsWith("windows")) {
                return "windows"
            }
            // Other systems, such as FreeBSD, fall through to "linux".
            return if (os.startsWith("mac") || os.contains("darwin")) "mac" else "linux"
        }

        /**
         * Decodes a message with the shared settings and throws on a malformed body.
         */
        private fun decodeMessage(body: String): ReadersMessage {
            return json.decodeFromString(ReadersMessage.serializer(), body)
        }

        private fun reportProgress(
            onProgress: (Double) -> Unit,
            done: Long,
            total: Long,
            base: Long,
        ) {
            // Adds base to done before dividing: base 300, done 200, total 1000 gives 0.5. Results
            // above 1 are capped at 1.0.
            val fraction = (base + done).toDouble() / total.toDouble()
            onProgress(fraction.coerceAtMost(1.0))
        }

        /**
         * Returns the given file as is; scratchDir is not read.
         */
        private fun passFile(raw: File, scratchDir: String): File = raw
    }


    /** A member's blocked-users response. */
    @Serializable
    private data class Blocked(val blocked: List<ReadersPerson> = emptyList())

    /**
     * A reply without "clubs" decodes to an empty list; the same holds for the other list wrappers
     * below.
     */
    @Serializable
    private data class Clubs(val clubs: List<ReadersClub> = emptyList())

    @Serializable
    private data class Conversations(val conversations: List<ReadersConversation> = emptyList())

    /**
     * Defaults to true when the field is absent.
     */
    @Serializable
    private data class Free(val available: Boolean = true)

    @Serializable
    private data class Invites(val invites: List<ReadersClub> = emptyList())

    /**
     * hidden, deleted, recalled and reactions stay null when absent; getMessagePage turns the
     * lists into empty ones.
     */
    @Serializable
    private data class Messages(
        val messages: List<ReadersMessage> = emptyList(),
        val hidden: List<Int>? = null,
        val deleted: List<Int>? = null,
        val recalled: List<Int>? = null,
        val reactions: Map<String, List<ClubPost.Reaction>>? = null,
        val reactionsFrom: Int? = null
    )

    @Serializable
    private data class MessageReactions(
        val reactions: List<ClubPost.Reaction> = emptyList()
    )

    /**
     * Maps each work key to its readers; keys the server leaves out are simply absent.
     */
    @Serializable private data class Who(val who: Map<String, List<ReadersReader>> = emptyMap())

    @Serializable private data class Requests(val requests: List<ReadersClubRequest> = emptyList())

    /**
     * Both fields are required, so a partial session fails to decode.
     */
    @Serializable
    private data class Session(val token: String, val user: ReadersUser)
}

/** Default for [ReadersClient.timeout]. */
@Suppress("MagicNumber")
private const val DEFAULT_TIMEOUT_SECONDS: Long = 12
