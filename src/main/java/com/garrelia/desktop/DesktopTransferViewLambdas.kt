package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as AppText

/**
 * Text content for the desktop transfer views' buttons, menu items and dialog titles.
 */
object DesktopTransferViewLambdas {
    /**
     * Each text is looked up when the lambda composes, not when this object loads, so it follows
     * the current language. Lambdas with a RowScope receiver only fit slots typed RowScope.() ->
     * Unit, such as Material3 button content.
     */
    val okLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("OK")) }
    /**
     * No receiver, so this fits plain () -> Unit slots such as menu item text or dialog titles,
     * but not button content.
     */
    val exportLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Export")) }
    val shareAndMoreLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Share and More")) }
    val shareLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Share…")) }
    val addToShelfLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Add to Shelf…")) }
    val sendToDeviceLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Send to My Other Device…")) }
    val addToLibraryOrShelfLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Add to Library or Shelf…")) }
    val addToReadListLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Add to Read List…")) }
    val searchTheirWordsLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Search Their Words")) }
    val mergeLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Merge…")) }
    /**
     * The error colour is read from MaterialTheme when the text composes, so it follows the active
     * colour scheme.
     */
    val deleteLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }
    val cancelLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val saveLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Save…")) }
    /**
     * This shares the "Cancel" key with the other cancel texts, so one translation covers all of
     * them.
     */
    val cancelCopyLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val doneLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Done")) }
    val copyToLibraryLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Copy to Library")) }
    val keepBothLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Keep Both")) }
    val addOnlyMissingFormatsLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Add Only the Formats It Lacks")) }
    val replaceFilesLambda: @Composable (RowScope.() -> Unit) =
        { AppText(Localizer.localize("Replace Its Files and Details"), color = MaterialTheme.colorScheme.error) }
    val cancelReplaceLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val okReplaceLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("OK")) }
    val couldNotCopyLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Could not copy")) }
    val cancelMoveLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    /**
     * The key lacks the ellipsis, so it is looked up separately from the "Add to Library or
     * Shelf…" key and can be translated differently.
     */
    val addToLibraryOrShelfPlainLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Add to Library or Shelf")) }
    val nameLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Name")) }
    val nameDialogLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Name")) }
    val mergeRowLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Merge")) }
    val cancelGroupLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val compareAcrossLibrariesLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Compare Across Libraries")) }
    val showHiddenLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Show Hidden Groups and Copies Again")) }

    /**
     * onSurfaceVariant renders this choice muted next to the error-coloured delete choice.
     */
    val notDuplicatesLambda: @Composable (RowScope.() -> Unit) =
        { AppText(Localizer.localize("Not Duplicates"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    val cancelDuplicatesLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val deleteFromLibraryLambda: @Composable (RowScope.() -> Unit) =
        { AppText(Localizer.localize("Delete from Library"), color = MaterialTheme.colorScheme.error) }
    val cancelDeleteLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("Cancel")) }
    val deleteCopyQuestionLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Delete this copy?")) }
    val okDeleteLambda: @Composable (RowScope.() -> Unit) = { AppText(Localizer.localize("OK")) }
    val couldNotFinishLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Could not finish")) }
    val hideCopyLambda: @Composable (() -> Unit) = { AppText(Localizer.localize("Hide This Copy")) }
    val deleteCopyLambda: @Composable (() -> Unit) =
        { AppText(Localizer.localize("Delete This Copy…"), color = MaterialTheme.colorScheme.error) }
}
