/*
 * Holds one shared composable lambda showing the localized "Not Now" label, for RowScope button
 * content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object DesktopReadAlongComposables {
    val notNowButtonLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Not Now")) }
}
