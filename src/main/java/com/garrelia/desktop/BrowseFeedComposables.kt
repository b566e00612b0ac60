/*
 * Supplies ready-made composable lambdas, each drawing a localized label, an icon, or a loading
 * spinner, for passing straight into slot parameters. Each string goes through Localizer.localize
 * only when its lambda is composed, not when the object is first initialized. The receiver type
 * decides where a value fits: RowScope ones go into row-shaped content slots such as button
 * content, the LazyItemScope one into a lazy list item, and plain ones anywhere else.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared composable slot lambdas used by the browse feed screen.
internal object BrowseFeedComposables {
    /**
     * The localized second argument is the icon's content description, so assistive tools announce
     * it in the current language.
     */
    val sortIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Sort, Localizer.localize("Sort")) }
    val serverOrderText: @Composable () -> Unit = { Text(Localizer.localize("Server Order")) }
    /**
     * The icon has a null description because the Text beside it already carries the meaning; the
     * 4dp spacer separates them.
     */
    val addShelfRow: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(4.dp)); Text(Localizer.localize("Add Shelf")) }
    val shelfActionsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MoreHoriz, Localizer.localize("Shelf actions")) }
    /**
     * The error colour from the theme marks this as a destructive choice; deleteShelfLabel below
     * uses the same colour.
     */
    val deleteShelfErrorText: @Composable () -> Unit = { Text(Localizer.localize("Delete Shelf…"), color = MaterialTheme.colorScheme.error) }
    val tryAgainButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Try Again")) }
    val addShelfMenuItem: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add Shelf…")) }
    val filterHint: @Composable () -> Unit = { Text(Localizer.localize("Filter this list")) }
    /**
     * With a null description this icon is decorative, and filterHint supplies the readable text.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }
    /**
     * Full width plus 12dp padding on each side centres a 22dp spinner, so the item is about 46dp
     * tall.
     */
    val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp))
        }
    }
    val addText: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add")) }
    /**
     * This has the same output as cancelDialogButton.
     */
    val cancelText: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val newShelfText: @Composable () -> Unit = { Text(Localizer.localize("New Shelf")) }
    val nameLabel: @Composable () -> Unit = { Text(Localizer.localize("Name")) }
    val deleteShelfLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete Shelf"), color = MaterialTheme.colorScheme.error) }
    val cancelDialogButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val deleteShelfPrompt: @Composable () -> Unit = { Text(Localizer.localize("Delete this shelf?")) }
    val okButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("OK")) }
    val shelfChangeError: @Composable () -> Unit = { Text(Localizer.localize("Could not change the shelves")) }
    /**
     * This uses a 6dp gap, not the 4dp in addShelfRow.
     */
    val chooseFilesRow: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Description, null); Spacer(Modifier.width(6.dp)); Text(Localizer.localize("Choose Files…")) }
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, Localizer.localize("Delete")) }
}
