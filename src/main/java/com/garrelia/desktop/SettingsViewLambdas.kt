/*
 * Holds the composable text that a settings screen places into slots: field labels, button
 * contents, footers, a description and a confirm prompt. Each is a lambda stored in a property.
 * Every entry except the minus and plus signs passes its English text through Localizer.localize
 * when it is composed. The entries that use the error color mark actions that forget what the
 * server keeps.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Properties are initialized once with the object, so every read of an entry returns the same
 * lambda instance rather than a new one.
 */
object SettingsViewLambdas {
    val serverAddressLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Server address (https://books.example.com)")) }
    val usernameLabel: @Composable () -> Unit = { Text(Localizer.localize("Username")) }
    /**
     * The RowScope receiver lets these lambdas fill slots that expect row content, such as a
     * Material3 button's content. The plain () -> Unit entries fit slots without a receiver, such
     * as a text field label.
     */
    val addAndLoadLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add and Load Its Books")) }
    val tryDemoLibraryLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Try the Demo Library")) }
    val readOnlineLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Read Online")) }
    val saveToDeviceLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Save to This Device")) }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val tryDemoLibraryFooter: @Composable () -> Unit =
        { Text(Localizer.localize("Try the Demo Library")) }
    val demoBooksDescription: @Composable () -> Unit =
        {
            Text(Localizer.localize("Read the demo's books online, each downloaded when you open it, or save them all to the library on this device: they download now and stay, and the demo is removed once every one is saved."))
        }
    /**
     * These two signs skip Localizer, so they show the same in every locale.
     */
    val minusLabel: @Composable RowScope.() -> Unit = { Text("−") }
    val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
    val supportGarreLiaLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Support Calibre Reader")) }
    val supportGarreLiaFooter: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Support Calibre Reader")) }
    val keepInStepNowLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Keep in Step Now")) }
    val keepEveryBookInStepLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Keep Every Book in Step")) }
    val forgetServerDataWarning: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Forget What the Server Keeps\u2026"), color = MaterialTheme.colorScheme.error) }
    val forgetLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Forget"), color = MaterialTheme.colorScheme.error) }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val forgetConfirmText: @Composable () -> Unit =
        {
            Text(Localizer.localize("Forget the places and notes the server keeps for your devices?"))
        }

    /**
     * This entry has no RowScope receiver, so it only fits slots that take plain content.
     */
    val systemDefaultLabel: @Composable () -> Unit = { Text(Localizer.localize("System Default")) }
}
