package com.garrelia.desktop

import com.garrelia.core.localization.Localizer

/** Account messages about this computer being new. */
object SignOutMessages {

    /**
     * The message for this computer being new: signed out here, the redeemed code's
     * unlock left with the other computer, or both in one message. `null` when
     * neither happened.
     */
    fun newComputerMessage(signedOut: Boolean, codeOnOther: Boolean): String? = when {
        signedOut && codeOnOther -> Localizer.localize(
            "This computer is new to Calibre Reader, so you were signed out here, " +
                "and the code that unlocked the other computer stays with it. " +
                "Your books, notes and settings are all here. " +
                "Sign in again; to move the code's unlock here, type it under " +
                "Support Calibre Reader \u203a Redeem a Code.",
        )
        signedOut -> Localizer.localize(
            "This computer is new to Calibre Reader, so you were signed out here. " +
                "Your books, notes and settings are all here: sign in again to carry on.",
        )
        codeOnOther -> Localizer.localize(
            "This computer is new to Calibre Reader, and the code that unlocked " +
                "the other computer stays with it. Your books, notes and settings " +
                "are all here. To move the code's unlock here, type it under " +
                "Support Calibre Reader \u203a Redeem a Code.",
        )
        else -> null
    }

    /**
     * The message for a computer whose own identity could not be read, so the readers' key and
     * token could not be opened and the account was signed out here.
     */
    fun unavailableKeyMessage(): String = Localizer.localize(
        "This computer's identity could not be read, so you were signed out here. " +
            "Your books, notes and settings are all here: sign in again to carry on.",
    )
}
