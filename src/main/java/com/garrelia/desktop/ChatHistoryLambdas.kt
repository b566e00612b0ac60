package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * Shared composable label lambdas for the chat history views. Each is a `val`
 * property initialized once, so every use refers to the same lambda instance.
 */
internal object ChatHistoryLambdas {
    /**
     * RowScope receiver matches Row-based content slots. translate runs each time the lambda
     * composes, not once when the object initializes.
     */
    val doneButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val selectTextLabel: @Composable () -> Unit = { TextLabel(Localizer.localize("Select Text")) }
    /**
     * Same text as doneButton but a separate lambda instance, so the two are never identical
     * references.
     */
    val doneButtonSecond: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val openChatLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Open Chat")) }
    val joinLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Join")) }
    val searchLabel: @Composable () -> Unit = { TextLabel(Localizer.localize("Search")) }
    val clearLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Clear")) }
    val cancelLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Cancel")) }
    val membersLabel: @Composable () -> Unit = { TextLabel(Localizer.localize("Members")) }
    val goLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Go")) }
    val cancelButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Cancel")) }
    val namesAndMessagesLabel: @Composable () -> Unit = { TextLabel(Localizer.localize("Names and messages")) }
}
