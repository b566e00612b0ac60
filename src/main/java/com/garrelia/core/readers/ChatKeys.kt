package com.garrelia.core.readers

object ChatKeys {

/**
 * The key one conversation's unsent words live under. The `friend-` and
 * `club-` prefixes keep a friend and a club with the same id apart.
 */
fun keyOf(target: MessageTarget): String = when (target) {
    is MessageTarget.Friend -> "friend-${target.id}"
    is MessageTarget.Club -> "club-${target.id}"
}
}
