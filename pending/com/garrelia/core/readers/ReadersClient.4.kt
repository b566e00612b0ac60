package com.garrelia.core.readers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class ReadersClient(
    private var tokenProvider: () -> String?,
    baseUrl: String,
    httpClient: OkHttpClient? = null,
) {

    companion object {
        /**
         * Volatile makes a new value written on one thread visible to requests on other threads.
         */
        @Volatile
        private var userAgent: String = buildUserAgent(appVersion(), null, null, deviceDescription())

        /**
         * This is computed once, on first access, and then reused.
         */
        private val defaultBaseUrl: String by lazy { computeDefaultBaseUrl() }

        private val json = Json { configureJson(this) }
    }

    private val baseUrl: String = baseUrl.removeSuffix("/")
    private var token: String? = null
    /**
     * Without an injected client, each instance creates its own OkHttpClient.
     */
    private val httpClient: OkHttpClient = httpClient ?: OkHttpClient()
    private var lastRequestAt: Long = 0L

    // ─── Reports, messages and chat ──────────────────────────────────────────

    /**
     * Envia uma denúncia de [messageId] e/ou [userId]. POST /v1/reports.
     */
    suspend fun submitReport(messageId: Int?, userId: Int?, reason: ReportReason, details: String = "") =
        send(
            "POST",
            "v1/reports",
            buildJsonObject {
                put("reason", reason.rawValue)
                // Absent ids are left out of the body rather than sent as JSON null.
                messageId?.let { put("message", it) }
                userId?.let { put("user", it) }
                // An empty details string is omitted instead of being sent as "".
                if (details.isNotEmpty()) put("details", details)
            },
        )

    suspend fun getConversations(): List<ReadersConversation> =
        request("GET", "v1/conversations", serializer = Conversations.serializer()).conversations

    /**
     * Página de msgs de um alvo + reações. [after] = cursor incremental (GET <alvo>?after=id).
     */
    suspend fun getMessagePage(target: MessageTarget, after: Int?): ConversationPage {
        val r = request(
            "GET",
            target.path,
            query = after?.let { mapOf("after" to "$it") } ?: emptyMap(),
            serializer = Messages.serializer(),
        )
        return ConversationPage(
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
        request("GET", target.path, query = mapOf("before" to "$before"), serializer = Messages.serializer()).messages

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
                put("emoji", emoji)
                put("on", on)
            },
            serializer = MessageReactions.serializer(),
        ).reactions

    suspend fun getChatLimits(conversation: Int? = null): ReadersChatLimits =
        request(
            "GET",
            "v1/chat-limits",
            query = conversation?.let { mapOf("message" to it.toString()) } ?: emptyMap(),
            serializer = ReadersChatLimits.serializer(),
        )

    suspend fun sendMessage(text: String, target: MessageTarget): ReadersMessage =
        request("POST", target.path, buildJsonObject { put("text", text) }, serializer = ReadersMessage.serializer())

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
            target.path,
            buildJsonObject {
                put("text", text)
                // Empty lists and a false mentionAll are left out, so a plain message sends only
                // "text".
                if (mentions.isNotEmpty()) put("mentions", JsonArray(mentions.map { JsonPrimitive(it) }))
                if (mentionAll) put("mentionsAll", true)
                if (refs.isNotEmpty()) put("refs", JsonArray(refs.map { r -> buildJsonObject { put("kind", r.kind); put("id", r.id); put("text", r.text) } }))
            },
            serializer = ReadersMessage.serializer(),
        )

    suspend fun getClubs(): ReadersClubsPage =
        request("GET", "v1/clubs", serializer = ReadersClubsPage.serializer())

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
        request("GET", "v1/clubs/$id", serializer = ClubMemberCount)

    suspend fun joinClub(id: Int): ReadersClub =
        request("POST", "v1/clubs/$id/join", serializer = ClubMemberCount)
}
