/*
 * Supplies label lambdas for the ratings UI, each localizing its text when it composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Shared composable content lambdas used by the ratings UI. */
public object RatingsComposables {

    public val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    /**
     * The theme's error color matches removeIconLabel in ProfileComposables.
     */
    public val removeRatingLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove My Rating"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * With no RowScope receiver, this lambda fits plain composable slots rather than row content.
     */
    public val yourRatingLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Your Rating"))
    }
}
