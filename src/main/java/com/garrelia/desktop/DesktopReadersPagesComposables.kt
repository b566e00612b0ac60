/*
 * Holds ready-made composable lambdas for the content of buttons, menu items and icons, each
 * drawing a localized text, an icon, or both. Lambdas typed as RowScope extensions can only be
 * passed where a RowScope receiver is supplied, while the plain ones fit slots that take no
 * receiver. Each text is looked up through Localizer.localize when the lambda runs during
 * composition, not when this object is created.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared composable content for the buttons, menu items and icons of the desktop
 * readers pages.
 */
object DesktopReadersPagesComposables {
    /**
     * RowScope receiver lets this lambda be passed straight to a row-based content slot.
     */
    val askLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Ask")) }

    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cancel")) }

    /**
     * Has no receiver, unlike the ellipsis variant further down, so it fits slots that expect a
     * plain composable.
     */
    val askToBeFriendsLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Ask to Be Friends")) }

    val messageLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Message")) }

    val doneLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Done")) }

    val openInLibraryLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Open in Library")) }

    val searchLibraryLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                Localizer.localize("Search the Library"),
            )
        }

    val addToWantToReadLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                Localizer.localize("Add to Want to Read"),
            )
        }

    val offerToLendLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                Localizer.localize("Offer to Lend It…"),
            )
        }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative, so any
     * meaning must come from the text shown beside it.
     */
    val chatIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null) }

    val libraryBooksIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Outlined.LibraryBooks, contentDescription = null) }

    /**
     * Same words as askToBeFriendsLabel plus an ellipsis, but with a RowScope receiver so it fits
     * row-based slots.
     */
    val askToBeFriendsEllipsisLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                Localizer.localize("Ask to Be Friends…"),
            )
        }

    /**
     * Draws a 16dp icon, a 4dp gap and then the text, all laid out in the caller's row.
     */
    val sendIcon: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Outlined.Send,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )

            Spacer(modifier = Modifier.width(4.dp))

            Text(
                Localizer.localize("Share with a Friend…"),
            )
        }

    val sendLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Send")) }

    /**
     * Renders the same localized "Cancel" text as cancelLabel.
     */
    val cancelDialogLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cancel")) }

    val shareWithFriendLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Share with a Friend")) }

    val itsDetailsLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Its Details")) }

    val withItsFileLabel: @Composable () -> Unit =
        { Text(Localizer.localize("With Its File")) }

    /**
     * The tint is read from MaterialTheme at composition, so it follows whatever color scheme
     * encloses the call.
     */
    val checkCircleIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
}
