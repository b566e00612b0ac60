/*
 * Holds ready-made composable lambdas that each render one localized label as a Text, for use as
 * content in buttons, menu items and dialog titles. Lambdas with a RowScope receiver fit slots
 * that lay out their content in a row, such as Material3 button content. The ones without a
 * receiver fit plain composable slots such as titles or menu item text. Each lambda is created
 * once, when the object is first accessed, so callers pass the same instance on every
 * recomposition. Localizer.localize runs only when a lambda is composed, not when the object is
 * initialized.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Text content for the desktop transfer views' buttons, menu items and dialog titles.
 */
object DesktopTransferViewLambdas {
    /**
     * The English string passed to localize is the key for this label. Several keys below end in a
     * single ellipsis character, which is part of the string passed.
     */
    val okLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }
    val exportLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Export")) }
    val shareAndMoreLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Share and More")) }
    val shareLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Share…")) }
    val addToShelfLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Add to Shelf…")) }
    val sendToDeviceLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Send to My Other Device…")) }
    val addToLibraryOrShelfLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Add to Library or Shelf…")) }
    val addToReadListLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Add to Read List…")) }
    val searchTheirWordsLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Search Their Words")) }
    val mergeLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Merge…")) }
    /**
     * The error color is read from MaterialTheme during composition, so the label follows the
     * theme in effect where it is placed. The same color is used for replaceFilesLambda,
     * deleteFromLibraryLambda and deleteCopyLambda.
     */
    val deleteLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }
    val cancelLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val saveLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Save…")) }
    /**
     * Renders the same text as cancelLambda, but it is a separate value, so changing its key
     * leaves the other Cancel labels unaffected.
     */
    val cancelCopyLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val doneLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Done")) }
    val copyToLibraryLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Copy to Library")) }
    val keepBothLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Keep Both")) }
    val addOnlyMissingFormatsLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Add Only the Formats It Lacks")) }
    val replaceFilesLambda: @Composable (RowScope.() -> Unit) =
        { Text(Localizer.localize("Replace Its Files and Details"), color = MaterialTheme.colorScheme.error) }
    val cancelReplaceLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val okReplaceLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }
    val couldNotCopyLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Could not copy")) }
    val cancelMoveLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val addToLibraryOrShelfPlainLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Add to Library or Shelf")) }
    val nameLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Name")) }
    /**
     * Uses the same key as nameLambda and renders identical text. It is kept as its own value for
     * the dialog.
     */
    val nameDialogLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Name")) }
    val mergeRowLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Merge")) }
    val cancelGroupLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val compareAcrossLibrariesLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Compare Across Libraries")) }
    val showHiddenLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Show Hidden Groups and Copies Again")) }

    /**
     * onSurfaceVariant gives this label a muted color from the current theme instead of the
     * default content color. This sets it apart from the error-colored delete labels that follow.
     */
    val notDuplicatesLambda: @Composable (RowScope.() -> Unit) =
        { Text(Localizer.localize("Not Duplicates"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    val cancelDuplicatesLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val deleteFromLibraryLambda: @Composable (RowScope.() -> Unit) =
        { Text(Localizer.localize("Delete from Library"), color = MaterialTheme.colorScheme.error) }
    val cancelDeleteLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("Cancel")) }
    val deleteCopyQuestionLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Delete this copy?")) }
    val okDeleteLambda: @Composable (RowScope.() -> Unit) = { Text(Localizer.localize("OK")) }
    val couldNotFinishLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Could not finish")) }
    val hideCopyLambda: @Composable (() -> Unit) = { Text(Localizer.localize("Hide This Copy")) }
    /**
     * Like the other destructive labels, this takes the theme's error color at composition time.
     */
    val deleteCopyLambda: @Composable (() -> Unit) =
        { Text(Localizer.localize("Delete This Copy…"), color = MaterialTheme.colorScheme.error) }
}
