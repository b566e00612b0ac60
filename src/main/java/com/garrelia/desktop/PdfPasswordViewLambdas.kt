/*
 * Holds reusable composable slots for a PDF password prompt, each showing localized text.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

internal object PdfPasswordViewLambdas {

    val passwordLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Password"))
    }

    /**
     * RowScope receiver fits a Material3 button's content slot.
     */
    val openButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Open"))
    }
}
