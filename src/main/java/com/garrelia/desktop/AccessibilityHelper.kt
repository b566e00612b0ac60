package com.garrelia.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ColourMatcher
import com.garrelia.core.readers.ReadersRating

/**
 * Accessibility descriptions, semantics and custom actions shared by the desktop UI.
 */
object AccessibilityHelper {
    /**
     * Joins two description parts with ", " when both are non-blank; returns just
     * one when the other is blank, or null (omit) when both are blank.
     */
    fun joinDescriptions(first: String?, second: String?): String? {
        // Blank parts are dropped like nulls, so no dangling ", " is spoken.
        val parts = listOfNotNull(
            first?.takeIf { it.isNotBlank() },
            second?.takeIf { it.isNotBlank() },
        )
        return if (parts.isNotEmpty()) parts.joinToString(", ") else null
    }

    /**
     * Sets both halves of a control's accessible description: the state
     * (stateDescription) when given, and the label and state joined into one
     * spoken string (contentDescription).
     */
    fun setDescriptions(receiver: SemanticsPropertyReceiver, label: String?, state: String?) {
        // The previous state description is left alone when state is null, and contentDescription
        // is skipped when both parts are blank.
        if (state != null) receiver.stateDescription = state
        joinDescriptions(label, state)?.let { receiver.contentDescription = it }
    }

    /**
     * Colour button a11y: a Button-role control labelled with [label], whose state
     * is the colour name ColourMatcher gives for [colour].
     */
    fun setButtonSemantics(receiver: SemanticsPropertyReceiver, label: String, colour: String) {
        setDescriptions(receiver, label, ColourMatcher.nearestColourName(colour))
        receiver.role = Role.Button
    }

    /**
     * Star-rating control a11y: named "Your Rating", with the current star count
     * (or "None") as its state, a 0..5 progress range and an adjust action that
     * reports the rounded rating, or null for zero. [rating] is null when unrated.
     */
    fun setRatingSemantics(
        receiver: SemanticsPropertyReceiver,
        rating: Int?,
        onRate: (Int?) -> Unit,
    ) {
        val label = Localizer.localize("Your Rating")
        val stateDescription = if (rating != null) {
            // If the formatted string comes back null, "None" is spoken instead.
            Localizer.localize("%1\$@ of 5 stars", rating) ?: Localizer.localize("None")
        } else Localizer.localize("None")
        setDescriptions(receiver, label, stateDescription)
        // Four steps between 0 and 5 give whole-star values 0..5, matching the rounding in
        // emitStarRating.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo((rating ?: 0).toFloat(), 0f..5f, 4)
        receiver.setProgress(action = { targetProgress ->
            emitStarRating(onRate, targetProgress)
        })
    }

    /**
     * Book star-rating a11y: the label gives the average and the number of ratings
     * (or "Not rated yet"), the state the user's own rating (or "Not rated by you").
     * The adjust action works in half stars and reports null for zero.
     */
    fun setBookRatingSemantics(
        receiver: SemanticsPropertyReceiver,
        count: Int,
        average: Double,
        userRating: Double?,
        onRate: (Double?) -> Unit,
    ) {
        val label = if (count == 0) {
            Localizer.localize("Not rated yet")
        } else {
            // The formatted average comes first and the rating count second.
            Localizer.localize("Rated %1\$@ out of 5 by %2\$@", ReadersRating.formatStars(average), count)
        }
        val state = if (userRating != null) {
            Localizer.localize("Yours: %1\$@", ReadersRating.formatStars(userRating))
                ?: Localizer.localize("Not rated by you")
        } else Localizer.localize("Not rated by you")
        setDescriptions(receiver, label, state)
        // Nine steps between 0 and 5 give half-star values 0, 0.5, …, 5, matching
        // emitHalfStarRating.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo((userRating ?: 0.0).toFloat(), 0f..5f, 9)
        receiver.setProgress(action = { targetProgress -> emitHalfStarRating(onRate, targetProgress) })
    }

    /**
     * Split-view divider a11y: labelled "Divider" with its position as a whole
     * percent, adjustable over 0..1 through [onDividerMoved], and clickable through
     * [onDividerClick].
     */
    fun setDividerSemantics(
        receiver: SemanticsPropertyReceiver,
        position: Double,
        onDividerMoved: (Double) -> Unit,
        onDividerClick: () -> Unit,
    ) {
        val label = Localizer.localize("Divider")
        // The spoken value is a whole percent, e.g. a position of 0.374 is spoken as 37.
        val valueText = Localizer.localize("%1\$@ percent to the first book", Math.round(position * 100))
        setDescriptions(receiver, label, valueText)
        // Nineteen steps between 0 and 1 expose 5% increments.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo(position.toFloat(), 0f..1f, 19)
        receiver.setProgress(action = { target ->
            emitDividerPosition(onDividerMoved, target)
        })
        receiver.onClick { runDividerClick(onDividerClick) }
    }

