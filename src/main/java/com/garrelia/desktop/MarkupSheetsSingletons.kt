/*
 * Keeps composable lambdas for a markup sheets screen as values of one object, so each is built
 * once and the same instance fills its slot, such as a label, an icon, button content or a list
 * item. Text is looked up through Localizer.localize with an English key each time a lambda
 * composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Composable-лямбды экрана `MarkupSheets.kt`.
 */
object MarkupSheetsSingletons {
    val pagesLabel: @Composable () -> Unit = { Text(Localizer.localize("Pages")) }

    /**
     * Renders the same text as doneButton, and its RowScope receiver lets it serve as button
     * content.
     */
    val doneRowButton: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Done")) }

    val searchLabel: @Composable () -> Unit = { Text(Localizer.localize("Search")) }

    val searchIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Search, contentDescription = null) }

    val searchThePagesLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Search the Pages")) }

    /**
     * The LazyItemScope receiver fits it to a lazy list item slot, and onSurfaceVariant mutes the
     * text.
     */
    val nothingFoundText: @Composable LazyItemScope.() -> Unit = {
        Text(
            Localizer.localize("Nothing found."),
            modifier = Modifier.padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val doneButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
}
