package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.GoalEntry
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersRules
import java.time.LocalDate

/** Opens the reading-goals editor. */
private fun openGoalsDialog(goalsDialog: MutableState<Boolean>) {
    goalsDialog.value = true
}

/** Describes the button that opens the goals editor. */
private fun SemanticsPropertyReceiver.adjustGoalsSemantics() {
    contentDescription = Localizer.localize("Adjust Reading Goals")
}

/** Announces today's read minutes against the daily goal. */
private fun SemanticsPropertyReceiver.todayReadingSemantics(log: ReadingLog, today: LocalDate?) {
    // Throws if today is null, so callers must always pass a date.
    contentDescription = Localizer.localize(
        "Today: %1\$@ of %2\$@ minutes read",
        log.getMinutesOn(today!!),
        log.dailyGoalMinutes,
    )
}

/**
 * Draws the goal progress ring into [this]: a full-circle track,
 * and the filled portion from the top, clockwise.
 */
private fun DrawScope.drawProgressRing(trackColor: Color, progressColor: Color, progress: Float) {
    // The arc is inset by half the stroke so the stroke stays inside the bounds. For example, an
    // 18px stroke in a 100px box gives an 82px arc at (9, 9).
    val stroke = 9.dp.toPx()
    val inset = stroke / 2f
    val arcSize = Size(size.width - stroke, size.height - stroke)
    val arcTopLeft = Offset(inset, inset)
    drawArc(
        color = trackColor,
        startAngle = 0f,
        sweepAngle = 360f,
        useCenter = false,
        topLeft = arcTopLeft,
        size = arcSize,
        style = Stroke(width = stroke),
    )
    // At zero progress only the track is drawn.
    if (progress > 0f) {
        drawArc(
            color = progressColor,
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** Semantics block that sets nothing. */
private fun SemanticsPropertyReceiver.emptySemantics() {}

/**
 * The divisor is at least 1, so a zero or negative goal cannot divide by zero. The result is
 * clamped to 0..1, so 3 entries against a goal of 0 gives 3/1, shown as 1.
 */
private fun progressFraction(entries: List<*>, log: ReadingLog): Float =
    (entries.size.toFloat() / maxOf(log.yearlyGoalBooks, 1))
        .coerceIn(0f, 1f)

/** Draw block that draws nothing. */
private fun DrawScope.drawNothing() {}

private fun closeGoalsDialog(goalsDialog: MutableState<Boolean>) {
    goalsDialog.value = false
}

/** The recently-read rows, capped by the readers' rules. */
private fun LazyListScope.addReadingLogItems(
    entries: List<GoalEntry>,
    controller: LibraryController,
    onSelected: EntrySelectionHandler,
) {
    // The limit is always the non-pad value. take returns every entry when the list is shorter,
    // and throws on a negative limit.
    val limit = ReadersRules.current().goalCoversFor(isPad = false)
    val visibleEntries = entries.take(limit)
    // Keys must be unique within the list, or the lazy list fails at runtime.
    items(visibleEntries, key = ::itemKey) { entry ->
        ReadingGoalRow(entry, controller, onSelected)
    }
}

/** Confirm saves the entered values and closes the dialog; it does nothing while a value is missing. */
@Composable
private fun goalsConfirmButton(
    controller: LibraryController,
    minutes: Int?,
    books: Int?,
    onDismiss: () -> Unit,
) {
    // Keyed on all inputs, so the click handler never saves stale values.
    val save = remember(controller, minutes, books, onDismiss) {
        {
            // Repeats the enabled check, so a click with a missing value writes nothing.
            if (minutes != null && books != null) {
                controller.loadPageRange(minutes, books)
                onDismiss()
            }
        }
    }
    TextButton(onClick = save, enabled = minutes != null && books != null) {
        Text(Localizer.localize("Save"))
    }
}

/** Cancel dismisses without writing. */
@Composable
private fun goalsCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(Localizer.localize("Cancel")) }
}

private fun itemKey(entry: GoalEntry): Any = entry.key()

private fun getGoalInput(goalInput: MutableState<String>): String = goalInput.value

private fun setGoalInput(goalInput: MutableState<String>, string: String) {
    goalInput.value = string
}

private fun getBooksInput(booksInput: MutableState<String>): String = booksInput.value

private fun setBooksInput(booksInput: MutableState<String>, string: String) {
    booksInput.value = string
}
