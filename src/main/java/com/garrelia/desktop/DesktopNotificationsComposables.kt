/*
 * Holds one shared composable lambda showing the localized "Close" label, shaped for RowScope
 * button content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

object DesktopNotificationsComposables {
    val closeButtonLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Close")) }
}
