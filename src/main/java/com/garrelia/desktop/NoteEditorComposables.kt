/*
 * Supplies the note editor's fixed bits of UI as ready-made composable lambdas, each kept in an
 * object property that forwards to a private composable showing localized text. The lambdas with a
 * RowScope receiver fit slots that lay their content out in a row, such as button contents. The
 * plain ones fit slots that take a bare composable.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Slot lambdas for the note editor: button labels, field labels and placeholders.
 */
internal object NoteEditorComposables {
    /**
     * Each property is built once, when the object is first used, so every caller passes the same
     * lambda instance instead of a fresh one on each recomposition.
     */
    val cancelButtonLambda: @Composable (RowScope.() -> Unit) = { cancelButton() }

    val saveButtonLambda: @Composable (RowScope.() -> Unit) = { saveButton() }

    /**
     * This shows the same Cancel text as cancelButtonLambda but is its own entry, so either slot
     * can change its content without affecting the other.
     */
    val cancelLinkButtonLambda: @Composable (RowScope.() -> Unit) = { cancelLinkButton() }

    val doneButtonLambda: @Composable (RowScope.() -> Unit) = { doneButton() }

    val removeLinkButtonLambda: @Composable (RowScope.() -> Unit) = { removeLinkButton() }

    val showInBookButtonLambda: @Composable (RowScope.() -> Unit) = { showInBookButton() }

    val putBackButtonLambda: @Composable (RowScope.() -> Unit) = { putBackButton() }

    val placeInBookTextLambda: @Composable () -> Unit = { placeInBookText() }

    val exampleLinkTextLambda: @Composable () -> Unit = { exampleLinkText() }

    val webOrAppTextLambda: @Composable () -> Unit = { webOrAppText() }

    val chooseWhileReadingRowLambda: @Composable (RowScope.() -> Unit) = { chooseWhileReadingRow() }

    val pageNumberTextLambda: @Composable () -> Unit = { pageNumberText() }

    val placeholderTextLambda: @Composable () -> Unit = { placeholderText() }

    @Composable
    private fun RowScope.cancelButton() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun RowScope.saveButton() {
        Text(Localizer.localize("Save"))
    }

    @Composable
    private fun RowScope.cancelLinkButton() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun RowScope.doneButton() {
        Text(Localizer.localize("Done"))
    }

    @Composable
    private fun RowScope.removeLinkButton() {
        // The color comes from the error role of whatever MaterialTheme is in scope at the call
        // site rather than a fixed value, which sets this label apart from the others.
        Text(Localizer.localize("Remove Link"), color = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun RowScope.showInBookButton() {
        Text(Localizer.localize("Show in Book"))
    }

    @Composable
    private fun RowScope.putBackButton() {
        Text(Localizer.localize("Put Back as It Was"))
    }

    @Composable
    private fun placeInBookText() {
        Text(Localizer.localize("Place in This Book"))
    }

    @Composable
    private fun exampleLinkText() {
        Text(Localizer.localize("example.com or an app's link"))
    }

    @Composable
    private fun webOrAppText() {
        Text(Localizer.localize("Web or App"))
    }

    @Composable
    private fun RowScope.chooseWhileReadingRow() {
        // A null content description marks the icon as decorative to accessibility services, and
        // the text that follows carries the meaning.
        Icon(Icons.Outlined.TouchApp, null)
        // This puts a fixed 6 dp gap between the icon and the text in the row, so the two do not
        // touch.
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Choose While Reading…"))
    }

    @Composable
    private fun pageNumberText() {
        Text(Localizer.localize("Page number"))
    }

    @Composable
    private fun placeholderText() {
        // The whole sample, separators included, goes to Localizer as one string, so any
        // translation must match it as a single unit.
        Text(Localizer.localize("e.g. Chapter 4 · p. 42"))
    }
}
