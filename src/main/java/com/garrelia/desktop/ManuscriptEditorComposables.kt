package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared composable lambdas for the manuscript editor screen: localized
 * button labels, dialog texts and icons.
 */
object ManuscriptEditorComposables {

    // Done button label.
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    // Chapters label.
    val chaptersLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Chapters"))
    }

    // Try Again button label.
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Try Again"))
    }

    // Delete Picture icon, tinted with the error colour.
    val deletePictureIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = Localizer.localize("Delete Picture"),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    // Rename button label.
    val renameLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Rename"))
    }

    // Cancel button label.
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    // Chapter Title label.
    val chapterTitleLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Chapter Title"))
    }

    // Stay button label.
    val stayLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Stay"))
    }

    // Leave Without Saving button label.
    val leaveWithoutSavingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Leave Without Saving"),
        )
    }

    // Not Saved text.
    val notSavedLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Not Saved"))
    }

    // Done button label.
    val editDoneLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    // Add Chapter button label.
    val addChapterLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add Chapter"))
    }

    // Chapters title text.
    val chaptersTitleLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Chapters"))
    }

    // Rename button label.
    val renameManuscriptLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Rename"))
    }

    // Move Up icon.
    val moveUpIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.KeyboardArrowUp,
            contentDescription = Localizer.localize("Move Up"),
        )
    }

    // Move Down icon.
    val moveDownIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.KeyboardArrowDown,
            contentDescription = Localizer.localize("Move Down"),
        )
    }

    // Delete Chapter button label, in the error colour.
    val deleteChapterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Delete Chapter"),
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Cancel button label.
    val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    // Warning text of the delete-chapter dialog.
    val deleteWarningText: @Composable () -> Unit = {
        Text(
            Localizer.localize("Its words are deleted with it."),
        )
    }

    // Create button label.
    val createLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Create"))
    }

    // Cancel button label.
    val cancelCreateLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    // New Manuscript title text.
    val newManuscriptText: @Composable () -> Unit = {
        Text(Localizer.localize("New Manuscript"))
    }

    // Title label.
    val titleText: @Composable () -> Unit = {
        Text(Localizer.localize("Title"))
    }
}
