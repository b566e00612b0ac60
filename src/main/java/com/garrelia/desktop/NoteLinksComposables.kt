/*
 * Provides the note links views' close icon and dialog button labels as composable lambdas, each
 * stored once in an object property and calling a private composable that shows localized text.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Slot lambdas for the note links views: the close icon and the dialog buttons.
 */
internal object NoteLinksComposables {
    val closeIconLambda: @Composable () -> Unit = { closeIcon() }

    val cancelButtonLambda: @Composable (RowScope.() -> Unit) = { cancelButton() }

    val linkHereButtonLambda: @Composable (RowScope.() -> Unit) = { linkHereButton() }

    @Composable
    private fun closeIcon() {
        // The localized Close string is the icon's content description, so accessibility services
        // announce this icon instead of treating it as decorative.
        Icon(Icons.Outlined.Close, Localizer.localize("Close"))
    }

    @Composable
    private fun RowScope.cancelButton() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun RowScope.linkHereButton() {
        Text(Localizer.localize("Link Here"))
    }
}
