/*
 * Builds the localized texts for reporting and blocking readers. Each method passes an English
 * sentence to Localizer.localize, and where there is a %1$@ placeholder it passes the reader's
 * name to fill it. Methods with a flag pick between two sentences.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer

object ReportStrings {
    /**
     * For a message the name is not used, and for a reader it fills the placeholder.
     */
    fun reportTitle(name: String, forMessage: Boolean): String =
        if (forMessage) Localizer.localize("Report Message") else Localizer.localize("Report %1\$@", name)

    fun reportQuestion(name: String, forMessage: Boolean): String =
        if (forMessage) Localizer.localize("Why report this message?")
        else Localizer.localize("Why report %1\$@?", name)

    fun adminNoteLabel(): String =
        Localizer.localize("Anything the administrators should know")

    fun alsoBlockLabel(name: String): String =
        Localizer.localize("Also Block %1\$@", name)

    /**
     * The name is passed in so the notice can say that this reader isn't told who reported them.
     */
    fun adminReviewNotice(name: String): String =
        Localizer.localize("The administrators look at every report within 24 hours. %1\$@ isn't told who reported them.", name)

    /**
     * The name appears only when the reader was also blocked.
     */
    fun thankYouMessage(name: String, alsoBlocked: Boolean): String =
        if (alsoBlocked) Localizer.localize("Thank you. The administrators will look at it within 24 hours, and %1\$@ is blocked.", name)
        else Localizer.localize("Thank you. The administrators will look at it within 24 hours.")

    fun blockConfirmation(name: String): String =
        Localizer.localize("Block %1\$@?", name)

    fun unfriendNotice(): String =
        Localizer.localize("You will no longer be friends, and they can't write to you, call you, mention you or ask to be your friend. You can unblock them under Account \u203A Blocked Readers.")

    /**
     * Friends get a text that names them, and others get a text without a name that also covers
     * clubs and says they aren't told.
     */
    fun blockedStatus(name: String, isFriend: Boolean): String =
        if (isFriend) Localizer.localize("Blocked: %1\$@ can't write to you, call you, mention you or ask to be your friend.", name)
        else Localizer.localize("Blocked, they can't write to you, call you, mention you or ask to be your friend, and you don't see their messages in clubs. They aren't told.")

    fun blockedReadersNotice(): String =
        Localizer.localize("Blocked readers can't write to you, call you, mention you or ask to be your friend, and you don't see their messages in clubs. They aren't told.")

    fun noBlockedReaders(): String =
        Localizer.localize("You haven't blocked anyone.")

    fun blockHelp(): String =
        Localizer.localize("To block a reader, tap their name or icon in a chat or a club.")

    fun reportHelp(): String =
        Localizer.localize("To report a message, hold it. To report or block a reader, tap their name or icon in a chat or a club.")
}
