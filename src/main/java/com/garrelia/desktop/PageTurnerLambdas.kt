package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * One shared lambda per val. Translation runs on every composition.
 */
internal object PageTurnerLambdas {

    /**
     * The RowScope receivers match row-shaped slots, such as Material button content.
     */
    val doneButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Done"))
    }

    val pageTurnerLabel: @Composable () -> Unit = {
        TextLabel(Localizer.localize("Page Turner"))
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Clear"))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Cancel"))
    }

    val setButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.localize("Set…"))
    }
}
