@file:JvmName("MainKt")

package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * Without a provider, reads fall back to defaultState().
 */
private val AppStateLocal = compositionLocalOf(defaultFactory = ::defaultState)

@Composable
/**
 * Compact bar for the book whose reader was closed: shows its cover, title and
 * reading progress. Tapping it resumes reading; the icon button closes it.
 */
internal fun MiniReaderBar(modifier: Modifier = Modifier) {
	val appState = AppStateLocal.current
	// Nothing is drawn when no reader has been closed.
	val closedReader = appState.closedReader ?: return
	val playingBook = appState.playbackQueue.currentRecord()
	// Hidden while the closed book is the one currently playing.
	if (playingBook != null && (playingBook.key == closedReader.listID || playingBook.title.equals(closedReader.title, ignoreCase = true))) return
	// The lookup reruns only when the closed book's list ID or retryCount changes; if that book is
	// not in allBooks, the bar is not drawn.
	val book = remember(closedReader.listID, appState.retryCount) { appState.allBooks.firstOrNull { it.key == closedReader.listID } } ?: return
	val place = appState.getReadingPlace(book)
	// No saved place counts as 0.0, so the label falls back to "Continue Reading".
	val fraction = place?.fraction ?: 0.0
	Row(
		modifier = modifier.widthIn(max = 360.dp).floatingBar("miniReader", MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(14.dp)).padding(start = 8.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(10.dp),
	) {
		// Cover, title and progress. Clicking anywhere here resumes reading.
		val resume = if (fraction > 0.0) {
			// Math.round on the percentage gives a whole number: a fraction of 0.374 shows as 37.
			Localizer.localize("%1\$@% read", Math.round(fraction * 100))
		} else {
			Localizer.localize("Continue Reading")
		}
		// With fill = false this area takes at most the width left beside the close button. Its
		// semantics replace the children's, so cover and texts read as one element.
		Row(
			modifier = Modifier.weight(1f, fill = false).clickable { resumeReading(appState) }.clearAndSetSemantics { addContinueReadingSemantics(closedReader, resume, this) },
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			Cover(book, modifier = Modifier.width(28.dp), hideTitleOverlay = false)
			Column {
				TextLabel(book.title, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
				// Adds the partner to the progress line when one is set.
				val sub = closedReader.partnerTitle?.let { partner ->
					Localizer.localize("%1\$@ · with %2\$@", resume, partner)
				} ?: resume
				TextLabel(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
			}
		}
		IconButton(onClick = { dispose(appState) }) {
			Labels.closeIcon.invoke()
		}
	}
}
