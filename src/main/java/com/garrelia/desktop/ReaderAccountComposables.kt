/*
 * Supplies reusable content lambdas for account-screen slots, each rendering one localized caption
 * through Text: RowScope ones suit button content, plain ones suit label slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared text content lambdas used by the reader account screen.
object ReaderAccountComposables {
    /**
     * As vals on an object, each lambda is built once and shared by every caller, while
     * Localizer.localize runs on each composition, so captions follow the current localization.
     */
    val yourName: @Composable () -> Unit = { Text(Localizer.localize("Your Name")) }
    /**
     * The RowScope receiver matches Material3 Button's content parameter, so this cannot fill a
     * plain () -> Unit slot.
     */
    val saveButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }
    val tagLine: @Composable () -> Unit = { Text(Localizer.localize("Tag Line")) }
    /**
     * Renders exactly like saveButton, as does saveButton2, so the three are interchangeable.
     */
    val saveButtonAlt: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }
    val changeAddressButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change Address")) }
    val saveButton2: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }
    val changeLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change…")) }
    val changePasswordLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change Password…")) }
    /**
     * The error color is read from MaterialTheme during composition, so it follows the active
     * color scheme.
     */
    val signOutButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Sign Out"), color = MaterialTheme.colorScheme.error) }
    val deleteAccountButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete Account…"), color = MaterialTheme.colorScheme.error) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val countryLabel: @Composable () -> Unit = { Text(Localizer.localize("Country")) }
    val searchLabel: @Composable () -> Unit = { Text(Localizer.localize("Search")) }
    val deleteButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }
    val cancelDeleteAccountButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val deleteAccountPrompt: @Composable () -> Unit = { Text(Localizer.localize("Delete Your Account?")) }
    val codeLabel: @Composable () -> Unit = { Text(Localizer.localize("Code")) }
    /**
     * Renders the same caption as changeAddressButton, as cancelDeleteAccountButton does with
     * cancelButton.
     */
    val confirmChangeAddressButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change Address")) }
    val newAddressLabel: @Composable () -> Unit = { Text(Localizer.localize("New Address")) }
    val sendCodeButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Send Code")) }
    val changePasswordButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change Password")) }
    val askToBeFriendsButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Ask to Be Friends…")) }
}
