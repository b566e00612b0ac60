/*
 * Maps an inbox section to the desktop screen it opens, or to null when there is nothing to open.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.InboxSection
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPerson

object ReaderSelectionFactory {
    /**
     * An unknown friend or club id finds no match and yields null; only friend chats carry the
     * section's message.
     */
    fun createSelection(section: InboxSection, people: List<ReadersPerson>, clubs: List<ReadersClub>): ClubAction? = when (section) {
        is InboxSection.Conversation -> (people.firstOrNull { it.id == section.friend }?.let { DesktopScreen.Chat(MessageTarget.Friend(it.id), it.name, section.message) })

        is InboxSection.Club -> (clubs.firstOrNull { it.id == section.club }?.let { DesktopScreen.Chat(MessageTarget.Club(it.id), it.name) })

        InboxSection.Quiz -> DesktopScreen.Quiz

        is InboxSection.SharedDocument -> DesktopScreen.SharedDocument(section.doc)

        // Friends and imported files never produce a selection.
        InboxSection.Friends,
        InboxSection.ImportedFiles,
        -> null
    }
}
