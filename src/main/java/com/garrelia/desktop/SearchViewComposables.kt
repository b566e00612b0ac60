/*
 * Holds ready-made Compose lambdas for the search views' button labels, menu texts, icons and
 * dialog texts, so those views can pass one shared instance into a slot instead of writing a new
 * lambda inline. Each label calls Localizer.localize inside the lambda body, so the string is
 * looked up every time the lambda is composed, not once when the object is initialised. Lambdas
 * typed with a RowScope receiver fit slots that supply a row scope, such as Material3 Button
 * content. The plain () -> Unit ones fit other slots, and the two function types cannot be passed
 * in place of each other.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared composable lambdas (labels and icons) used by the search views.
 */
object SearchViewComposables {

    /**
     * The RowScope receiver is what lets this lambda be passed as the content of a Button-style
     * slot that lays its children out in a row.
     */
    val readIndexLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Read Their Words into the Index"))
    }

    /**
     * Having no receiver, this lambda suits plain label or text slots. It cannot be given to a
     * RowScope content parameter.
     */
    val allBooksLabel: @Composable () -> Unit = { Text(Localizer.localize("All Books")) }
    val librariesLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Libraries and Shelves…")) }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and rely on the text shown beside it.
     */
    val libraryBooksIcon: @Composable () -> Unit = { Icon(Icons.Outlined.LibraryBooks, null) }

    val oneBookLabel: @Composable () -> Unit = { Text(Localizer.localize("One Book")) }
    val bookIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Book, null) }

    val noIndexMessage: @Composable () -> Unit =
        { Text(Localizer.localize("No books are in the text index yet.")) }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val doneLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }

    val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }
    /**
     * Inside the caller's row, this draws an 18 dp search icon, then a 6 dp gap, then the semibold
     * localized "Search" text, in that order from left to right.
     */
    val searchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Search, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Search"), fontWeight = FontWeight.SemiBold)
    }

    val doneButtonLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }

    val anyLabel: @Composable () -> Unit = { Text(Localizer.localize("Any")) }

    val doneFilterLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val clearLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Clear")) }

    val filterLabel: @Composable () -> Unit = { Text(Localizer.localize("Filter")) }
    val filterSearchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

    /**
     * This is the only icon here with a content description, so screen readers announce it as
     * "Text Index" even when no visible text sits next to it.
     */
    val textIndexIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.MoreHoriz, contentDescription = Localizer.localize("Text Index")) }
    val chooseBooksLabel: @Composable () -> Unit = { Text(Localizer.localize("Choose Books to Index…")) }
    val chooseBooksIcon: @Composable () -> Unit = { Icon(Icons.Outlined.LibraryBooks, null) }
    val updateIndexLabel: @Composable () -> Unit = { Text(Localizer.localize("Update the Index")) }
    val refreshIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, null) }
    val tasksLabel: @Composable () -> Unit = { Text(Localizer.localize("Tasks")) }
    val assignmentIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Assignment, null) }
    /**
     * The error colour is read from MaterialTheme when the lambda is composed, so the destructive
     * action follows the current theme's error colour.
     */
    val deleteIndexLabel: @Composable () -> Unit =
        { Text(Localizer.localize("Delete the Index"), color = MaterialTheme.colorScheme.error) }
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, null) }

    /**
     * Same text as chooseBooksLabel, but given a RowScope receiver so it can go where row content
     * is required.
     */
    val chooseBooksRowLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Choose Books to Index…")) }
    val deleteIndexRowLabel: @Composable RowScope.() -> Unit =
        { Text(Localizer.localize("Delete the Index"), color = MaterialTheme.colorScheme.error) }

    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val deleteIndexPrompt: @Composable () -> Unit = { Text(Localizer.localize("Delete the text index?")) }
    /**
     * Shown together with deleteIndexPrompt, this note tells the user that deleting removes only
     * the extracted text and leaves the books themselves untouched.
     */
    val indexForgottenNote: @Composable () -> Unit = {
        Text(Localizer.localize("The text read from the books is forgotten; the books themselves are not touched."))
    }

    val webuiAddressLabel: @Composable () -> Unit =
        { Text(Localizer.localize("recoll-webui address")) }
    val usernameLabel: @Composable () -> Unit = { Text(Localizer.localize("Username (optional)")) }
    val saveLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }
}
