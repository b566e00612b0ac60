/*
 * Holds the note style editor's button contents, labels and hints as composable lambdas stored
 * once on an object, so every recomposition gets the same lambda instances. Each passes its string
 * through Localizer.localize except the hex colour hint.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

internal object NoteStyleEditorSingletons {
    /**
     * The icon has a null contentDescription, so the localized text is its only label; the spacer
     * puts 6 dp between them in the row.
     */
    val keepInColoursLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.AddCircleOutline, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Keep in My Colours"))
    }

    val automaticLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Automatic")) }

    val saveAsFavouriteEllipsisLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save as Favourite\u2026")) }

    val saveLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }

    val cancelLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val saveAsFavouriteLambda: @Composable () -> Unit = { Text(Localizer.localize("Save as Favourite")) }

    val nameLambda: @Composable () -> Unit = { Text(Localizer.localize("Name")) }

    val doneLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }

    val cancelDialogLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val hexColorHintLambda: @Composable () -> Unit = { Text("#RRGGBB") }

}
