package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

// Shared text content lambdas used by the reader account screen.
object ReaderAccountComposables {
    /**
     * Each lambda is built once with the object, so callers always get the same instance; the text
     * is looked up inside the body on each composition, not at initialization.
     */
    val yourName: @Composable () -> Unit = { TextLabel(Localizer.localized("Your Name")) }
    /**
     * The RowScope receiver fits slots such as a Material3 Button's content; the plain lambdas fit
     * slots without a receiver.
     */
    val saveButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Save")) }
    val tagLine: @Composable () -> Unit = { TextLabel(Localizer.localized("Tag Line")) }
    val saveButtonAlt: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Save")) }
    val changeAddressButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Change Address")) }
    val saveButton2: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Save")) }
    val changeLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Change…")) }
    val changePasswordLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Change Password…")) }
    /**
     * The error color is read from MaterialTheme where the lambda composes, so it follows the
     * surrounding theme.
     */
    val signOutButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Sign Out"), color = MaterialTheme.colorScheme.error) }
    val deleteAccountButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Delete Account…"), color = MaterialTheme.colorScheme.error) }
    val cancelButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Cancel")) }
    val countryLabel: @Composable () -> Unit = { TextLabel(Localizer.localized("Country")) }
    val searchLabel: @Composable () -> Unit = { TextLabel(Localizer.localized("Search")) }
    val deleteButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Delete"), color = MaterialTheme.colorScheme.error) }
    val cancelButton2: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Cancel")) }
    val deleteAccountPrompt: @Composable () -> Unit = { TextLabel(Localizer.localized("Delete Your Account?")) }
    val codeLabel: @Composable () -> Unit = { TextLabel(Localizer.localized("Code")) }
    val changeAddressButton2: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Change Address")) }
    val newAddressLabel: @Composable () -> Unit = { TextLabel(Localizer.localized("New Address")) }
    val sendCodeButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Send Code")) }
    val changePasswordButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Change Password")) }
    val askToBeFriendsButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localized("Ask to Be Friends…")) }
}
