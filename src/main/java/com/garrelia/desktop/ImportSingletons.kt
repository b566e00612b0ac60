/*
 * Keeps import labels and a check icon as composable lambdas created once in a singleton, so
 * callers reuse the same instances; each label's text goes through Localizer.localize whenever it
 * is composed.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object ImportSingletons {
    /**
     * The RowScope receiver matches row-scoped content slots; the other labels take no receiver.
     */
    val importLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Import")) }
    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cancel")) }
    val importMusicLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Import Music and Videos")) }
    val asEachIsLabel: @Composable () -> Unit =
        { Text(Localizer.localize("As Each Is")) }
    /**
     * A null content description gives the icon no accessibility label.
     */
    val checkIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.CheckCircle, null) }
}
