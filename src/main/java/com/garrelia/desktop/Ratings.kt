/*
 * Shows a book's reader ratings as stars with an average and a count, and lets a signed-in reader
 * set their own rating with arrow keys, an accessibility progress action, or a dialog with a
 * pointer-driven star picker. RatingBar looks up the work's rating in the navigation state and
 * hands its count, average and own value to ratingInputModifier, which attaches the key handler,
 * the click and one merged semantics node to the column. Every input path ends in
 * session.submitRating, launched in the bar's coroutine scope with a Double value or null. Stars
 * draws any value through ReadersRating.starStates, and the picker reuses it at a larger size for
 * its live preview.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersRating
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.material3.Text
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress

// Reader-server book ratings with a hover-aware star input.
// Hovering across the stars previews the rating; the x position over the
// stars is rounded to the nearest half star and a click sets that value.
// -- Composable entry points ----------------------------------------

@Composable
fun RatingBar(
    work: String,
    modifier: Modifier = Modifier,
    telling: ReadersPerson? = null,
    title: String? = null,
) {
    val theme = LocalAppState.current
    val session = theme.navigationState
    // Nothing is drawn for a signed-out session, so no rating can be submitted without a sign-in.
    if (!session.isSignedIn) return
    val scope = rememberCoroutineScope()
    val showingInfo = remember { mutableStateOf(false) }
    // A work with no stored entry falls back to ReadersRating.EMPTY, which takes the "Rate"
    // branches below through its zero count.
    val rating = session.ratings[work] ?: ReadersRating.EMPTY
    Column(
        modifier = ratingInputModifier(
            modifier = modifier.padding(vertical = 2.dp),
            count = rating.count,
            average = rating.averageOrZero,
            mine = rating.mine,
            onRate = { value ->
                scope.launch { session.submitRating(value, work, telling, title) }
            },
            onClick = { showingInfo.value = true }
        ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The small stars always show the average, never the reader's own value, which appears
        // only in the trailing text.
        Stars(rating.averageOrZero, 12.dp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With ratings, the label is the average to one decimal in the default locale plus the
            // count; for example, 3.46 over 12 ratings reads "3.5 (12)".
            Text(
                text = if (rating.count == 0) Localizer.localize("Rate") else
                    String.format(Locale.getDefault(), "%.1f (%d)", rating.averageOrZero, rating.count),
                style = MaterialTheme.typography.labelSmall,
                color = if (rating.count == 0)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                maxLines = 1
            )
            // This is appended only when the reader has rated the work.
            rating.mine?.let { mine ->
                Text(
                    text = Localizer.localize("· yours %1\$@", ReadersRating.formatStars(mine)),
                    style = MaterialTheme.typography.labelSmall,
                    color = starColor,
                    maxLines = 1
                )
            }
        }
    }
    // The dialog is hidden before the submit starts, so it closes at once and does not wait for
    // the submission to finish.
    if (showingInfo.value) RatingPicker(
        stars = rating.mine,
        dismiss = { showingInfo.value = false },
        done = { value ->
            showingInfo.value = false
            scope.launch { session.submitRating(value, work, telling, title) }
        }
    )
}

/**
 * This is shared by the filled and half stars and the "yours" label.
 */
val starColor = Color(0xFFFF9500)

