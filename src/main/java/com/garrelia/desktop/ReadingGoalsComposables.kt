/*
 * Holds stored composable lambdas for the reading goals views: localized button labels, a dialog
 * title, two field labels and arrow icons for stepping between years. Button labels take a
 * RowScope receiver to fit a button's content slot, while the title, field labels and icons take
 * none, so they go into plain composable slots. Every string is looked up through Localizer each
 * time its lambda composes, and nothing is cached here.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Label and icon lambdas used by the reading goals views. */
internal object ReadingGoalsComposables {
    // Button labels
    val statisticsLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Statistics")) }
    val adjustLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Adjust")) }
    val saveLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Save")) }
    val cancelLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Cancel")) }

    // Dialog title and field labels
    val readingGoalsTitle: @Composable () -> Unit =
        @Composable { Text(Localizer.localize("Reading Goals")) }
    val minutesADayLabel: @Composable () -> Unit =
        @Composable { Text(Localizer.localize("Minutes a Day")) }
    val booksAYearLabel: @Composable () -> Unit =
        @Composable { Text(Localizer.localize("Books a Year")) }

    // Year navigation icons
    val yearBeforeIcon: @Composable () -> Unit =
        @Composable {
            // Auto-mirrored icons flip horizontally in right-to-left layouts, and since the icon
            // shows no text, the localized contentDescription gives screen readers its name.
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                contentDescription = Localizer.localize("Year Before")
            )
        }
    val yearAfterIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = Localizer.localize("Year After")
            )
        }
}
