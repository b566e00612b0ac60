package com.garrelia.core.readers

/** A direct-message conversation or a club's message space; the request path is derived
 *  from the id. */
sealed interface MessageTarget {
    data class Friend(val id: Int) : MessageTarget { override fun path(): String = "v1/messages/$id" }
    data class Club(val id: Int) : MessageTarget { override fun path(): String = "v1/clubs/$id/messages" }
    fun path(): String

    companion object Factory {
        /** Parses the "friend-ID"/"club-ID" form. null when the shape is wrong or the kind
         *  is unknown. */
        fun parse(s: String): MessageTarget? {
            // Splits on every "-", so "friend--3" yields three parts and is rejected.
            val p = s.split("-")
            if (p.size != 2) return null
            // A non-numeric id gives null; "club-7" gives Club(7), and the kind match is
            // case-sensitive.
            val id = p[1].toIntOrNull() ?: return null
            return when (p[0]) {
                "friend" -> Friend(id)
                "club" -> Club(id)
                else -> null
            }
        }
    }
}
