/*
 * Holds composable text lambdas as properties of one object, so each is created once when the
 * object initializes and callers can pass the same instance on every recomposition. Each lambda
 * passes its English wording to localize when it composes, not when it is created. The red ones
 * read the error color from the current MaterialTheme at that same point. Lambdas with a RowScope
 * receiver match row content slots such as Material3 button bodies. The receiverless ones match
 * label, title and text slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer.localize
import androidx.compose.material3.Text

// Localized button, title and text labels shown by the library storage views.
internal object LibraryStorageViewLambdas {
    /**
     * The RowScope receiver matches a Material3 Button content parameter, so this can be handed to
     * a button as its body without wrapping.
     */
    val importBooksLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Import Books…"),
        )
    }
    val importBooksAltLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Import Books…"),
        )
    }
    /**
     * The color is looked up inside the lambda, so it follows whichever color scheme is active
     * where the lambda composes.
     */
    val deleteLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val newLibraryLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("New Library…"),
        )
    }
    val importCalibreLibraryLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Import calibre Library…"),
        )
    }
    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Cancel"),
        )
    }
    /**
     * This has no receiver, unlike the action labels, so it fits slots such as a text field label
     * rather than a button body.
     */
    val libraryNameLabelLambda: @Composable () -> Unit = {
        Text(
            text = localize("Library Name"),
        )
    }
    val nameLabelLambda: @Composable () -> Unit = {
        Text(
            text = localize("Name"),
        )
    }
    val deleteLibraryLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete Library"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * This shows the same localized Cancel text as cancelLambda, but it is a separate instance.
     */
    val cancelLibraryLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Cancel"),
        )
    }
    val moveUpLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Move Up"),
        )
    }
    val moveDownLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Move Down"),
        )
    }
    val forgetCertificateLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Forget pinned certificate"),
        )
    }
    val deleteAllOfTheseLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete All of These"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * This uses the same text and error color as deleteAllOptionLambda and deleteAllAltLambda, but
     * each is its own lambda.
     */
    val deleteAllLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete All"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val cancelDeleteAllLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Cancel"),
        )
    }
    /**
     * This is receiverless so it can fill a title or text slot, alongside deleteDescriptionLambda.
     */
    val deleteEverythingConfirmLambda: @Composable () -> Unit = {
        Text(
            text = localize("Delete everything that can be got again?"),
        )
    }
    val deleteDescriptionLambda: @Composable () -> Unit = {
        Text(
            text = localize("Downloaded books, natural voices and the rest are downloaded or made again when they are needed, which may take a while."),
        )
    }
    val deleteOptionLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val deleteAllOptionLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete All"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val deleteAllAltLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Delete All"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val cancelOptionLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Cancel"),
        )
    }
    /**
     * This is the only Cancel label here drawn in the error color, so it looks like the
     * destructive actions.
     */
    val cancelConfirmLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("Cancel"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val okLabelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = localize("OK"),
        )
    }
    /**
     * This is a receiverless message rather than a row action, like the other prompts.
     */
    val couldNotCancelTaskLambda: @Composable () -> Unit = {
        Text(
            text = localize("Could not cancel task"),
        )
    }
}
