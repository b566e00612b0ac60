/*
 * Models one chat message that can be serialized, with most fields optional. It decides whether
 * the sender may still act on the message within a time window read from ReadersRules.current. It
 * also builds stripped copies for the recalled and hidden states.
 */
package com.garrelia.core.readers

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ReadersMessage(
    val id: Int,
    val mine: Boolean = false,
    val text: String = "",
    val at: String? = null,
    val read: Boolean = false,
    val kind: String? = null,
    val from: ReadersPerson? = null,
    val club: Int? = null,
    val hidden: Boolean? = null,
    val recalled: Boolean? = null,
    val attachment: ReadersAttachment? = null,
    val hasFile: Boolean? = null,
    val files: List<ReadersMessageFile>? = null,
    val filesExpire: String? = null,
    val filesExpired: Boolean? = null,
    val reactions: List<ClubPost.Reaction>? = null,
    val refs: List<ReadersMessageRef>? = null,
) {
    /**
     * Only the sender's own non-club message qualifies, and only while it is neither recalled nor
     * hidden.
     */
    fun isWithinEditWindow(nowInstant: Instant = Instant.now()): Boolean {
        if (!mine || club != null || recalled == true || hidden == true) return false
        val sent = at ?: return false
        // A missing or unparseable timestamp counts as outside the window.
        val sentInstant = runCatching { Instant.parse(sent) }.getOrNull() ?: return false
        // Seconds are truncated, so if recallSeconds is 120, a message 119.9 s old gives 119 and
        // returns true.
        return Duration.between(sentInstant, nowInstant).seconds < ReadersRules.current.recallSeconds
    }

    /**
     * Keeps id, sender, time, read flag and club, and clears all content.
     */
    fun copyRecalled(): ReadersMessage = copy(
        text = "",
        hidden = null,
        recalled = true,
        attachment = null,
        hasFile = null,
        files = null,
        filesExpire = null,
        filesExpired = null,
        reactions = null,
        refs = null,
        kind = null,
    )

    fun copyHidden(): ReadersMessage = copy(
        text = "",
        hidden = true,
        recalled = null,
        attachment = null,
        hasFile = null,
        files = null,
        filesExpire = null,
        filesExpired = null,
        reactions = null,
        refs = null,
        kind = null,
    )

    /**
     * A null flag counts as not expired.
     */
    fun isFilesExpired(): Boolean = filesExpired == true

    // Falls back to the attachment's size when the files add up to nothing.
    fun totalAttachmentSize(): Long {
        // Files of sizes 0 and 0 sum to 0, so the attachment size is used.
        val sum = files?.sumOf { it.size } ?: 0L
        if (sum > 0) return sum
        return attachment?.size ?: 0L
    }
}
