/*
 * Shows the review area for one book: the user's own star rating and text, reviews from other
 * readers, and online reviews. ReviewsSection keeps per-book state keyed on book.id and seeds it
 * from the store. It loads reader and online reviews in launched effects. It writes the user
 * review back through one save helper, which runs on a rating change, 600 ms after typing stops,
 * from the Save button, and on disposal. The star picker is a single adjustable accessibility node
 * that responds to clicks, keys or setProgress, and the cards reduce review HTML to plain text and
 * parse loosely formatted dates.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersBookReview
import com.garrelia.core.reviews.HtmlStripper
import com.garrelia.core.reviews.OnlineReview
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.delay
import androidx.compose.material3.Text

@Composable
fun ReviewsSection(book: BookRecord) {
    val appState = LocalAppState.current
    val store = appState.reviewStore
    val uriHandler = LocalUriHandler.current
    val focusManager = LocalFocusManager.current

    // Keyed on book.id, so switching books throws away the previous book's state and reloads the
    // review from the store.
    var userReview by remember(book.id) { mutableStateOf(store.getUserReview(book)) }
    var friendReviews by remember(book.id) { mutableStateOf(emptyList<ReadersBookReview>()) }
    var onlineReviews by remember(book.id) {
        mutableStateOf(store.getOnlineReviews(book))
    }
    var loadingOnline by remember(book.id) { mutableStateOf(false) }
    // Not keyed on book.id, unlike the state above; it only mirrors whether the review text field
    // currently has focus.
    var editorFocused by remember { mutableStateOf(false) }

    // Reads userReview when it is called, not when it is defined, because the delegated state is
    // captured by the closure. Every save path funnels through here.
    fun save() {
        store.saveReview(userReview, book)
    }

    // Re-keyed on sign-in state, so signing in or out refetches reader reviews for the same book.
    LaunchedEffect(book.id, appState.readersSession.isSignedIn) {
        friendReviews = store.fetchReaderReviews(book)
    }

    // Toggling the online-reviews setting re-runs this effect. Disabling it clears the list and
    // the spinner; enabling it shows the spinner around one fetch that replaces the list.
    LaunchedEffect(book.id, appState.onlineReviewsEnabled) {
        if (!appState.onlineReviewsEnabled) {
            onlineReviews = emptyList()
            loadingOnline = false
            return@LaunchedEffect
        }
        loadingOnline = true
        onlineReviews = store.fetchOnlineReviews(book)
        loadingOnline = false
    }

    // Debounced autosave while the review text is being edited
    LaunchedEffect(userReview.text) {
        // Each change of the text restarts this effect and cancels the pending delay, so only a
        // pause of 600 ms after the last keystroke reaches save. It also runs once on first
        // composition and after a book switch.
        delay(600L)
        save()
    }

    // onDispose belongs to the composition that set up this effect, so it saves that book's
    // review. This catches edits still waiting in the debounce when the book changes or the
    // section leaves the screen.
    DisposableEffect(book.id) {
        onDispose { save() }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            localized("Reviews"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    RoundedCornerShape(12.dp)
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    localized("Your Review"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // Ratings are saved at once instead of waiting for the text debounce.
                StarRatingPicker(userReview.rating) { rating ->
                    userReview = userReview.copy(rating = rating)
                    save()
                }
            }

            OutlinedTextField(
                value = userReview.text,
                onValueChange = { userReview = userReview.copy(text = it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 90.dp)
                    .onFocusChanged { editorFocused = it.isFocused }
                    .semantics { contentDescription = localized("Your Review") },
                placeholder = { Text(localized("Write your review")) },
                maxLines = 20,
                minLines = 3
            )

            // Looked up on every recomposition and keyed by book.key rather than book. The row
            // appears only once a stored review has an update time, shown as a medium date with a
            // short time.
            store.getUserReviews()[book.key]?.updatedAtMillis?.let { savedAt ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        localized(
                            "Saved %1$@",
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(Date(savedAt))
                        ),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Shown only while the editor has focus. Clicking it drops focus and saves
                    // immediately, without waiting for the debounce.
                    if (editorFocused) {
                        TextButton(onClick = {
                            focusManager.clearFocus()
                            save()
                        }) {
                            Text(localized("Save"))
                        }
                    }
                }
            }
        }

        friendReviews.forEach { review ->
            FriendReviewCard(review)
        }

        // The spinner appears only while nothing is listed, so reviews from getOnlineReviews stay
        // visible during a refetch.
        if (loadingOnline && onlineReviews.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    localized("Looking for reviews\u2026"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        onlineReviews.forEach { review ->
            OnlineReviewCard(review) { url ->
                runCatching { uriHandler.openUri(url) }
            }
        }
    }
}

/**
 * A null rating means not rated, and 0 is drawn the same way. Key steps start from the current
 * value and are clamped to 0..5, and 0 is reported as null. For example, 1 with a step of -1
 * becomes 0 and then null, while 5 with +1 stays 5.
 */
