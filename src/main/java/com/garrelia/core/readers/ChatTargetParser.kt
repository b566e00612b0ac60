/*
 * Turns the chat input into autocomplete suggestions and applies the chosen one. parseTargets
 * checks commands, then @ mentions, then % club references, then # message references, and returns
 * the first kind that matches. formatTarget builds the replacement input for a chosen target, and
 * toMessageRef gives the reference for club and message picks.
 */
package com.garrelia.core.readers

/** 聊天输入里的命令/成员/俱乐部/消息自动完成 */
object ChatTargetParser {
    fun parseTargets(
        text: String,
        club: ReadersClub?,
        currentUserId: Int?,
        clubs: List<ReadersClub>,
        loadedMessages: List<ReadersMessage>,
    ): List<ChatTarget> {
        // Command suggestions win over every other kind.
        val commands = ChatCommand.suggest(text, club?.role, club != null)
        if (commands.isNotEmpty()) {
            return commands.map { ChatTarget.Command(it) }
        }

        // Mentions are only offered inside a club, using its member list.
        if (club != null && PersonMentions.lastMentionTarget(text) != null) {
            val members = club.memberDetails.orEmpty().map { it.person }
            val (people, includesAll) = PersonMentions.suggestPeople(text, members, currentUserId, club.isManager)
            // Everyone is placed after the matching people.
            return people.map { ChatTarget.Member(it) } +
                if (includesAll) listOf(ChatTarget.Everyone) else emptyList()
        }

        // An empty query after % lists the first eight clubs.
        MessageRefParser.textAfterMarker(text, '%')?.let { query ->
            return clubs
                .filter { club -> query.isEmpty() || club.name.contains(query, ignoreCase = true) }
                .take(8)
                .map { ChatTarget.Club(it) }
        }

        // "/hide #ab" searches "#ab". Without "/hide " the whole text is searched.
        val hideText = text.substringAfter("/hide ", text)
        MessageRefParser.textAfterMarker(hideText, '#')?.let { query ->
            if (club == null) return emptyList()
            return loadedMessages
                .filter { !it.text.isBlank() && it.hidden != true && it.recalled != true }
                .filter { query.isEmpty() || it.text.contains(query, ignoreCase = true) }
                .takeLast(8)
                .reversed()
                .map { ChatTarget.Message(it) }
        }
        return emptyList()
    }

    /** Returns the replacement input after applying [target]. */
    fun formatTarget(target: ChatTarget, input: String): String = when (target) {
        is ChatTarget.Command -> "/${target.command.name} "
        is ChatTarget.Member -> PersonMentions.insertMention(target.person, input)
        // Everyone has no person, so null is passed.
        ChatTarget.Everyone -> PersonMentions.insertMention(null, input)
        is ChatTarget.Club -> MessageRefParser.appendRef(ReadersMessageRef.createClubRef(target.club.id, target.club.name), input)
        is ChatTarget.Message -> MessageRefParser.appendRef(ReadersMessageRef.fromMessage(target.message), input)
    }

    /**
     * Only club and message targets produce a reference; the others give null.
     */
    fun toMessageRef(target: ChatTarget): ReadersMessageRef? = when (target) {
        is ChatTarget.Club -> ReadersMessageRef.createClubRef(target.club.id, target.club.name)
        is ChatTarget.Message -> ReadersMessageRef.fromMessage(target.message)
        else -> null
    }
}
