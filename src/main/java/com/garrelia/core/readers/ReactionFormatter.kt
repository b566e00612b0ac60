package com.garrelia.core.readers

import com.garrelia.core.readers.ReadersChatLimits.Adds
import com.garrelia.core.readers.ReadersChatLimits.Sends
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Pure formatting and copy decisions behind the messenger. */
object ReactionFormatter {

    /** The emoji offered as chat reactions. */
    val reactions: List<String> = listOf(
        "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22",
        "\uD83D\uDD25", "\uD83C\uDF89", "\uD83E\uDD14", "\uD83D\uDCD6",
    )

    /** The "send only what you have the right to share" notice, with the send limits when known. */
    fun buildSendNotice(fileName: String, size: Long?, limits: Sends?): String {
        val lines = mutableListOf(
            "Send only what you have the right to share. Sending a copyrighted book or file " +
                "without permission is piracy and may be against the law, and you are responsible " +
                "for what you send.",
        )
        // Without known limits, only the legal notice is shown.
        if (limits != null) {
            val file = if (size != null) "Its file (${formatFileSize(size)})" else "Its file"
            lines.add("$file stays on the server for ${limits.days} days, then is removed.")
            lines.add(
                "You can send ${limits.left} more $fileName ${periodPhrase(limits)}, up to ${formatFileSize(limits.largest)} each.",
            )
        }
        // A blank line separates each paragraph.
        return lines.joinToString("\n\n")
    }

    /** The message for an attachment over the size cap. */
    fun buildFileLimitMessage(size: Long, fileName: String, limits: Sends): String =
        "This is ${formatFileSize(size)}. $fileName can be up to ${formatFileSize(limits.largest)}."

    /** The send limit message, with when the next send is possible if known. */
    fun buildSendLimitMessage(limits: Sends, fileName: String): String {
        val lasts = periodPhrase(limits)
        // Empty when nextAt is unknown, so the message ends after the limit sentence.
        val when_ = limits.nextAt?.let { " You can send another at ${formatTimestamp(it)}." } ?: ""
        return "You can send ${limits.count} $fileName $lasts.$when_"
    }

    /**
     * Only hours == 1 reads "an hour"; any other value, such as 24 or 6, reads "a day".
     */
    private fun periodPhrase(limits: Sends): String =
        if (limits.hours == 1) "an hour" else "a day"

    /** The title for adding a book from a chat to the local library. */
    fun addLimitTitle(adds: Adds): String = when {
        // Checked before the weekly count, so a new account with none left still gets this title.
        adds.openFrom != null -> "Your Account Is New"
        adds.left == 0 -> "None Left This Week"
        else -> "Add to Your Local Library?"
    }

    /** The body for adding a book from a chat to the local library. */
    fun buildAddLimitMessage(adds: Adds): String {
        val offer = "Without supporting the app, you can add ${adds.count} books a week from chats."
        val pitch = "Supporters of Calibre Reader have no such limits."
        // A pending account opening takes precedence over the weekly count, in the same order as
        // addLimitTitle.
        adds.openFrom?.let { opens ->
            return "Your account must be ${adds.accountDays} days old to add books from chats. " +
                "It will be on ${formatDate(opens)}. $offer $pitch"
        }
        if (adds.left == 0) {
            // When nextAt is unknown, listOfNotNull drops the wait sentence so no gap is left in
            // the joined text.
            val wait = adds.nextAt?.let { "You can add another on ${formatTimestamp(it)}." }
            return listOfNotNull(offer, wait, pitch).joinToString(" ")
        }
        return "$offer You have ${adds.left} left, and this will use one. $pitch"
    }

    /** A readable file size, counted in units of 1024. */
    fun formatFileSize(bytes: Long): String = ReaderMessageFormatter().formatSize(bytes)

    /**
     * An ISO-8601 instant as the time for today, the date plus time otherwise.
     * Returns the input unchanged when it does not parse.
     */
    fun formatTimestamp(iso8601: String): String {
        // A parse failure returns the input unchanged straight from the function; times are shown
        // in the device's default zone.
        val zoned = runCatching { Instant.parse(iso8601).atZone(ZoneId.systemDefault()) }
            .getOrElse { return iso8601 }
        val time = zoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
        // LocalDate.now() uses the same default zone, so "today" is judged where the time is
        // displayed.
        return if (zoned.toLocalDate() == LocalDate.now()) {
            time
        } else {
            "${zoned.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}, $time"
        }
    }

    fun formatDateTime(iso8601: String): String = runCatching {
        val zoned = Instant.parse(iso8601).atZone(ZoneId.systemDefault())
        "${zoned.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}, " +
            zoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    }.getOrElse { iso8601 }

    fun formatDate(iso8601: String): String = runCatching {
        Instant.parse(iso8601).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.getOrElse { iso8601 }
}
