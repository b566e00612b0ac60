/*
 * Provides fixed labels for the chat history controls: each lambda, when composed, shows a
 * Material3 Text whose string comes from Localizer.localize. Those with a RowScope receiver suit
 * row-scoped content slots, and the rest suit slots taking a plain composable.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared composable label lambdas for the chat history views. Each is a `val`
 * property initialized once, so every use refers to the same lambda instance.
 */
internal object ChatHistoryLambdas {
    /**
     * Localizer.localize runs inside the lambda, so the string is looked up on every composition
     * rather than when the object initializes.
     */
    val doneButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val selectTextLabel: @Composable () -> Unit = { Text(Localizer.localize("Select Text")) }
    /**
     * Shows the same text as doneButton but is a separate lambda instance.
     */
    val doneButtonSecond: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val openChatLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Open Chat")) }
    val joinLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Join")) }
    val searchLabel: @Composable () -> Unit = { Text(Localizer.localize("Search")) }
    val clearLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Clear")) }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val membersLabel: @Composable () -> Unit = { Text(Localizer.localize("Members")) }
    val goLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Go")) }
    /**
     * Same text as cancelLabel, held as its own instance.
     */
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val namesAndMessagesLabel: @Composable () -> Unit = { Text(Localizer.localize("Names and messages")) }
}