@Composable
fun Stars(stars: Double, size: Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(size * 0.15f), verticalAlignment = Alignment.Top) {
        // State 1 draws a half star and state 2 a full star. Any other value is drawn as an
        // outline, and only state 0 gets the muted tint.
        for (state in ReadersRating.starStates(stars)) {
            val imageVector = when (state) {
                1 -> Icons.AutoMirrored.Filled.StarHalf
                2 -> Icons.Filled.Star
                else -> Icons.Outlined.StarOutline
            }
            val color = if (state == 0) MaterialTheme.colorScheme.onSurfaceVariant else starColor
            Icon(imageVector, contentDescription = null,
                Modifier.size(size), tint = color)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun RatingPicker(stars: Double?, dismiss: () -> Unit, done: (Double?) -> Unit) {
    // This holds the previewed value while the pointer is over the stars, and null otherwise.
    val hover = remember { mutableStateOf<Double?>(null) }
    AlertDialog(
        onDismissRequest = dismiss, title = { Text(Localizer.localize("Your rating")) },
        confirmButton = { TextButton(onClick = dismiss) { Text(Localizer.localize("Cancel")) } },
        dismissButton = {
            if (stars != null) {
                // This appears only when a rating exists, and passes null to done.
                TextButton(onClick = { done(null) }) { Text(Localizer.localize("Remove rating")) }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier.onPointerEvent(PointerEventType.Move) { event ->
                        val x = event.changes.first().position.x
                        // size here is the Row's own pixel size from the pointer scope, so x over
                        // width is the pointer's fraction across the star row, spacing included.
                        hover.value = ReadersRating.toTenths(x.toDouble() / size.width) / 2.0
                    }.onPointerEvent(PointerEventType.Exit) { hover.value = null }
                        .pointerInput(Unit) { detectTapGestures { offset ->
                            done(ReadersRating.toTenths(offset.x.toDouble() / size.width) / 2.0)
                        } },
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                ) { Stars(hover.value ?: stars ?: 0.0, 36.dp) }
                // The hovered value takes precedence over the saved one. With neither, the
                // instructions are shown.
                Text(
                    text = (hover.value ?: stars)?.let { Localizer.localize("%1\$@ out of 5", ReadersRating.formatStars(it)) }
                        ?: Localizer.localize("Click a star: its left half for a half star"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    )
}

fun ratingInputModifier(
    modifier: Modifier,
    count: Int,
    average: Double,
    mine: Double?,
    onRate: (Double?) -> Unit,
    onClick: () -> Unit,
): Modifier = modifier
    .onKeyEvent { keyEvent ->
        val delta = ratingKeyStep(keyEvent) ?: return@onKeyEvent false

        // Converts to a count of half stars, truncating; for example, 3.5 gives 7, and no rating
        // gives 0.
        val current = ((mine ?: 0.0) * 2).toInt()
        // At the ends the step is clamped; with mine at 5.0, Right gives 11, which clamps to 10,
        // so onRate(5.0) is sent again.
        val target = (current + delta).coerceIn(0, 10)
        // Stepping down to zero half stars sends null, not 0.0.
        onRate(if (target > 0) target / 2.0 else null)
        // Returning true consumes the arrow key; other keys returned false above and keep
        // propagating.
        true
    }

    .clickable(onClick = onClick)
    .clearAndSetSemantics {
        // clearAndSetSemantics drops the children's text, so this single node is all that
        // accessibility services see.
        setBookRatingSemantics(
            this,
            count,
            average,
            mine,
            onRate
        )
    }

/** A key's step for a rating: right or up adds one, left or down takes one away; other keys give null. */
internal fun ratingKeyStep(event: KeyEvent): Int? {
    // Only key-down counts, so one press moves the rating by one step, not two.
    if (event.type != KeyEventType.KeyDown) return null
    return when (event.key) {
        Key.DirectionRight, Key.DirectionUp -> 1
        Key.DirectionLeft, Key.DirectionDown -> -1
        else -> null
    }
}

/** One node for a book's rating: its average and count, the reader's own, and setting it in half stars. */
private fun setBookRatingSemantics(
    receiver: SemanticsPropertyReceiver,
    count: Int,
    average: Double,
    mine: Double?,
    onRate: (Double?) -> Unit,
) {
    // The description mirrors the visible label: "Rate" with no ratings, otherwise the average and
    // the count.
    receiver.contentDescription = if (count == 0) Localizer.localize("Rate")
    else Localizer.localize("%1\$@ out of 5, %2\$@ ratings", ReadersRating.formatStars(average), count)
    mine?.let { receiver.stateDescription = Localizer.localize("· yours %1\$@", ReadersRating.formatStars(it)) }
    // Nine steps between 0 and 5 give positions 0.5 apart. An unrated work reports 0.
    receiver.progressBarRangeInfo = ProgressBarRangeInfo((mine ?: 0.0).toFloat(), 0f..5f, steps = 9)
    receiver.setProgress { value ->
        val halves = Math.round(value * 2).coerceIn(0, 10)
        onRate(if (halves > 0) halves / 2.0 else null)
        // The action always reports success, including when the value was clamped or became null.
        true
    }
}
