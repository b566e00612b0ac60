/*
 * Renders one cell of a lazy thumbnail grid. The cell index is mapped through pages to a page
 * number, and that page number drives the test tag, the click label, the thumbnail and the
 * one-based caption. A click reports the page number, not the grid index, to onSelect. When the
 * page equals currentPage, both the thumbnail border and the caption use highlight.
 */
package com.garrelia.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.PageEditor
import com.garrelia.core.reader.PageRenderQueue
import androidx.compose.material3.Text

/** Content for one cell of the page thumbnail grid: the page at index `i` of [pages]. */
internal class PageGridItemContent(
    private val pages: List<Int>,
    private val onSelect: (Int) -> Unit,
    private val editor: PageEditor,
    private val source: PageSource,
    private val event: PageRenderQueue,
    private val style: ReaderStyle,
    private val currentPage: Int,
    private val highlight: Color,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i is a grid index and p is the zero-based page it maps to, so pages = [4, 7] and i = 1
        // give p = 7; pages[i] throws when i is out of range.
        val p = pages[i]
        // The label gets the one-based number, so p = 7 passes 8 to the placeholder.
        val label = Localizer.localize("Page %1\$@", p + 1)
        Column(
            Modifier.testTag(MarkupPageNames.markupPageName(p)).clickable(onClickLabel = label) { onSelect(p) },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The current page is framed in the highlight color.
            val frame = if (p == currentPage) highlight else Color.Transparent
            // The border width stays 3dp in every cell; only its color switches between highlight
            // and transparent.
            PageThumbnail(editor, source, event, style, p, Modifier.border(3.dp, frame, RoundedCornerShape(2.dp)))
            // The caption is one-based, like the click label.
            Text(
                "${p + 1}",
                style = MaterialTheme.typography.labelSmall,
                color = if (p == currentPage) highlight else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
