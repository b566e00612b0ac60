/*
 * Draws one outline entry as a clickable lazy-list row, found by index in the held list; a click
 * passes the entry's page to the callback.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.PdfOutlineEntry
import androidx.compose.material3.Text

/** Row content for an outline entry: indented title, page number and a divider below. */
private class EntryItemContent(
    private val items: List<PdfOutlineEntry>,
    private val onClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be inside items, or this lookup throws.
        val entry = items[idx]
        // Indent is 16 dp per level, so a level-2 entry starts 32 dp in.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onClick(entry.page) }
                .padding(start = 16.dp * entry.level.toFloat(), top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title the spare width, pushing the page number right; long titles
            // are cut after two lines.
            Text(
                entry.title,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.width(8.dp))
            // Page is zero-based, so page 0 shows as 1; tabular digits keep numbers aligned across
            // rows.
            Text(
                "${entry.page + 1}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
            )
        }
        HorizontalDivider()
    }
}
