/*
 * Supplies ready-made composable lambdas that render localized button, title and note text for
 * screens that send and import books. Each property holds a lambda that, whenever it is composed,
 * looks up its English key through Localizer and shows the result in a Text. Lambdas with a
 * RowScope receiver fit slots typed for row content, such as a Material 3 button's content, while
 * the plain ones fit ordinary content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/**
 * Shared composable text slots for the desktop device-books screens.
 *
 * Each entry shows one localized label, either inside a `RowScope`
 * (button content) or as plain composable content (titles and bodies).
 */
object DeviceBooksLabels {
    /**
     * The English text doubles as the key passed to Localizer, so rewording it here changes which
     * entry is requested.
     */
    val sendButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Send")) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val sendToOtherDeviceLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Send to My Other Device"))
    }
    val seeSupportOptions: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("See Support Options"))
    }
    val tryAgain: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Try Again")) }
    /**
     * The error color is read from the current MaterialTheme each time this composes, so it
     * follows the active color scheme.
     */
    val delete: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
    }
    /**
     * Uses the same error coloring as delete for a destructive action.
     */
    val cancelSending: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel Sending"), color = MaterialTheme.colorScheme.error)
    }

    val takeNow: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Take Now")) }
    val decline: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Decline"), color = MaterialTheme.colorScheme.error)
    }
    val sentToMyDevices: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sent to My Devices"))
    }
    /**
     * Renders exactly the same key and styling as sentToMyDevices; only the property name differs.
     */
    val sentToMyDevicesNote: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sent to My Devices"))
    }
    val addToLibrary: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add to Library"))
    }
    val later: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Later")) }
    /**
     * A plain lambda with no RowScope receiver, so it can be placed in slots outside a row.
     */
    val waitsInImportedFilesNote: @Composable () -> Unit = {
        Text(Localizer.localize("It waits in Imported Files until you add it."))
    }

    // Empty content slot.
    val emptyPlaceholder: @Composable () -> Unit = { }

    /**
     * Produces the same "Later" text as later and laterOption.
     */
    val laterAction: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Later")) }
    val addToWhichLibrary: @Composable () -> Unit = {
        Text(Localizer.localize("Add to Which Library?"))
    }
    val openIt: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Open It")) }
    val addAsAnotherCopy: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add as Another Copy")) }
    val laterOption: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Later")) }
    val importedFilesNote: @Composable () -> Unit = {
        Text(Localizer.localize("What came stays in Imported Files until you add it or delete it."))
    }
    val ok: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }
    /**
     * Produces the same text as sendToOtherDeviceLabel.
     */
    val sendToOtherDeviceNote: @Composable () -> Unit = {
        Text(
            Localizer.localize("Send to My Other Device"),
        )
    }
}
