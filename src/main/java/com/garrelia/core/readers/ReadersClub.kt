/*
 * Holds one reading club as the current user sees it, with nested member and admin-request
 * records; only id lacks a default, so JSON decoding may omit every other key.
 */
package com.garrelia.core.readers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The messageCount property is read from and written to the JSON key "messages".
 */
@Serializable
data class ReadersClub(
    val id: Int,
    val name: String = "",
    val about: String = "",
    val open: Boolean = true,
    val members: Int = 0,
    val role: String? = null,              // "owner" | "admin" | "member"
    val joined: Boolean = false,
    val last: ReadersMessage? = null,
    val unread: Int? = null,
    val invitedBy: ReadersPerson? = null,
    val standing: Boolean = false,
    val status: String? = null,
    val readOnly: Boolean = false,
    val muted: Boolean = false,            // silenced until mutedUntil
    val mutedUntil: String? = null,
    val memberDetails: List<Member>? = null,
    val adminRequests: List<AdminRequest>? = null,
    val rules: String = "",
    val visiting: Boolean = false,
    val ownerName: String? = null,
    @SerialName("messages") val messageCount: Int? = null
) {
    /**
     * Exact, case-sensitive matches: a null or unknown role, such as "member", makes both flags
     * false.
     */
    val isManager get() = role == "owner" || role == "admin"
    val isOwner get() = role == "owner"

    /**
     * A member's role falls back to "member", unlike the club's role, which stays null.
     */
    @Serializable
    data class Member(
        val person: ReadersPerson,
        val role: String = "member",
        val muted: Boolean? = null,
        val mutedUntil: String? = null
    )

    @Serializable
    data class AdminRequest(val person: ReadersPerson, val message: String? = null, val at: String? = null)
}
