/*
 * Holds composable lambdas that each show one localized label through Localizer, kept as shared
 * objects that can be passed straight into content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object ClubAdminLambdas {
    val askButtonContent: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Ask")) }
    /**
     * Unlike the other three, this one takes no RowScope receiver.
     */
    val ownerNoteContent: @Composable () -> Unit = { Text(Localizer.localize("A few words for the owner")) }
    val makeAdminContent: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Make Admin")) }
    val declineContent: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Decline")) }
}
