package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/**
 * Shared composable label lambdas for the chat history views. Each is a `val`
 * property initialized once, so every use refers to the same lambda instance.
 */
internal object ChatHistoryLambdas {
    /**
     * RowScope receiver matches Row-based content slots. translate runs each time the lambda
     * composes, not once when the object initializes.
     */
    val doneButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Done")) }
    val selectTextLabel: @Composable () -> Unit = { TextLabel(Localizer.translate("Select Text")) }
    /**
     * Same text as doneButton but a separate lambda instance, so the two are never identical
     * references.
     */
    val doneButtonSecond: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Done")) }
    val openChatLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Open Chat")) }
    val joinLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Join")) }
    val searchLabel: @Composable () -> Unit = { TextLabel(Localizer.translate("Search")) }
    val clearLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Clear")) }
    val cancelLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Cancel")) }
    val membersLabel: @Composable () -> Unit = { TextLabel(Localizer.translate("Members")) }
    val goLabel: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Go")) }
    val cancelButton: @Composable RowScope.() -> Unit = { TextLabel(Localizer.translate("Cancel")) }
    val namesAndMessagesLabel: @Composable () -> Unit = { TextLabel(Localizer.translate("Names and messages")) }
}
