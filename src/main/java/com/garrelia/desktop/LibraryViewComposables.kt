/*
 * Holds reusable composable slot contents, icons and localized text labels, for the buttons,
 * menus, fields and dialogs of the library screens. Each entry is a val in one object, so callers
 * pass the same lambda instance on every recomposition. The localized string and theme colour are
 * looked up when a lambda composes, not when the object is created. Entries typed RowScope.() fit
 * row-scoped slots such as button content, and the rest fit plain slots. One entry embeds the
 * private demo-library button, which reads shared app state.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared @Composable lambda instances (icons and text labels) used by the library views.
 */
internal object LibraryViewComposables {
    /**
     * Draws nothing, so it gives a slot a non-null value without any visible content.
     */
    val placeholderLambda:        @Composable () -> Unit = { }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the localized "Back" serves as
     * its content description for accessibility services.
     */
    val backIconLambda:           @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Outlined.ArrowBack, Localizer.localize("Back")) }
    val sortIconLambda:           @Composable () -> Unit = { Icon(Icons.Outlined.Sort, Localizer.localize("Sort")) }
    val myOrderLambda:            @Composable () -> Unit = { Text(Localizer.localize("My Order")) }
    val spacerLambda:             @Composable () -> Unit = { }
    val searchHintLambda:         @Composable () -> Unit =
        { Text(Localizer.localize("Search title, author, series, tag")) }
    /**
     * A null content description marks the search icon as decorative, so screen readers skip it.
     */
    val searchIconLambda:         @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }
    /**
     * Wraps the file-private demo button so code elsewhere in the module can place it through this
     * slot.
     */
    val sectionLambda:            @Composable () -> Unit =
        @Composable { demoLibraryButton() }
    val trailingSpacerLambda:     @Composable () -> Unit = { }
    /**
     * The RowScope receiver lets this be passed straight to slots such as TextButton's content,
     * which call it inside a row.
     */
    val newNotebookLabel:         @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("New Notebook…")) }
    val newManuscriptLabel:       @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("New Manuscript…")) }
    val importBooksLabel:         @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Import Books…")) }
    val importBooksMenuLabel:     @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Import Books…")) }
    val editHomeMenuLabel:        @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Edit Home…")) }
    val signInLabel:              @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Sign Up or Sign In…")) }
    val editHomeLabel:            @Composable () -> Unit =
        { Text(Localizer.localize("Edit Home…")) }
    val removeFromHomeLabel:      @Composable () -> Unit =
        { Text(Localizer.localize("Remove from Home"), color = MaterialTheme.colorScheme.error) }
    val addShelfIcon:             @Composable () -> Unit =
        { Icon(Icons.Outlined.Add, Localizer.localize("Add Shelf")) }
    val addShelfLabel:            @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add Shelf…")) }
    val addBooksLabel:            @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add Books…")) }
    val shelfActionsIcon:         @Composable () -> Unit =
        { Icon(Icons.Outlined.MoreVert, Localizer.localize("Shelf Actions")) }
    val arrangeBooksLabel:        @Composable () -> Unit =
        { Text(Localizer.localize("Arrange Books…")) }
    val deleteShelfLabel:         @Composable () -> Unit =
        { Text(Localizer.localize("Delete Shelf"), color = MaterialTheme.colorScheme.error) }
    val addBooksMenuLabel:        @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Add Books…")) }
    val cancelLabel:              @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val nameLabel:                @Composable () -> Unit = { Text(Localizer.localize("Name")) }
    val doneLabel:                @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    /**
     * The calling row lays the icon and text side by side, and the leading space in the string
     * keeps a gap between them. The icon has no description because the text already names the
     * action.
     */
    val newShelfLabel:            @Composable RowScope.() -> Unit =
        { Icon(Icons.Outlined.Add, null); Text(" " + Localizer.localize("New Shelf…")) }
    val newShelfMenuLabel:        @Composable RowScope.() -> Unit =
        { Icon(Icons.Outlined.Add, null); Text(" " + Localizer.localize("New Shelf…")) }
    val cancelMenuLabel:          @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val searchTitleLabel:         @Composable () -> Unit =
        { Text(Localizer.localize("Title, author or series")) }
    val doneMenuLabel:            @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val cancelButtonLabel:        @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val arrangeLabel:             @Composable () -> Unit = { Text(Localizer.localize("Arrange")) }
    /**
     * These arrows carry the "Move Up" and "Move Down" descriptions, and the keyboard-arrow pair
     * further down uses the same descriptions with different glyphs.
     */
    val moveUpIcon:               @Composable () -> Unit =
        { Icon(Icons.Outlined.ArrowUpward, Localizer.localize("Move Up")) }
    val moveDownIcon:             @Composable () -> Unit =
        { Icon(Icons.Outlined.ArrowDownward, Localizer.localize("Move Down")) }
    val doneActionLabel:          @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val editHomeTextLabel:        @Composable () -> Unit = { Text(Localizer.localize("Edit Home")) }
    val countrySitesLabel:        @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Country and Sites…")) }
    val removeLabel:              @Composable RowScope.() -> Unit = { Text(Localizer.localize("Remove")) }
    val moveUpKeyboardIcon:       @Composable () -> Unit =
        { Icon(Icons.Outlined.KeyboardArrowUp, Localizer.localize("Move Up")) }
    val moveDownKeyboardIcon:     @Composable () -> Unit =
        { Icon(Icons.Outlined.KeyboardArrowDown, Localizer.localize("Move Down")) }
}

/** Adds the sample library, to try the app without a server of one's own. */
@Composable
private fun demoLibraryButton() {
    // Reads the app state from the composition local during composition, and the click handler
    // captures this instance.
    val state = LocalAppState.current
    // Like the labels in the object, the button text is localized on each composition.
    TextButton(onClick = { state.syncDemoLibrary() }) { Text(Localizer.localize("Try the Demo Library")) }
}
