package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * Human text for a friend request: how the two readers were matched, with the
 * book title where there is one, or the address the request came by.
 */
object FriendRequestText {
    fun describe(r: ReadersFriendRequest): String {
        val book = r.book
        // The "has" wording depends on whether from is set. Without a book it falls through to the
        // later cases.
        if (r.origin == "has" && book != null) {
            return if (r.from != null) Localizer.localize("Wants “%1\$@”, which you have", book)
            else Localizer.localize("Has “%1\$@”, which you want", book)
        }
        if (r.origin == "club") {
            return if (book != null) {
                // The elvis falls back to the book-less wording when the formatted text is null.
                Localizer.localize("Met in the club “%1\$@”", book) ?: Localizer.localize("Met in a club")
            } else Localizer.localize("Met in a club")
        }
        if (r.isNearby) {
            return if (book != null) {
                Localizer.localize("From Read Nearby, about “%1\$@”", book) ?: Localizer.localize("From Read Nearby")
            } else Localizer.localize("From Read Nearby")
        }
        // Uses the sender's email, else the recipient's.
        val email = (r.from ?: r.to)?.email
        if (email != null) return Localizer.localize("By the address %1\$@", email)
        return Localizer.localize("By email address")
    }
}
