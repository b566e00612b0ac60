package com.garrelia.core.readers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One Readers notice, held as a flat map of string values with its type under
 * the `kind` key.
 */
data class ReadersNotice(val data: Map<String, String>) {

    /** The notice id, under `id` or else under `notice`. */
    val noticeId: Long? get() = (data["id"] ?: data["notice"])?.toLongOrNull()

    /** The notice kind, or empty when absent. */
    val kind: String get() = data["kind"].orEmpty()

    /**
     * A missing title or body reads as an empty string.
     */
    fun getTitle(): String = data["title"].orEmpty()

    fun getBody(): String = data["body"].orEmpty()

    /** An integer payload field, when present and numeric. */
    fun getInt(key: String): Int? = data[key]?.toIntOrNull()

    /**
     * Where tapping this notice should take the reader. Loan notices open the
     * friend's conversation, a club mention the club, an invitation to edit
     * together the shared document, a shared device book and a book quiz their
     * own sections; anything else, or a missing id, falls back to the Friends home.
     */
    fun getAction(): InboxSection = when (kind) {
        // Conversation mail deep-links to the friend's thread; no friend id falls
        // back to the Friends root.
        "loanDelivered", "loanRequest", "loanDeclined", "loanLater",
        "loanReady", "loanLink" -> {
            // A non-numeric friend counts as missing; the message id may be null on its own.
            val friend = getInt("friend")
            if (friend != null) InboxSection.Conversation(friend, getInt("message")) else InboxSection.Friends
        }
        // A mentioned club: the club, with no club id the Friends root.
        "clubMention" -> {
            // A non-numeric club id falls back to Friends as well.
            val club = getInt("club")
            if (club != null) InboxSection.Club(club) else InboxSection.Friends
        }
        // An invitation to edit a document together: the shared document, with no id the Friends root.
        "sharedInvite" -> getInt("shared")?.let { InboxSection.SharedDocument(it) } ?: InboxSection.Friends
        // A shared device book drops into the Imported Files inbox.
        "deviceBook" -> InboxSection.ImportedFiles
        // A book quiz opens the Quiz section.
        "bookQuiz" -> InboxSection.Quiz
        // Any other kind: open the Friends home.
        else -> InboxSection.Friends
    }

    companion object {
        /**
         * Wraps the map as given; no keys are checked.
         */
        fun fromMap(data: Map<String, String>) = ReadersNotice(data)

        /** Adapts a JSON object: primitives keep their content, other elements
         *  their JSON text, and JSON nulls are dropped. */
        fun fromJson(data: JsonObject): ReadersNotice {
            // JsonNull is a primitive with no content, so it is dropped. For example,
            // {"a":1,"b":"x","c":null,"d":[2]} gives a="1", b="x" without quotes, and d="[2]".
            val entries = data.mapNotNull { (key, element) ->
                val value = (element as? JsonPrimitive)?.contentOrNull
                    ?: element.takeUnless { it is JsonPrimitive }?.toString()
                value?.let { key to it }
            }
            return ReadersNotice(entries.toMap())
        }
    }
}
