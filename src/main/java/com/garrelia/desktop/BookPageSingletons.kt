/*
 * Holds the book page's labels, a note and an icon as composable lambdas, each created once when
 * the object is first used, so callers can pass the same instance to buttons, menu items and
 * dialogs instead of building a new lambda on each recomposition. Each lambda calls
 * Localizer.localize when it is composed, not when the object is created, so the text is looked up
 * at composition time. Lambdas with a RowScope receiver can only be invoked inside a row, which
 * matches button content slots. Those without a receiver fit slots that take a plain composable.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared composable lambdas for the labels and icons of the book page's dialogs, buttons and menus.
 */
internal object BookPageSingletons {

    /**
     * The RowScope receiver lets this be passed straight to a Material button's content parameter.
     * The body uses no RowScope member itself.
     */
    val okLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }

    /**
     * The theme's error color marks a destructive choice. The same color is used by deleteLabel,
     * deleteDownloadLabel, deleteFormatLabel and deleteFormatConfirmLabel.
     */
    val deleteLibraryLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Delete from Library"), color = MaterialTheme.colorScheme.error) }

    /**
     * cancelLabel, cancelDeleteLabel and cancelRenameLabel show the same text but are separate
     * instances, so changing one leaves the other two unchanged.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val addQueueLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add to Queue or Playlist")) }

    /**
     * Having no receiver, this fits a plain composable slot such as menu item text. It cannot be
     * passed where a RowScope lambda is expected, and the reverse also holds.
     */
    val playNextLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Play Next")) }

    val playLastLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Play Last")) }

    val addPlaylistLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Add to Playlist…")) }

    val markUnreadLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Mark as Unread")) }

    val newShelfLabel: @Composable () -> Unit =
        { Text(Localizer.localize("New Shelf…")) }

    val addShelfLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Add Shelf…")) }

    val addFormatLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add a Format…")) }

    val openPageLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Open the Page It Was Found On")) }

    val startNotebookLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Start a Notebook…")) }

    val startManuscriptLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Start a Manuscript…")) }

    val deleteLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }

    val cancelDeleteLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cancel")) }

    /**
     * Takes no receiver, so this longer sentence can fill a dialog's text slot rather than a
     * button row.
     */
    val deleteFormatNote: @Composable () -> Unit =
        { Text(Localizer.localize("Its file is deleted from the book's library. The book keeps its other formats.")) }

    val renameLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Rename")) }

    val cancelRenameLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cancel")) }

    val renameFileLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Rename File")) }

    val nameLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Name")) }

    val openCalibreWebLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Open in calibre-web")) }

    val refreshLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Refresh from Server")) }

    val writeLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Write…")) }

    /**
     * Lays out an 18 dp icon, a 6 dp gap, then the text, all inside the caller's row. The icon's
     * content description is null, so it is treated as decorative and only the localized text
     * describes the button.
     */
    val downloadLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Download, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Download"))
    }

    val openLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Open")) }

    val copyPathLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Copy Path")) }

    val openAnotherAppLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Open in Another App…")) }

    val deleteDownloadLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Delete Download"), color = MaterialTheme.colorScheme.error) }

    /**
     * deleteFormatLabel and deleteFormatConfirmLabel render identical text and color as distinct
     * instances.
     */
    val deleteFormatLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Delete Format…"), color = MaterialTheme.colorScheme.error) }

    /**
     * Unlike the other entries, this is an icon alone. Its localized "More" content description is
     * therefore the only text it exposes to accessibility services.
     */
    val moreIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.MoreHoriz, Localizer.localize("More")) }

    val renameFileEllipsisLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Rename File…")) }

    val deleteFormatConfirmLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Delete Format…"), color = MaterialTheme.colorScheme.error) }

    val moreLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("More")) }

    val notesLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Notes & Highlights")) }

    val sendDeviceLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Send to My Other Device…")) }

    val copyLibraryLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Copy to Library…")) }

    val lendFriendLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Lend to a Friend…")) }
}
