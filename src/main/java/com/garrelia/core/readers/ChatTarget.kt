/*
 * Models one autocomplete suggestion, giving the text inserted into the chat input and an optional
 * description shown beside it.
 */
package com.garrelia.core.readers

sealed interface ChatTarget {
    fun text(): String
    fun description(): String?

    data class Command(val command: ChatCommand) : ChatTarget {
        override fun text() = "/${command.name}"
        override fun description() = command.description
    }

    data class Member(val person: ReadersPerson) : ChatTarget {
        override fun text() = "@${person.name}"
        override fun description(): String? = null
    }

    data object Everyone : ChatTarget {
        override fun text() = "@all"
        /**
         * The only variant with a fixed description.
         */
        override fun description() = "Everyone in the club"
    }

    data class Club(val club: ReadersClub) : ChatTarget {
        override fun text() = "%${club.name}"
        /**
         * A blank about text gives null, so no empty description line appears.
         */
        override fun description() = club.about.takeIf { it.isNotBlank() }
    }

    data class Message(val message: ReadersMessage) : ChatTarget {
        /**
         * Uses the same reference text that formatTarget appends for a chosen message.
         */
        override fun text() = ReadersMessageRef.fromMessage(message).text
        override fun description(): String? = null
    }
}
