/*
 * Holds reusable composable slot lambdas for a page-turner dialog's buttons and label, each
 * showing text localized at composition.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

internal object PageTurnerLambdas {

    /**
     * Button lambdas take a RowScope receiver to fit Material3 button content slots.
     */
    val doneButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    val pageTurnerLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Page Turner"))
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Clear"))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    val setButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Set…"))
    }
}
