package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/**
 * One shared lambda per val. Translation runs on every composition.
 */
internal object PageTurnerLambdas {

    /**
     * The RowScope receivers match row-shaped slots, such as Material button content.
     */
    val doneButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.translate("Done"))
    }

    val pageTurnerLabel: @Composable () -> Unit = {
        TextLabel(Localizer.translate("Page Turner"))
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.translate("Clear"))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.translate("Cancel"))
    }

    val setButton: @Composable RowScope.() -> Unit = {
        TextLabel(Localizer.translate("Set…"))
    }
}
