/*
 * Draws one book tile in Compose, 130 dp wide, whose cover can carry a pin badge over its
 * top-right corner. Below the cover it shows the title, a reading percentage and, when showPin is
 * set, a rating bar. The class keeps no mutable state. Pinned status and reading place are read
 * from LibraryController each time the tile is composed. Clicks are forwarded to a
 * ShelfToggleClick built from the same four constructor values.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.BookKeyBuilder
import androidx.compose.material3.Text

// A single book cover tile: the cover with an optional pin badge, the title,
// the last reading position and, when pins are shown, a rating bar.
internal class CoverRowContent(
    private val showPin: Boolean,
    private val library: LibraryController,
    private val record: BookRecord,
    private val nav: ActionDispatcher,
) {
    @Composable
    fun drawCoverCard() {
        // The remember call is keyed on all four constructor values, so a new click handler is
        // built only when one of them changes.
        Column(
            modifier = Modifier.width(130.dp).clickable(
                onClick = remember(showPin, library, record, nav) { ShelfToggleClick(library, nav, record, showPin)::onClick },
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TopStart lays the cover down first, and the badge's own TopEnd alignment then
            // overlays it on the cover's corner.
            Box(contentAlignment = Alignment.TopStart) {
                Cover(record, Modifier.fillMaxWidth())
                // When showPin is false, the && short-circuits and isPinnedRecord is never called.
                if (showPin && library.isPinnedRecord(record)) {
                    // The badge is a 22 dp primary-coloured circle inset 4 dp from the corner, and
                    // PinnedContentDescription gives it its accessibility label.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                            .clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                            .semantics(properties = PinnedContentDescription),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the enclosing Box's semantics already
                        // describe the badge.
                        Icon(
                            Icons.Filled.PushPin,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = record.title,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only a positive reading fraction is shown as a percentage.
            val p = library.getReadingPlace(record); val b = p?.fraction?.takeIf { it > 0.0 }
            // b is null when there is no reading place, no fraction, or a fraction of zero or
            // less.
            if (b != null) {
                // The fraction is scaled by 100 and truncated, so 0.427 gives 42 and 0.999 gives
                // 99.
                Text(
                    text = Localizer.localize(
                        "%1$@%", (b * 100).toInt(),
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The rating bar is keyed by a BookKeyBuilder key made from the title and authors, not
            // by the record itself.
            if (showPin) RatingBar(BookKeyBuilder.buildKey(record.title, record.authors))
        }
    }
}
