package com.garrelia.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.StarHalf
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.store.BrowseSection
import androidx.compose.material3.Text as TextLabel

/**
 * The when has no else branch, so a new BrowseSection value will not compile until it gets an icon
 * here. Each icon matches the one entryIcon gives the same kind of path segment (hot and "hot"
 * both show Whatshot), so a section and its feed entry look alike.
 */
fun sectionIcon(section: BrowseSection): ImageVector =
    when (section) {
        BrowseSection.hot -> Icons.Outlined.Whatshot
        BrowseSection.topRated -> Icons.Outlined.StarOutline
        BrowseSection.recent -> Icons.Outlined.Schedule
        BrowseSection.random -> Icons.Outlined.Shuffle
        BrowseSection.read -> Icons.Outlined.CheckCircleOutline
        BrowseSection.unread -> Icons.Outlined.RadioButtonUnchecked
        BrowseSection.authors -> Icons.Outlined.People
        BrowseSection.publishers -> Icons.Outlined.Business
        BrowseSection.categories -> Icons.Outlined.Sell
        BrowseSection.series -> Icons.Outlined.Layers
        BrowseSection.ratings -> Icons.Outlined.StarHalf
        BrowseSection.formats -> Icons.Outlined.Description
        BrowseSection.languages -> Icons.Outlined.Language
    }

/**
 * Pick an outline icon for a browse entry by its last path segment, falling back to a
 * folder icon for any other segment.
 */
fun entryIcon(entry: BrowseEntry): ImageVector =
    when (entry.lastPathSegment) {
        "author" -> Icons.Outlined.People
        "series" -> Icons.Outlined.Layers
        "category" -> Icons.Outlined.Sell
        "publisher" -> Icons.Outlined.Business
        "ratings" -> Icons.Outlined.StarHalf
        "formats" -> Icons.Outlined.Description
        "language" -> Icons.Outlined.Language
        "hot" -> Icons.Outlined.Whatshot
        "rated" -> Icons.Outlined.StarOutline
        "new" -> Icons.Outlined.Schedule
        "discover" -> Icons.Outlined.Shuffle
        "readbooks" -> Icons.Outlined.CheckCircleOutline
        "unreadbooks" -> Icons.Outlined.RadioButtonUnchecked
        "shelfindex" -> Icons.Outlined.Bookmarks
        else -> Icons.Outlined.Folder
    }

@Composable
private fun SidebarHeader(text: String) {
    // The 16 dp top padding is larger than the 4 dp below, which sets each header apart from the
    // rows above it and keeps it close to the rows it heads.
    TextLabel(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 14.dp, top = 16.dp, bottom = 4.dp),
    )
}

/**
 * A sidebar row built on the Material 3 navigation-drawer item, with a leading [icon]
 * and a trailing badge.
 *
 * [count] is the entry count for this row, or `null` when there is none. [lines] is how
 * many lines the label may wrap to. A [closed] row is drawn at half opacity.
 */
@Composable
private fun SidebarRow(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    count: Int? = null,
    lines: Int = 1,
    closed: Boolean = false,
    onClick: () -> Unit,
) {
    // The alpha modifier is added only for closed rows, so it fades the whole item (label, icon
    // and badge) to half opacity while open rows stay fully opaque.
    NavigationDrawerItem(
        label = { sidebarLabel(title, lines) },
        selected = selected,
        onClick = onClick,
        modifier =
            Modifier.fillMaxWidth()
                .padding(vertical = 1.dp)
                .then(if (closed) Modifier.alpha(0.5f) else Modifier),
        icon = { sidebarIcon(icon) },
        badge = { sidebarBadge(closed, count) },
    )
}
