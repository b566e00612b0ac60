/*
 * Names the inbox sections as one sealed type: three are bare objects, three carry an Int id, and
 * Conversation also holds a message id that may be null.
 */
package com.garrelia.core.readers

/** A section of the inbox. */
sealed interface InboxSection {
    data object Quiz : InboxSection
    data object Friends : InboxSection
    data class Conversation(val friend: Int, val message: Int?) : InboxSection
    data class Club(val club: Int) : InboxSection
    data object ImportedFiles : InboxSection
    data class SharedDocument(val doc: Int) : InboxSection
}
