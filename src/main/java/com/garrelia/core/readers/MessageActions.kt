package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * The rules behind reading, copying and managing any chat in one place:
 * which actions a message offers, who may hide a message or delete a shared
 * space, and who a bubble belongs to.
 * Pure logic only — it speaks no UI and keeps no state.
 */
object MessageActions {

    /**
     * The actions one message in one chat offers, in a steady order.
     * [deleteAllowed] permits deleting the shared space, which only a club has.
     */
    fun actionsFor(
        message: ReadersMessage,
        target: MessageTarget,
        club: ReadersClub?,
        deleteAllowed: Boolean,
    ): List<LoanAction> {
        val actions = mutableListOf<LoanAction>()
        // Null counts as neither hidden nor recalled; only an explicit true drops these actions.
        if (message.hidden != true && message.recalled != true) {
            if (MessageKinds.kindOf(message) == "text") {
                actions += listOf(LoanAction.copy, LoanAction.selectText, LoanAction.share)
            }
            // A message in a friend chat can be recalled while it is within the edit window.
            if (target is MessageTarget.Friend && message.isWithinEditWindow()) {
                actions += LoanAction.recall
            }
            if (!message.mine) actions += LoanAction.report
            if (canHideMessage(message, club)) actions += LoanAction.hide
        }
        // This sits outside the visibility check, so a hidden or recalled message still offers
        // delete when a club allows it.
        if (club != null && deleteAllowed) actions += LoanAction.delete
        return actions
    }

    /** Whether a shared space can be deleted — no club, no delete. */
    fun canDeleteClub(club: ReadersClub?, deleteAllowed: Boolean): Boolean = club != null && deleteAllowed

    /**
     * Whether the club's managers may hide ``message``: a manager hides another
     * member's message that isn't hidden yet, as the author's rank allows, and
     * never their own. An author missing from the member list, or a club with
     * no member list, hides.
     */
    fun canHideMessage(message: ReadersMessage, club: ReadersClub?): Boolean {
        // A null hidden counts as not hidden.
        if (club == null || !club.isManager || message.mine || message.hidden == true) return false
        // Without a member list the author's rank can't be checked, so the manager may hide.
        val members = club.memberDetails ?: return true
        val author = members.firstOrNull { it.person.id == message.from?.id } ?: return true
        return ChatCommand.farShy(author, club)
    }

    /**
     * The bubble labels for the listed ``actions`` — [LoanAction.title], except
     * report, hide and delete, which name the message; share carries no label.
     * Labels resolve through the Localizer.
     */
    fun labelActions(actions: List<LoanAction>): List<Pair<LoanAction, String>> = actions.mapNotNull { action ->
        when (action) {
            // Share is dropped here, so the labelled list can be shorter than the actions passed
            // in.
            LoanAction.share -> null
            LoanAction.report -> action to Localizer.localize("Report Message")
            LoanAction.hide -> action to Localizer.localize("Hide Message")
            LoanAction.delete -> action to Localizer.localize("Delete Message")
            else -> action to Localizer.localize(action.title)
        }
    }

    /**
     * Who a bubble belongs to: your own message is the signed-in user; anyone
     * else's is the message's sender, else [fallback], else an unnamed reader.
     */
    fun resolveSender(
        message: ReadersMessage,
        you: ReadersUser?,
        fallback: ReadersPerson?,
    ): ReadersPerson {
        // When no user is signed in, even your own message falls through to the sender or
        // fallback.
        if (message.mine && you != null) return ReadersPerson(id = you.id, name = you.name, icon = you.icon)
        // The unnamed reader always carries id 0.
        return message.from ?: fallback ?: ReadersPerson(id = 0, name = Localizer.localize("A reader"))
    }
}
