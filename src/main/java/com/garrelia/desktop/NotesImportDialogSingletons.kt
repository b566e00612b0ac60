/*
 * Keeps ready-made composable slot lambdas, each showing localized text, so callers pass the same
 * lambda instance on every recomposition.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

internal object NotesImportDialogSingletons {
    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit; the lookup runs each time the
     * lambda composes, not once when the object loads.
     */
    val doneLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    /**
     * With no receiver, this suits slots typed () -> Unit.
     */
    val wordedOtherwiseLabel: @Composable () -> Unit = { Text(Localizer.localize("Worded Otherwise")) }
    val importLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Import")) }
    val notesAndHighlightsLabel: @Composable () -> Unit = { Text(Localizer.localize("Notes & Highlights")) }
    /**
     * The icon has no content description, so assistive tools rely on the text that follows it.
     */
    val chooseBookRow: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(Localizer.localize("Choose the Book…"))
        }
    val titleOrAuthorLabel: @Composable () -> Unit = { Text(Localizer.localize("Title or author")) }
    val oneByOneLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("One by One…")) }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val chooseBookLabel: @Composable () -> Unit = { Text(Localizer.localize("Choose the Book")) }
}
