/*
 * Holds ready-made label lambdas that each look up an English key through Localizer at composition
 * time and show the result in a Text; those with a RowScope receiver fit row-scoped slots such as
 * a Material3 button's content.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object ChatAttachmentsComposables {

    val doneLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }

    /**
     * No receiver, so this fits slots typed as a plain () -> Unit.
     */
    val commandsLabel: @Composable () -> Unit = { Text(Localizer.localize("Commands")) }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val titleOrAuthorLabel: @Composable () -> Unit = { Text(Localizer.localize("Title or author")) }

    val sendLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Send")) }

    val cancelSendLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val sendWithFileLabel: @Composable () -> Unit = { Text(Localizer.localize("Send a Book with Its File")) }

    val cancelEditLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    /**
     * The key includes the ellipsis character, so a lookup must match it exactly.
     */
    val saveLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save…")) }

    val voteLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Vote")) }
}
