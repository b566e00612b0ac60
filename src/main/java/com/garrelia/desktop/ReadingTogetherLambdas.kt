/*
 * Holds ready-made composable lambdas that each draw one localized piece of text or an icon, so
 * callers can pass a finished slot to a component instead of writing the lambda inline. Each val
 * is built once when the object initializes, so every caller gets the same lambda instance. The
 * localize lookup and the theme reads inside a lambda run only when it is composed. Lambdas with a
 * RowScope receiver fit row-shaped slots such as Material 3 button content, and the plain ones fit
 * slots typed () -> Unit.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize
import androidx.compose.material3.Text

/**
 * Label, prompt and icon lambdas used by the reading-together views.
 */
object ReadingTogetherLambdas {
    /**
     * The RowScope receiver lets this be passed where a slot is declared RowScope.() -> Unit. The
     * body never uses the receiver.
     */
    val readTogetherTitle: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Read a Book Together…"))
    }

    val youLabel: @Composable (() -> Unit) = { Text(text = localize("You")) }

    val openBookLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Open the Book"))
    }

    val findLibrariesLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Find It in Your Libraries"))
    }

    val readAnotherLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Read Another Book Together…"))
    }

    /**
     * The colour comes from MaterialTheme.colorScheme.error in the theme that is in effect where
     * the lambda composes, so it follows any theme change without rebuilding the lambda.
     */
    val stopReadingLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Stop Reading Together"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Draws exactly what stopReadingLabel draws. The two are separate instances with identical
     * output.
     */
    val stopReadingRowLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Stop Reading Together"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * cancelButtonLabel, cancelActionLabel and cancelDialogLabel all render the same localized
     * Cancel text.
     */
    val cancelButtonLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Cancel"))
    }

    val notesKeptNotice: @Composable (() -> Unit) = {
        Text(text = localize("Its notes and talk are kept, but no longer shown in the club."))
    }

    val byDayLabel: @Composable (() -> Unit) = { Text(text = localize("By Day")) }

    val mostReactedLabel: @Composable (() -> Unit) = { Text(text = localize("Most Reacted To")) }

    val showEarlierPostsLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Show Earlier Posts"))
    }

    /**
     * The string goes out unchanged, without passing through localize, unlike the word labels
     * around it.
     */
    val ellipsisLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = "\u22ef")
    }

    val deleteMenuLabel: @Composable (() -> Unit) = {
        Text(text = localize("Delete…"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Like ellipsisLabel, this symbol string bypasses localize and renders the same in every
     * language.
     */
    val reactionLabel: @Composable (() -> Unit) = { Text(text = "\u263a\ufe0e+") }

    val sayChapterPrompt: @Composable (() -> Unit) = {
        Text(text = localize("Say something about this chapter"))
    }

    /**
     * The button shows only an icon, so the localized contentDescription is what accessibility
     * services announce for it.
     */
    val postIconButton: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = localize("Post"))
    }

    val deleteButtonLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Delete"), color = MaterialTheme.colorScheme.error)
    }

    val cancelActionLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Cancel"))
    }

    val deletePostConfirm: @Composable (() -> Unit) = {
        Text(text = localize("Delete this post for everyone?"))
    }

    val titleOrAuthorLabel: @Composable (() -> Unit) = { Text(text = localize("Title or author")) }

    val cancelDialogLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Cancel"))
    }

    val tenEqualPartsLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Use Ten Equal Parts"))
    }

    val tryAgainLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Try Again"))
    }

    val okLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("OK"))
    }

    val doneLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Done"))
    }

    val chaptersLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Chapters"))
    }

    val postLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Post"))
    }

    /**
     * Renders the same localized Done text as doneLabel.
     */
    val doneDialogLabel: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text(text = localize("Done"))
    }

    /**
     * Identical in output to sayChapterPrompt.
     */
    val sayChapterPromptAlt: @Composable (() -> Unit) = {
        Text(text = localize("Say something about this chapter"))
    }

    /**
     * This slot emits three children in order along the caller's row: a 16 dp icon, a 6 dp gap,
     * then the label in bodySmall. A null contentDescription marks the icon as decorative, and the
     * text beside it carries the spoken name.
     */
    val openChatIcon: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = localize("Open the Club's Chat"), style = MaterialTheme.typography.bodySmall)
    }

}
