/*
 * Builds each reading-helpers label, title and icon once, as lambdas stored in one object, so
 * every use shares the same lambda instance instead of creating a new one. Text goes through
 * Localizer.localize with the English phrase as its key, and that lookup runs each time a lambda
 * is composed, not when the object is created. Lambdas with a RowScope receiver fit button-style
 * content slots, and the others fit plain slots such as labels, icons and titles.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer

/**
 * Cached composable lambda instances used by the reading helpers UI.
 */
internal object ReadingHelpersSingletons {
    /**
     * The title is read from ReadingHelper.Notes rather than from a localize call here.
     */
    val helperText: @Composable () -> Unit = {
        Text(ReadingHelper.Notes.title)
    }

    /**
     * A null contentDescription treats the icon as decorative, and peopleIcon and questionIcon do
     * the same.
     */
    val notesIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.Notes, contentDescription = null)
    }

    val helperLabel: @Composable () -> Unit = {
        Text(ReadingHelper.People.title)
    }

    val peopleIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.People, contentDescription = null)
    }

    val askBook: @Composable () -> Unit = {
        Text(Localizer.localize("Ask the Book…"))
    }

    val questionIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.QuestionAnswer, contentDescription = null)
    }

    val doneButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    val tryAgainButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Try Again"))
    }

    val askQuestion: @Composable () -> Unit = {
        Text(Localizer.localize("Ask a question about the book"))
    }

    /**
     * This is the only icon here with a localized description, so screen readers have a name to
     * announce for it.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = Localizer.localize("Ask"))
    }

    val stopButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Stop"))
    }

    /**
     * The error colour marks this as a destructive action, and remove below uses the same colour.
     */
    val removeModel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Remove the Model…"), color = MaterialTheme.colorScheme.error) }

    val download: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Download")) }

    val cancel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val remove: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Remove"), color = MaterialTheme.colorScheme.error) }

    /**
     * It has the same content as cancel but is a separate instance.
     */
    val cancelDialog: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val removeModelTitle: @Composable () -> Unit = {
        Text(Localizer.localize("Remove the Model?"))
    }

    /**
     * The two sentences are joined into one localization key, so a translation has to match the
     * whole combined text.
     */
    val helpersNoticeBody: @Composable () -> Unit = {
        Text(
            text = Localizer.localize(
                "The reading helpers are not offered until it is downloaded again. " +
                        "What they have read of your books is kept."
            ),
        )
    }
}
