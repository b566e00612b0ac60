/*
 * Keeps the save and cancel button labels as lambdas created once in an object, each rendering
 * localized text through a file-private composable with a RowScope receiver for button content.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared label content for the buttons of the whole-book saving dialog.
object WholeBookSavingLambdas {
    val saveContent: @Composable RowScope.() -> Unit = { SaveContent() }
    val cancelContent: @Composable RowScope.() -> Unit = { CancelContent() }
}

@Composable
private fun RowScope.SaveContent() {
    Text(Localizer.localize("Save…"))
}

@Composable
private fun RowScope.CancelContent() {
    Text(Localizer.localize("Cancel"))
}
