/*
 * Provides fixed button labels, icons and titles for the notes list as composable lambdas held in
 * one object, so callers pass the same lambda instance every time instead of building a new one on
 * each recomposition. Each lambda looks up its English key through Localizer.localize when it is
 * composed, so it shows whatever that call returns at that moment.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared composable lambdas used by the notes list screen
object NotesListSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 row-based buttons, so this can
     * be passed there directly.
     */
    val doneAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    val doneActionSecondary: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }

    /**
     * The icon's content description is localized too, so screen readers get translated text.
     */
    val addNoteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = Localizer.localize("Add note"))
    }

    val searchNotesLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Search notes"))
    }

    val shareAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Share"))
    }

    val uploadAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Upload"))
    }

    /**
     * The error colour is read from the current MaterialTheme when composed, so it follows theme
     * changes.
     */
    val deleteAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
    }

    val deleteActionConfirm: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
    }

    val cancelAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    /**
     * It has no RowScope receiver, so it fits a plain slot such as dialog body text.
     */
    val deleteWarningText: @Composable () -> Unit = {
        Text(Localizer.localize("They are deleted from this book. This cannot be undone."))
    }

    val openInNotionAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Open in Notion"))
    }

    val okAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("OK"))
    }

    val notesAndHighlightsTitle: @Composable () -> Unit = {
        Text(Localizer.localize("Notes & Highlights"))
    }

    val notesActionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreHoriz, contentDescription = Localizer.localize("Notes Actions"))
    }

    /**
     * The escape is a single ellipsis character, and it is part of the key passed to Localizer.
     */
    val importNotesAction: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Import Notes & Highlights\u2026"))
    }
}
