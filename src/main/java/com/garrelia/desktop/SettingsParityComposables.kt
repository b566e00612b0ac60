/*
 * Holds fixed composable lambdas that render localized settings-screen text, so callers can pass
 * the same instance as button or dialog content instead of writing it inline.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Composable content slots (button labels and dialog texts) used by the settings screen.
object SettingsParityComposables {
    /**
     * The text is looked up through Localizer at each composition, and the error color is read
     * from the current MaterialTheme at that point, so both follow locale or theme changes; the
     * RowScope receiver matches a button's content slot.
     */
    val RemoveLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove"), color = MaterialTheme.colorScheme.error)
    }
    val CheckConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Check Connection"))
    }
    val RemoveLibraryLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove Library"), color = MaterialTheme.colorScheme.error)
    }
    val CancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    /**
     * These plain () -> Unit slots take no RowScope receiver, so they fit slots such as a dialog's
     * title or text rather than button content.
     */
    val SavedCatalogDeletedText: @Composable () -> Unit = {
        Text(Localizer.localize("Its saved catalog is deleted from this device. Nothing changes on the server."))
    }
    val TopRightLabel: @Composable () -> Unit = { Text(Localizer.localize("Top Right")) }
    val TopLeftLabel: @Composable () -> Unit = { Text(Localizer.localize("Top Left")) }
    /**
     * The Unicode minus sign and the plus are shown as literal symbols, without going through
     * Localizer like the other labels.
     */
    val MinusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
    val PlusLabel: @Composable RowScope.() -> Unit = { Text("+") }
    val SignOutClearLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sign out & clear local data"), color = MaterialTheme.colorScheme.error)
    }
    val SignOutAndClearLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sign Out & Clear"), color = MaterialTheme.colorScheme.error)
    }
    val CancelDialogLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val SignOutConfirmText: @Composable () -> Unit = { Text(Localizer.localize("Sign out and clear local data?")) }
    val EveryLibraryText: @Composable () -> Unit = {
        Text(Localizer.localize("Every library is signed out of, its saved catalog and downloads deleted. The Local Library's books stay."))
    }
}
