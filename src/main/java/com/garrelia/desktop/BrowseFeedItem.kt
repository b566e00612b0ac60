/*
 * Draws one row of a browse list from inside a lazy list and starts loading more of the feed once
 * the row matching the feed's final link is composed. The class holds the entries and the shared
 * state, and renderItem is called once per index from a LazyItemScope. A click pushes a Browse
 * screen built from the entry and navState through navDispatch. The last-row check reads the links
 * of snackbarHost and hands scope, feed and selected to loadMore.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.opds.BrowseFeed
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text

/**
 * Renders one browse list entry: a clickable row with the entry's label and an
 * arrow, followed by a divider. When the entry is the feed's last one, an
 * effect keyed on its link runs the feed loader.
 */
internal class BrowseFeedItem(
    private val entries: List<BrowseEntry>,
    private val navState: String,
    private val navDispatch: ActionDispatcher,
    private val snackbarHost: BrowseFeed,
    private val feed: MutableState<BrowseFeed?>,
    private val selected: MutableState<Boolean>,
    private val loading: CoroutineScope,
    private val scope: BrowseFeed.FeedLoader,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must lie inside entries, or this lookup throws.
        val entry = entries[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 720.dp)
                    .clickable(onClick = { navDispatch.addItem(DesktopScreen.Browse(entry, navState)) })
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the label all leftover width, so the arrow stays at the end of the
            // row.
            Text(entry.stripZeroDecimals(), modifier = Modifier.weight(1f))
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider()
        // Only the row whose link equals the link of the last entry in snackbarHost.links starts
        // loading; when links is empty the right side is null.
        if (entry.link == snackbarHost.links.lastOrNull()?.link) {
            // Keying on entry.link keeps loadMore from rerunning on recomposition; the effect's
            // coroutine is cancelled if the row leaves composition.
            LaunchedEffect(entry.link) { loadMore(scope, feed, selected) }
        }
    }
}
