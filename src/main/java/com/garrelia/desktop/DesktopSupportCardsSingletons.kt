/*
 * Holds two composable lambdas as fields of an object, so each field is created once and every
 * access returns the same lambda instance. Both lambdas look up their text through Localizer each
 * time they compose.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Composable lambdas shared by the desktop support cards.
internal object DesktopSupportCardsSingletons {
    /**
     * Draws the close icon at 18 dp, tinted with the theme's onSurfaceVariant color, with a
     * localized "Dismiss" content description.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = Localizer["Dismiss"],
            modifier = Modifier.size(18.dp),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Has a RowScope receiver, so it fits slots that take row content. It shows only the localized
     * support label.
     */
    val supportCardLambda: @Composable RowScope.() -> Unit = {
        Text(text = Localizer["Support Calibre Reader"])
    }
}
