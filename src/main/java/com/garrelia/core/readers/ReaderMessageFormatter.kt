/*
 * Turns sizes, instants and sent-book records into short localized strings for display, using the
 * locale and zone fixed at construction. formatSize and formatTime are the building blocks: the
 * room, limit, error and status messages pass their byte counts and instants through them before
 * handing them to Localizer.localize as format arguments. Messages built around an hour count pick
 * a separate singular sentence for exactly 1. The class holds no state beyond its locale and zone,
 * so calls can come in any order.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DeviceBook.BookState
import com.garrelia.core.readers.DeviceBook.Target
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Formats file sizes, times and the messages about books sent between
 * devices, in one locale and time zone.
 */
class ReaderMessageFormatter(
    private val locale: Locale = AppLocale.locale(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** A file size for reading: "3 MB", "850 kB", "1 byte". */
    fun formatSize(bytes: Long): String {
        // Binary units: a megabyte here is 1,048,576 bytes and a kilobyte 1024 bytes.
        val megabyte = 1024L * 1024L

        // Whole kilobytes, rounded half-even. For example, 1,048,000 bytes is 1023.44 kB and gives
        // 1023, while 1,048,100 bytes is 1023.54 kB and gives 1024, which sends it to the megabyte
        // branch below.
        val kilobytes =
            BigDecimal(bytes.toDouble() / 1024.0)
                .setScale(0, RoundingMode.HALF_EVEN)
                .toLong()

        // Sizes that round to 1024 kB or more read as megabytes.
        if (bytes >= megabyte || kilobytes >= 1024L) {
            // At most one decimal, with a trailing zero dropped. So 3,300,000 bytes (about 3.147
            // MB) reads "3.1 MB", and 1,048,100 bytes (0.9996 MB) rounds to "1 MB".
            val formatter = NumberFormat.getNumberInstance(locale)
            formatter.maximumFractionDigits = 1
            formatter.minimumFractionDigits = 0
            formatter.roundingMode = RoundingMode.HALF_EVEN

            val megabytes = bytes.toDouble() / megabyte.toDouble()

            return "${formatter.format(megabytes)} MB"
        }

        // Below a megabyte, 1024 bytes and up show the rounded kilobytes and 1 byte is singular.
        // Counts from 2 to 1023 show as bytes, and zero or any negative count falls through to
        // "Zero kB".
        return when {
            bytes >= 1024L -> {
                val wholeKilobytes = NumberFormat.getIntegerInstance(locale).format(kilobytes)
                "$wholeKilobytes kB"
            }

            bytes == 1L ->
                "1 byte"

            bytes > 0L -> {
                val wholeBytes = NumberFormat.getIntegerInstance(locale).format(bytes)
                "$wholeBytes bytes"
            }

            else ->
                "Zero kB"
        }
    }

    /** A moment's time of day in the short local style; empty for none. */
    fun formatTime(instant: Instant?): String {
        // A missing instant yields an empty string rather than an error, so a sentence built
        // around it simply has no time in it.
        if (instant == null) {
            return ""
        }

        // The instant is moved into this formatter's zone first, so the same moment shows
        // different clock times for different zones.
        val time = instant.atZone(zone)
        val formatter =
            DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale)

        return time.format(formatter)
    }

    fun formatRoomLimit(
        limit: StorageCheck,
    ): String {
        // Fits gives an empty string. TooMany and NoRoom add their second sentence only when
        // nextFreeAt is known.
        return when (limit) {
            StorageCheck.Fits ->
                ""

            is StorageCheck.TooLarge ->
                Localizer.localize("A book sent to your devices can be %1\$@ at most.", formatSize(limit.most))

            is StorageCheck.TooMany -> {
                // The book count is passed to the localizer as it is, unlike the byte counts,
                // which go through formatSize.
                Localizer.localize("Your devices have %1\$@ books waiting already, the most they may have at once.", limit.most) +
                    limit.nextFreeAt?.let { nextFreeAt ->
                        Localizer.localize(" One leaves by %1\$@, or as soon as a device takes it.", formatTime(nextFreeAt))
                    }.orEmpty()
            }

            is StorageCheck.NoRoom -> {
                Localizer.localize("Only %1\$@ of the %2\$@ your devices may have waiting is free now.", formatSize(limit.free), formatSize(limit.most)) +
                    limit.nextFreeAt?.let { nextFreeAt ->
                        Localizer.localize(" Room comes back by %1\$@, or as soon as a device takes what waits.", formatTime(nextFreeAt))
                    }.orEmpty()
            }
        }
    }

    fun formatSyncError(
        error: ApiException,
        room: DeviceBookRoom?,
    ): String {
        val word = error.code

        var sentence = error.message

        if (word == "too_many_books" && room != null) {
            // hint is false, so formatRoom does not add its own "Room comes back" sentence; the
            // leave time is added once, just below.
            sentence += " ${formatRoom(room, false)}"
        }

        val nextFreeAt = room?.nextFreeAtInstant

        // Both codes get the leave time of the first waiting book. For no_room_for_book this is
        // the only addition, since the room summary above is added only for too_many_books.
        if (word in setOf("too_many_books", "no_room_for_book") && nextFreeAt != null) {
            sentence += " ${Localizer.localize("The first book waiting leaves by %1\$@.", formatTime(nextFreeAt))}"
        }

        return sentence
    }

    /** How long a book may wait on the server, in hours. */
    fun formatWaitLimit(hours: Int): String {
        // Exactly 1 takes the singular sentence. Every other count, including 0, takes the plural
        // one with the number filled in.
        return if (hours == 1) {
            Localizer.localize("A book waits on the server up to 1 hour, only for your devices, and leaves it as soon as its device takes it.")
        } else {
            Localizer.localize("A book waits on the server up to %1\$@ hours, only for your devices, and leaves it as soon as its device takes it.", hours)
        }
    }

    /**
     * The room left for books waiting for the devices; with [hint], a full
     * room also tells when it comes back.
     */
    fun formatRoom(
        room: DeviceBookRoom,
        hint: Boolean = true,
    ): String {
        // The cases are checked in order, so a used-up book count is reported before a used-up
        // byte limit. The "all free" wording is reached only when neither is exhausted and no book
        // is waiting.
        val free =
            when {
                room.booksLeft == 0 ->
                    Localizer.localize("Free now: nothing \u2014 %1\$@ of %2\$@ books waiting.", room.books, room.mostBooks)

                room.bytesLeft == 0L ->
                    Localizer.localize("Free now: nothing \u2014 %1\$@ of %2\$@ waiting.", formatSize(room.bytes), formatSize(room.mostBytes))

                room.books <= 0 ->
                    if (room.mostBooks == 1) {
                        Localizer.localize("Free now: all %1\$@, room for 1 book.", formatSize(room.mostBytes))
                    } else {
                        Localizer.localize("Free now: all %1\$@, room for %2\$@ books.", formatSize(room.mostBytes), room.mostBooks)
                    }

                // Partial room shows bytesLeft after DeviceBookRoom.roundBytes, while the total
                // mostBytes is shown unrounded.
                room.booksLeft == 1 ->
                    Localizer.localize("Free now: %1\$@ of %2\$@, room for 1 more book.", formatSize(DeviceBookRoom.roundBytes(room.bytesLeft)), formatSize(room.mostBytes))

                else ->
                    Localizer.localize("Free now: %1\$@ of %2\$@, room for %3\$@ more books.", formatSize(DeviceBookRoom.roundBytes(room.bytesLeft)), formatSize(room.mostBytes), room.booksLeft)
            }

        val nextFreeAt = room.nextFreeAtInstant

        // The return time is added only for a full room, and only when the caller asks for the
        // hint and the room knows the time.
        if (room.isFull && hint && nextFreeAt != null) {
            return "$free${Localizer.localize(" Room comes back by %1\$@, or as soon as a device takes what waits.", formatTime(nextFreeAt))}"
        }

        return free
    }

    /** A sent book's status at one of its target devices. */
    fun describeStatus(
        target: Target,
        book: DeviceBook,
    ): String =
        when {
            // A cancelled book reads "Cancelled" at every target, whatever that target's own state
            // is.
            book.state == BookState.cancelled ->
                Localizer.localize("Cancelled")

            target.state == Target.TargetState.taken ->
                Localizer.localize("Taken %1\$@", formatTime(target.answeredAtInstant))

            target.state == Target.TargetState.declined ->
                Localizer.localize("Declined")

            target.state == Target.TargetState.signedOut ->
                Localizer.localize("Signed out")

            // A waiting target shows "Being sent" while the book is still uploading, and otherwise
            // the time the book expires on the server.
            target.state == Target.TargetState.waiting ->
                if (book.state == BookState.uploading) {
                    Localizer.localize("Being sent")
                } else {
                    Localizer.localize("Waiting until %1\$@", formatTime(book.expiresAtInstant))
                }

            else -> ""
        }

    /** What is kept of books sent between devices, and for how many hours at most. */
    fun formatTransferNote(
        hours: Int,
    ): String {
        return if (hours == 1) {
            Localizer.localize("Books you send to your other devices (for supporters): the book's file, its title, authors and a small cover, and which of your devices sent it and to which. It is kept until that device takes it, and never more than 1 hour; no one else can fetch it, and it is never in the server's backups.")
        } else {
            Localizer.localize("Books you send to your other devices (for supporters): the book's file, its title, authors and a small cover, and which of your devices sent it and to which. It is kept until that device takes it, and never more than %1\$@ hours; no one else can fetch it, and it is never in the server's backups.", hours)
        }
    }

    /** "May not open the app within …", in hours. */
    fun formatOpenLimit(
        hours: Int,
    ): String {
        return if (hours == 1) {
            Localizer.localize("May not open the app within 1 hour")
        } else {
            Localizer.localize("May not open the app within %1\$@ hours", hours)
        }
    }

    /** When a device was last seen: the time if it was on the same day as [now], else the date. */
    fun formatLastSeen(last: Instant, now: Instant = Instant.now()): String {
        // Compares calendar dates in this formatter's zone. A device seen at 23:50 and checked at
        // 00:10 the next day shows the date, not the time.
        val today = last.atZone(zone).toLocalDate() == now.atZone(zone).toLocalDate()

        return if (today) {
            Localizer.localize("Seen %1\$@", formatTime(last))
        } else {
            val date: String = last.atZone(zone).format(
                DateTimeFormatter
                    .ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(locale),
            )

            Localizer.localize("Seen %1\$@", date)
        }
    }
}