@Composable
fun StarRatingPicker(rating: Int?, onChange: (Int?) -> Unit) {
    val current = rating ?: 0
    Row(
        modifier = Modifier
            .adjustableByKeys { delta ->
                val next = (current + delta).coerceIn(0, 5)
                onChange(if (next > 0) next else null)
            }
            .focusable()
            .clearAndSetSemantics { RatingSemantics.applyRating(this, rating, onChange) },
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (star in 1..5) {
            // Stars 1 through current are filled. For example, a rating of 3 fills stars 1–3 and
            // outlines 4–5.
            val icon = if (star <= current) Icons.Filled.Star else Icons.Outlined.StarOutline
            val tint = if (star <= current) StarColor else MaterialTheme.colorScheme.onSurfaceVariant
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .focusProperties { canFocus = false }
                    .clickable(role = Role.Button) {
                        // Clicking the currently selected star clears the rating
                        onChange(if (rating == null || rating != star) star else null)
                    },
                tint = tint
            )
        }
    }
}

@Composable
fun StarRatingView(rating: Int, size: Dp = 12.dp) {
    Row(
        modifier = Modifier.semantics {
            contentDescription = localized("%1$@ of 5 stars", rating)
        },
        horizontalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        for (star in 1..5) {
            val icon = if (star <= rating) Icons.Filled.Star else Icons.Outlined.StarOutline
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = StarColor
            )
        }
    }
}

@Composable
fun FriendReviewCard(review: ReadersBookReview, showsTitle: Boolean = false) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF34C759).copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val reader = review.friend
            if (reader != null && !showsTitle) {
                ReaderAvatar(reader.id, reader.name, reader.icon, 24.dp)
                ReaderName(
                    reader.name,
                    MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
            } else if (showsTitle) {
                Text(
                    review.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
            } else {
                Text(
                    localized("A reader"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            review.rating?.let { StarRatingView(it) }
            Spacer(Modifier.weight(1f))
            // The date is hidden when at is null or none of parseReviewDate's formats match.
            review.at?.let { parseReviewDate(it) }?.let { millis ->
                Text(
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Empty texts produce no body at all; any other text is reduced from HTML to plain text
        // and can be selected.
        if (review.text.isNotEmpty()) {
            SelectionContainer {
                Text(HtmlStripper.toPlainText(review.text))
            }
        }
    }
}

/** Parses an ISO-8601 offset, instant or local (UTC) timestamp into epoch milliseconds. */
fun parseReviewDate(s: String): Long? =
    runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        ?: runCatching {
            // Last fallback: a space between date and time is turned into 'T', and a timestamp
            // without an offset is read as UTC. The parsers are tried in order and the first
            // success wins; input matching none, such as a bare date, gives null.
            LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrNull()

@Composable
fun OnlineReviewCard(review: OnlineReview, onOpen: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
                RoundedCornerShape(12.dp)
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            review.rating?.let { StarRatingView(it) }
            // Null and empty titles both leave the header with just the stars, if any.
            review.title?.takeIf { it.isNotEmpty() }?.let { title ->
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        SelectionContainer {
            Text(HtmlStripper.toPlainText(review.text))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Missing parts are dropped before joining. An empty source, no date and an author
            // give just the author; all three give source · date · author.
            val meta = listOfNotNull(
                review.source.ifEmpty { null },
                review.date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) },
                review.author
            ).joinToString(" \u00b7 ")
            Text(
                meta,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
            review.url?.let { url ->
                TextButton(onClick = { onOpen(url) }) {
                    Text(
                        if (review.isLongText) localized("Read in Full") else localized("Open"),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Shared by the picker's filled stars and by every star in StarRatingView.
 */
private val StarColor = starColor

/** Steps a control by the arrow keys, as [ratingKeyStep] reads them. */
private fun Modifier.adjustableByKeys(onStep: (Int) -> Unit): Modifier = onKeyEvent { event ->
    val step = ratingKeyStep(event) ?: return@onKeyEvent false
    onStep(step)
    true
}

/** The one semantics node of a whole-star rating picker. */
private object RatingSemantics {
    fun applyRating(receiver: SemanticsPropertyReceiver, rating: Int?, onChange: (Int?) -> Unit) {
        // The description stays fixed while stateDescription carries the value, so assistive tools
        // read both.
        receiver.contentDescription = localized("Your Rating")
        receiver.stateDescription = rating?.let { localized("%1$@ of 5 stars", it) } ?: localized("Not rated")
        // A range of 0..5 with 4 steps allows only the whole values 0 through 5; no rating maps to
        // 0.
        receiver.progressBarRangeInfo = ProgressBarRangeInfo((rating ?: 0).toFloat(), 0f..5f, steps = 4)
        receiver.setProgress { value ->
            val stars = Math.round(value).coerceIn(0, 5)
            onChange(if (stars > 0) stars else null)
            // Always reports the action as handled, even when the clamped value equals the current
            // rating.
            true
        }
    }
}
