/*
 * Serializable link to a message or a club, built by two companion factories: fromMessage flattens
 * and shortens message text behind "#" and a sender prefix, while createClubRef puts "%" before a
 * club name.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersMessageRef(
    val kind: String = "club",
    val id: Int = 0,
    val text: String = "",
    /** Set by [createClubRef]. */
    val name: String? = null,
    val club: Int? = null,
) {
    companion object {
        fun fromMessage(message: ReadersMessage): ReadersMessageRef {
            var text = message.text.lines().joinToString(" ").trim()
            // Text over 22 characters is cut at the last space within the first 23, so a word
            // ending exactly at character 22 survives; with no space it is hard-cut to 22.
            if (text.length > 22) {
                val prefix = text.take(23)
                val space = prefix.lastIndexOf(' ')
                text =
                    (if (space >= 0) prefix.take(space) else text.take(22)).trim()
            }
            // With no sender name, the text follows "#" directly.
            val sender = message.from?.name?.let { "$it: " } ?: ""
            return ReadersMessageRef(
                kind = "message",
                id = message.id,
                text = "#$sender$text",
                club = message.club,
            )
        }

        /**
         * Builds a reference that links to a club itself.
         */
        fun createClubRef(clubId: Int, name: String): ReadersMessageRef =
            ReadersMessageRef(
                kind = "club",
                id = clubId,
                text = "%$name",
                name = name,
            )
    }
}
