/*
 * Holds a member's serializable public profile and derives from its write value whether any write
 * action exists, which user-facing text explains it, and a reduced person record. Only id is
 * required; every other field has a default, so sparse data still decodes.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** A member's public profile. */
@Serializable
data class ReadersProfile(
    val id: Int,
    val name: String = "",
    val email: String? = null,
    val icon: String? = null,
    val formerName: String? = null,
    val formerUntil: String? = null,
    val tagline: String? = null,
    val region: String? = null,
    val country: String? = null,
    val friend: Boolean? = null,
    val write: String? = null, // null|friend|answer|administrator|to_member|to_admin
    val writesLeft: Int? = null,
    val blocked: Boolean? = null,
    val support: ReadersSupport? = null,
) {
    /**
     * Only these five strings count; null or any other write value gives false.
     */
    val hasWriteAction: Boolean get() = write in setOf("friend", "answer", "administrator", "to_member", "to_admin")

    /**
     * Carries over id, name, email, icon and support, dropping the other profile fields.
     */
    val toPerson: ReadersPerson get() = ReadersPerson(id, name, email, icon, support)

    /**
     * "friend" falls to the else branch, so it yields null even though hasWriteAction is true for
     * it.
     */
    val writeMessage: String? get() = when (write) {
        "answer" -> "They wrote to you through a club: answer them here."
        "administrator" -> "As the administrator, you can write to anyone in a club."
        "to_member" -> writesLeft?.let {
            // With writesLeft null, the let is skipped and the generic text after ?: is used;
            // writesLeft 3 gives "3 more messages".
            when (it) {
                0 -> "You have written to members of your clubs as often as you can today. Write again tomorrow."
                1 -> "As an admin of their club: 1 more message to members today."
                else -> "As an admin of their club: $it more messages to members today."
            }
        } ?: "As an admin of their club, you can write to its members."
        "to_admin" -> writesLeft?.let {
            when (it) {
                0 -> "You have written to clubs' admins as often as you can today. Write again tomorrow."
                1 -> "They run a club: 1 more message to admins today."
                else -> "They run a club: $it more messages to admins today."
            }
        } ?: "They run a club: with your badge, you can write to them."
        else -> null
    }
}
