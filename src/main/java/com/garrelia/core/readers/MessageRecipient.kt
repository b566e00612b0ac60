/*
 * Wraps either a person or a club as a destination that gives a display label and a MessageTarget
 * key built from that entity's id.
 */
package com.garrelia.core.readers

/** A sendable destination. */
sealed interface MessageRecipient {
  fun key(): MessageTarget
  fun label(): String

  data class FriendRecipient(val person: ReadersPerson) : MessageRecipient {
    override fun key(): MessageTarget = MessageTarget.Friend(person.id)
    override fun label(): String = person.name
    /**
     * Prints the wrapped person under a shorter name than the class name.
     */
    override fun toString(): String = "Friend(person=$person)"
  }

  data class ClubRecipient(val club: ReadersClub) : MessageRecipient {
    override fun key(): MessageTarget = MessageTarget.Club(club.id)
    override fun label(): String = club.name
    override fun toString(): String = "Club(club=$club)"
  }
}
