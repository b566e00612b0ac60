package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * The sentences that explain the account to the person who holds it, kept in
 * one place so every screen that shows them says the same thing.
 */
object AccountNotices {

    /**
     * The one account's promise: supporting unlocks every platform, and friends
     * and clubs follow.
     */
    fun oneAccountText(): String = Localizer.localize(
        "One account for iPhone, iPad, Mac, Android, Windows and Linux: " +
            "supporting unlocks them all, and friends and clubs follow.",
    )

    /**
     * Where the Daily Quiz's active days are kept.
     */
    fun quizActiveDaysText(): String =
        Localizer.localize("The Daily Quiz's active days are kept with your Calibre Reader account.")

    /**
     * Tells a person who made their account without a password where to add
     * one so they can sign in here.
     */
    fun passkeyNoticeText(): String = Localizer.localize(
        "Made your account with Apple, Google or a passkey? " +
            "Add a password under Sign-In Methods on your iPhone, iPad or Mac to sign in here.",
    )
}
