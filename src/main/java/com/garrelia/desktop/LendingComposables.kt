/*
 * Holds ready-made composable lambdas for the lending screens, each rendering one localized string
 * as a Material3 Text. The lambdas with a RowScope receiver fit the content slot of Material3
 * buttons, and the plain ones suit slots such as a dialog title or body. Each lambda calls
 * Localizer.localize when it is composed, not when the object is created, so the text is looked up
 * again on every recomposition.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Localized button labels and texts used by the lending screens.
 */
object LendingComposables {
    /**
     * The key ends in the single ellipsis character "…", not three dots, so lookups must use that
     * exact character.
     */
    val lendEllipsisLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Lend…")) }
    val linkLaterLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Link Later")) }
    val refuseLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Refuse")) }
    val takeItLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Take It")) }
    val declineLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Decline")) }
    val sendNowLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Send Now")) }
    val receiveLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Receive")) }
    val addToShelfLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Add to a Library or Shelf…")) }
    val sendTheLinkEllipsisLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Send the Link…")) }
    val sendAnotherLinkLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Send Another Link…")) }
    val downloadLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Download")) }
    val sendLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Send")) }
    val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val sendTheLinkText: @Composable (() -> Unit) = { Text(Localizer.localize("Send the Link")) }
    /**
     * This link-like text is also passed to Localizer.localize as a key, like every other value
     * here.
     */
    val httpsLinkText: @Composable (() -> Unit) = { Text(Localizer.localize("https://…")) }
    val tryAgainLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Try Again")) }

    /**
     * The cancel labels in this group reuse the "Cancel" key of cancelLabel, and sendSelectedLabel
     * reuses the "Send" key of sendLabel, so they show the same text while staying separate
     * values.
     */
    val lendButtonLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Lend")) }
    val cancelLendLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val sendSelectedLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Send")) }
    val cancelSelectedLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val sendFormatsText: @Composable (() -> Unit) = { Text(Localizer.localize("Send Which Formats?")) }
    val addLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Add")) }
    val cancelAddLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val giveBackNowLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Give It Back Now")) }
    /**
     * This label alone takes its text color from the current MaterialTheme colorScheme.error, so
     * the color follows the surrounding theme.
     */
    val giveBackLabel: @Composable (RowScope.() -> Unit) = {
        Text(Localizer.localize("Give It Back"), color = MaterialTheme.colorScheme.error)
    }
    val cancelGiveBackLabel: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    /**
     * The whole warning sentence is one key, so any change to its wording changes the key that
     * Localizer.localize receives.
     */
    val deleteWarningText: @Composable (() -> Unit) = {
        Text(Localizer.localize("The book and all its information will be deleted from your library permanently. This cannot be undone."))
    }
}
