/*
 * Keeps each report, block, dialog and policy label as a composable lambda held by a singleton, so
 * it is built once and every caller passes the same instance; each one renders a single Text from
 * a localized string.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object ReportViewSingletons {
    /**
     * The RowScope receiver lets this fill slots typed as row content, such as a Material3
     * button's content; the body never uses the receiver.
     */
    val reportLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Report"))
    }
    /**
     * Without a receiver, this fits slots that take plain composable content, such as dialog text.
     */
    val reportContent: @Composable () -> Unit = {
        Text(ReportStrings.adminNoteLabel())
    }
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("OK"))
    }
    val reportedLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Reported"))
    }
    val unblockLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Unblock"))
    }
    /**
     * The error colour is read from the theme at composition, so it follows the current colour
     * scheme.
     */
    val blockLabel: @Composable RowScope.() -> Unit = {
        Text(
            Localizer.localize("Block"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    /**
     * The body text comes from ReportStrings rather than from a Localizer key.
     */
    val bodyContent: @Composable () -> Unit = {
        Text(ReportStrings.unfriendNotice())
    }
    val blockedReadersLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Blocked Readers"))
    }
    val termsLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Terms of Use"))
    }
    val privacyLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Privacy Policy"))
    }
}
