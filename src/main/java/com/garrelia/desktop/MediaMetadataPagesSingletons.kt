/*
 * Keeps composable lambdas for a media metadata pages screen as values of one object, so each is
 * built once and reused for button content, icons, labels and messages. Text goes through
 * Localizer.localize with an English key whenever a lambda composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Composable-лямбды экрана `MediaMetadataPages.kt`.
 */
object MediaMetadataPagesSingletons {
    val applyButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Apply")) }

    val coverOnlyButton: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Cover Only")) }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the localized description gives
     * screen readers a name for the icon.
     */
    val backIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = Localizer.localize("Back")
            )
        }

    val englishLabel: @Composable () -> Unit = { Text(Localizer.localize("English")) }

    /**
     * Shown in the muted onSurfaceVariant colour, with hints for widening a search that returned
     * no results.
     */
    val nothingFoundMessage: @Composable () -> Unit =
        {
            Text(
                Localizer.localize("Nothing found. Try fewer words, only the title, the title in its own language, or more catalogues under Options."),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

    /**
     * RowScope lays the icon, spacer and label side by side, so an 18 dp icon plus a 6 dp gap puts
     * the label 24 dp after the row's content start. The icon has no description because the label
     * next to it names the action.
     */
    val searchField: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(Localizer.localize("Search"))
        }
}
