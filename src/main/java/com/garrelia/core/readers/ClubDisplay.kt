package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** Display labels for the club screens. */
object ClubDisplay {
  /** The role values a member can hold, in ascending order. */
  val roles: List<String> = listOf("member", "admin", "owner")

  /** Whether [member] has moderation power over [club]. */
  fun canManage(member: ReadersClub.Member, club: ReadersClub): Boolean =
    ChatCommand.farShy(member, club)

  /** The mute durations the mute action offers as (label, hours, null = forever). */
  fun muteDurations(): List<Pair<String, Int?>> = listOf(
    Localizer.localize("Mute for 24 Hours") to 24,
    Localizer.localize("Mute for 3 Days") to 72,
    Localizer.localize("Mute for a Week") to 168,
    Localizer.localize("Mute for 30 Days") to 720,
    Localizer.localize("Mute for Good") to null,
  )

  /** The "muted for good" / "muted until %@" label, or null when not muted. */
  fun mutedLabel(member: ReadersClub.Member): String? {
    // A muted value of null counts as not muted.
    if (member.muted != true) return null
    val until = member.mutedUntil
    // A muted member with no end time reads as muted for good.
    return if (until != null) {
      Localizer.localize("Muted until %1\$@.", ReactionFormatter.formatDateTime(until))
    } else {
      Localizer.localize("Muted for good.")
    }
  }

  /** The localized display label for a role. */
  fun roleLabel(role: String): String = when (role) {
    "owner" -> Localizer.localize("Owner")
    "admin" -> Localizer.localize("Admin")
    else -> Localizer.localize("Member")
  }

  /** A one-line summary of the member and message counts, owner and status,
   *  joined by " · ". */
  fun clubSummary(club: ReadersClub): String {
    val parts = buildList {
      // The member count is always shown. The singular form applies only to exactly 1, so 0 reads
      // "0 members".
      add(
        if (club.members == 1) Localizer.localize("1 member")
        else Localizer.localize("%1\$@ members", club.members),
      )
      // An unknown message count omits this part rather than showing zero.
      club.messageCount?.let { count ->
        add(
          if (count == 1) Localizer.localize("1 message")
          else Localizer.localize("%1\$@ messages", count),
        )
      }
      club.ownerName?.let { add(Localizer.localize("owner %1\$@", it)) }
      if (!club.open) add(Localizer.localize("by invitation"))
      // Only the exact status "declined" adds a part; any other status adds nothing.
      if (club.status == "declined") add(Localizer.localize("declined"))
    }
    // For example, a closed club with 3 members, 1 message and no owner name gives "3 members · 1
    // message · by invitation".
    return parts.joinToString(" · ")
  }
}
