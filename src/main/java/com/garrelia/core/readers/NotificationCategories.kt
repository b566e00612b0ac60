/*
 * Lists the notification switches as rows pairing a key with a localized title, and maps each key
 * to a field of ReadersNotifications, both to read it and to copy it with a new value. rows and
 * the section texts are rebuilt on every read, so they follow the current localization. The
 * deviceBooks row appears only while ReadersRules.current.hasDeviceBookLimits is true. isEnabled
 * and withEnabled share the same nine keys. An unknown key reads as false and leaves the
 * notifications unchanged.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** The notification switches: their keys, their labels and how they read and write [ReadersNotifications]. */
object NotificationCategories {
    /**
     * key must match a branch in isEnabled and withEnabled to have any effect; title is already
     * localized when the row is built.
     */
    data class Row(val key: String, val title: String)

    val rows: List<Row>
        get() = buildList {
            add(Row("friendRequests", Localizer.localize("Friend Requests")))
            add(Row("friendAccepted", Localizer.localize("Friend Requests Accepted")))
            add(Row("loanRequests", Localizer.localize("Borrowing Requests")))
            add(Row("loansReady", Localizer.localize("Books Ready to Borrow Now")))
            add(Row("clubMentions", Localizer.localize("Mentions in Clubs")))
            add(Row("clubAll", Localizer.localize("@all in Clubs")))
            add(Row("sharedInvites", Localizer.localize("Invitations to Edit Together")))
            add(Row("giftCodes", Localizer.localize("Gift Codes About to Expire")))
            /**
             * Added last and only under hasDeviceBookLimits, so the list has eight or nine rows.
             */
            if (ReadersRules.current.hasDeviceBookLimits) add(Row("deviceBooks", Localizer.localize("Books from My Other Devices")))
        }

    val sectionTitle: String get() = Localizer.localize("Notifications")

    val sectionDescription: String
        get() = Localizer.localize(
            "Borrowing requests: a friend asks for one of your books. Books ready: a friend lends or offers you a " +
                "book, or is ready to send it now. @all is written by a club's admins to all of its members; it is off " +
                "unless you turn it on.",
        )

    /**
     * sharedInvites, giftCodes and deviceBooks are read through isSharedInvitesEnabled,
     * isGiftCodesEnabled and isDeviceBooksEnabled rather than through the fields withEnabled sets.
     */
    fun isEnabled(notifications: ReadersNotifications, key: String): Boolean = when (key) {
        "friendRequests" -> notifications.friendRequests
        "loanRequests" -> notifications.loanRequests
        "loansReady" -> notifications.loansReady
        "clubMentions" -> notifications.clubMentions
        "clubAll" -> notifications.clubAll
        "friendAccepted" -> notifications.friendAccepted
        "sharedInvites" -> notifications.isSharedInvitesEnabled
        "giftCodes" -> notifications.isGiftCodesEnabled
        "deviceBooks" -> notifications.isDeviceBooksEnabled
        else -> false
    }

    /**
     * Returns a copy made with the data class copy, changing one field, so the notifications
     * passed in stay as they were.
     */
    fun withEnabled(notifications: ReadersNotifications, key: String, enabled: Boolean): ReadersNotifications =
        when (key) {
            "friendRequests" -> notifications.copy(friendRequests = enabled)
            "loanRequests" -> notifications.copy(loanRequests = enabled)
            "loansReady" -> notifications.copy(loansReady = enabled)
            "clubMentions" -> notifications.copy(clubMentions = enabled)
            "clubAll" -> notifications.copy(clubAll = enabled)
            "friendAccepted" -> notifications.copy(friendAccepted = enabled)
            "sharedInvites" -> notifications.copy(sharedInvites = enabled)
            "giftCodes" -> notifications.copy(giftCodes = enabled)
            "deviceBooks" -> notifications.copy(deviceBooks = enabled)
            else -> notifications
        }
}
