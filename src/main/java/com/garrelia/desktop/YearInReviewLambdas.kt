/*
 * Provides the done and save labels as lambdas built once; the private DoneContent and SaveContent
 * are scoped to this file, so they do not clash with same-named functions elsewhere in the
 * package.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared label content for the buttons of the year-in-review screen.
object YearInReviewLambdas {
    val doneContent: @Composable RowScope.() -> Unit = { DoneContent() }
    val saveContent: @Composable RowScope.() -> Unit = { SaveContent() }
}

@Composable
private fun RowScope.DoneContent() {
    Text(Localizer.localize("Done"))
}

@Composable
private fun RowScope.SaveContent() {
    Text(Localizer.localize("Save…"))
}
