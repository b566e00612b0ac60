package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.time.Instant
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * A poll's everyday behaviour: what can still be done to one, and how its
 * totals read.
 */
object PollActions {
    /** One of the ways a poll can be acted on beyond casting a vote. */
    enum class PollAction {
        change,
        takeBack,
        end,
    }

    /**
     * The wording an action's button carries.
     */
    fun label(action: PollAction): String = when (action) {
        PollAction.change -> Localizer.localize("Change Vote")
        PollAction.takeBack -> Localizer.localize("Take Back Vote")
        PollAction.end -> Localizer.localize("End Poll")
    }

    /**
     * Voted means the poll lists at least one choice of mine.
     */
    private val ReadersPoll.voted: Boolean get() = mine.isNotEmpty()

    /**
     * Whether a vote can be cast: only while the poll is running, and once voted
     * only when changing is allowed.
     */
    fun canVote(poll: ReadersPoll?, changeAllowed: Boolean): Boolean {
        poll ?: return false
        return when {
            // A closed poll refuses votes even when changing is allowed.
            poll.closed -> false
            !poll.voted -> true
            else -> changeAllowed
        }
    }

    /** The poll actions on offer - none once it is ended. */
    fun availableActions(poll: ReadersPoll?, changeAllowed: Boolean): List<PollAction> {
        poll ?: return emptyList()
        // A closed poll offers nothing, even to someone who could close it.
        if (poll.closed) return emptyList()
        val actions = mutableListOf<PollAction>()
        if (poll.voted && !changeAllowed) {
            actions.add(PollAction.change)
            actions.add(PollAction.takeBack)
        }
        if (poll.canClose) actions.add(PollAction.end)
        return actions
    }

    /**
     * Whether the per-option counts are worth showing. True when any option carries
     * a count.
     */
    val ReadersPoll.hasOptionCounts: Boolean get() = options.any { it.votes != null }

    /**
     * The summed count of the options that report one.
     */
    val ReadersPoll.totalVotes: Int get() = options.sumOf { it.votes ?: 0 }

    /**
     * One option's share of the votes, 0...1; or null when the option has no count.
     */
    fun ReadersPoll.Option.sharedStandard(poll: ReadersPoll): Double? {
        val votes = votes ?: return null
        // Options without a count add nothing to the total, and max avoids dividing by zero. For
        // example, 4 of 5 votes gives 0.8.
        return votes.toDouble() / max(poll.totalVotes, 1)
    }

    /**
     * One option's share worded for display - "80%". Null without counts.
     */
    fun ReadersPoll.Option.percentLabel(poll: ReadersPoll): String? =
        sharedStandard(poll)?.let { Localizer.localize("%1\$@%", (it * 100).roundToLong()) }

    /**
     * The poll's status line - "2 voters · Ends Friday · Vote to see the
     * results".
     */
    fun ReadersPoll.statusLine(now: java.time.Instant = java.time.Instant.now()): String {
        // Only exactly one voter takes the singular, so zero reads "0 voters".
        val parts = mutableListOf(
            if (voters == 1) Localizer.localize("1 voter") else Localizer.localize("%1\$@ voters", voters))
        // The end time shows only while open, and a closesAt that fails to parse is left out
        // silently.
        if (closed) parts.add(Localizer.localize("Ended")) else closesAt?.let {
            LoanSyncManager.parseInstant(it)?.let { at ->
                parts.add(Localizer.localize("Ends %1\$@", RelativeTimeFormatter.timeUntil(at, now)))
            }
        }
        // The hint shows only while the poll runs and no option reports a count.
        if (!hasOptionCounts && !closed) parts.add(Localizer.localize("Vote to see the results"))
        return parts.joinToString(" · ")
    }
}