    /** Passes the raw adjusted divider position on; returns true (handled). */
    private fun emitDividerPosition(onDividerMoved: (Double) -> Unit, target: Float): Boolean {
        // The target is passed on as given, with no rounding or clamping here.
        onDividerMoved(target.toDouble())
        return true
    }

    /** Invokes the divider's click callback; returns true (handled). */
    private fun runDividerClick(onDividerClick: () -> Unit): Boolean {
        onDividerClick()
        return true
    }

    /**
     * Custom actions for a reaction popup: an optional "About X" action, an
     * "All Emoji" action, and one "React with X" action per emoji.
     */
    fun buildReactionActions(
        about: String?,
        emojis: List<String>,
        selected: Set<String>,
        onAbout: () -> Unit,
        onAllEmoji: () -> Unit,
        onReact: (String, Boolean) -> Unit,
    ): List<CustomAccessibilityAction> {
        val actions = mutableListOf<CustomAccessibilityAction>()
        about?.let { passage ->
            actions.add(CustomAccessibilityAction(Localizer.localize("About %1\$@", passage)) {
                runAboutClick(onAbout)
            })
        }
        actions.add(CustomAccessibilityAction(Localizer.localize("All Emoji")) {
            runEmojiClick(onAllEmoji)
        })
        // Each emoji gets its own named action that toggles the reaction.
        for (emoji in emojis) {
            actions.add(CustomAccessibilityAction(Localizer.localize("React with %1\$@", emoji)) {
                // The selected set is the one captured when the actions were built, so the
                // add/remove direction is only current if the actions are rebuilt after the
                // selection changes.
                reactWithEmoji(onReact, emoji, selected)
            })
        }
        return actions
    }

    /** Invokes the "About" callback; returns true (handled). */
    private fun runAboutClick(
        onAbout: () -> Unit,
    ): Boolean {
        onAbout()
        return true
    }

    /** Invokes the "All Emoji" callback; returns true (handled). */
    private fun runEmojiClick(
        onAllEmoji: () -> Unit,
    ): Boolean {
        onAllEmoji()
        return true
    }

    /** Toggles the reaction: adds it when not yet selected, removes it otherwise. */
    private fun reactWithEmoji(
        onReact: (String, Boolean) -> Unit,
        emoji: String,
        selected: Set<String>,
    ): Boolean {
        onReact(emoji, !selected.contains(emoji))
        return true
    }

    /**
     * Invokes the learn toggle callback and returns true (handled).
     */
    private fun runLearnClick(onLearnToggle: () -> Unit): Boolean {
        onLearnToggle()
        return true
    }

    /**
     * Rounds to a whole star in 0..5, e.g. 2.6 becomes 3. Zero is reported as null, which clears
     * the rating.
     */
    private fun emitStarRating(onRate: (Int?) -> Unit, targetProgress: Float): Boolean {
        val rating = Math.round(targetProgress).coerceIn(0, 5)
        onRate(rating.takeIf { it > 0 })
        return true
    }

    /**
     * Converts an adjust target to half stars and reports null for zero.
     */
    private fun emitHalfStarRating(
        onRate: (Double?) -> Unit,
        targetProgress: Float,
    ): Boolean {
        // For example, 3.3 becomes 6.6, rounds to 7 half stars and is reported as 3.5. A target of
        // 0.2 rounds to 0 and is reported as null.
        val halfStars = Math.round(targetProgress * 2).coerceIn(0, 10)
        onRate((halfStars / 2.0).takeIf { halfStars > 0 })
        return true
    }

    /**
     * The label depends on isMarkedToLearn, but both labels invoke the same toggle callback.
     */
    fun createLearnAction(isMarkedToLearn: Boolean, onLearnToggle: () -> Unit): CustomAccessibilityAction {
        return CustomAccessibilityAction(
            if (isMarkedToLearn) {
                Localizer.localize("Mark Learnt")
            } else {
                Localizer.localize("Mark To Learn")
            }
        ) {
            runLearnClick(onLearnToggle)
        }
    }

    /** The context-menu key. */
    private val menuKey = Key(525) // java.awt.event.KeyEvent.VK_CONTEXT_MENU

    /** True when the key event should open an element's context menu. */
    fun isMenuKeyEvent(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown &&
            (event.key == menuKey || event.key == Key.Menu || (event.key == Key.F10 && event.isShiftPressed))

    /**
     * Maps an arrow key press to a one-step adjust delta (+1 forward, -1 backward), else null.
     */
    fun toKeyStep(event: KeyEvent): Int? {
        // Only KeyDown counts, so the release of a press does not step a second time.
        if (event.type != KeyEventType.KeyDown) return null
        return when (event.key) {
            Key.DirectionUp, Key.DirectionRight -> 1
            Key.DirectionDown, Key.DirectionLeft -> -1
            else -> null
        }
    }
}

/**
 * The announcement shown last (a weight or size read out while it changes); an announcement that
 * leaves clears it only while it is still its own.
 */
object AccessibilityAnnouncer {
    @Volatile
    var currentToken: String? = null
}
