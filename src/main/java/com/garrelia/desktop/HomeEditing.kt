/*
 * Reads and writes the Home layout held in the preferences, and draws the Edit Home dialog and a
 * local shelf's panel on Home. The dialog builds a HomeLayout from the current preferences,
 * changes a copy of it (swaps, visibility, added shelves) and saves it back through
 * updatePreferences. New preferences then rebuild the remembered layout, so the dialog redraws
 * with the change. A Home shelf entry keeps a shelf's id and name, and both the dialog's label and
 * the shelf panel look the shelf up by that id.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.HomeLayout
import com.garrelia.core.home.HomeSection
import com.garrelia.core.home.HomeShelf
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Home as the preferences keep it: the panels' order, the hidden ones and the shelves on it. */
internal fun LibraryController.homeLayout(): HomeLayout = HomeLayout(
    order = preferences.homePanelOrder,
    hidden = preferences.homeHiddenPanels,
    counts = preferences.homeCounts,
    shelves = preferences.homeShelves,
    continueReading = preferences.continueReadingCount,
)

/** Keeps [layout] as Home's. */
private fun LibraryController.saveHomeLayout(layout: HomeLayout) = updatePreferences {
    // Only the order, the hidden panels and the shelves are written back; the counts and the
    // Continue Reading count in the preferences stay as they are.
    it.copy(homePanelOrder = layout.order, homeHiddenPanels = layout.hidden, homeShelves = layout.shelves)
}

/** Puts a local shelf on Home, after the panels there. */
internal fun LibraryController.addShelfToHome(shelf: LocalShelf) {
    // A shelf already on Home is not added a second time.
    if (preferences.homeShelves.any { it.shelf == shelf.id }) return
    // The name is stored with the id, and that stored name is the label Edit Home shows for the
    // shelf.
    updatePreferences { it.copy(homeShelves = it.homeShelves + HomeShelf(shelf.id, shelf.name)) }
}

/** The name Edit Home gives a panel; null for those it does not arrange (readers' and top lists). */
private fun LibraryController.sectionName(section: HomeSection): String? = when (section) {
    HomeSection.ContinueReading -> Localizer.localize("Continue Reading")
    HomeSection.Goals -> Localizer.localize("Reading Goals")
    HomeSection.Quiz -> Localizer.localize("Quiz")
    HomeSection.Lists -> Localizer.localize("Top Lists")
    is HomeSection.Shelf -> preferences.homeShelves.firstOrNull { it.shelf == section.shelf }?.name
    else -> null
}

/** Edit Home: the panels in their order, moved up or down, taken off and put back; shelves added. */
@Composable
fun EditHomeDialog(dismiss: () -> Unit) {
    // The layout is keyed on the preferences, so each save that changes them rebuilds it on the
    // next composition.
    val controller = LocalAppState.current
    val layout = remember(controller.preferences) { controller.homeLayout() }
    val shown = layout.getVisibleSections()
    // Readers' and top lists stay where they are; a panel moves past the next one named here.
    val named = shown.filter { controller.sectionName(it) != null }
    // Swaps the section with its neighbour among the named ones, within the full visible list. For
    // example, shown [ContinueReading, Readers, Goals] with named [ContinueReading, Goals]: moving
    // ContinueReading by 1 gives [Goals, Readers, ContinueReading], and Readers keeps its place.
    // The value of by must be -1 or 1 and must land inside named; the enabled flags on the buttons
    // keep it there.
    fun move(section: HomeSection, by: Int) {
        val other = named[named.indexOf(section) + by]
        val order = shown.toMutableList()
        // Both indices come from the unchanged shown list, so the second assignment still finds
        // the other section's old place.
        order[shown.indexOf(section)] = other
        order[shown.indexOf(other)] = section
        controller.saveHomeLayout(layout.withSections(order))
    }
    // Whether the add-shelf menu is open.
    var adding by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = LibraryViewComposables.editHomeTextLabel,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The index decides whether the up and down buttons are enabled: the first named
                // panel cannot move up, and the last cannot move down.
                for ((index, section) in named.withIndex()) {
                    val name = controller.sectionName(section) ?: continue
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f))
                        IconButton(enabled = index > 0, onClick = { move(section, -1) }, content = LibraryViewComposables.moveUpKeyboardIcon)
                        IconButton(enabled = index < named.size - 1, onClick = { move(section, 1) }, content = LibraryViewComposables.moveDownKeyboardIcon)
                        // Remove only sets the section's visibility to false. It does not drop it
                        // from the layout.
                        TextButton(onClick = { controller.saveHomeLayout(layout.withSectionVisibility(section, false)) }, content = LibraryViewComposables.removeLabel)
                    }
                }
                // Hidden sections without a name, such as readers' lists, are skipped, so they
                // cannot be shown again from here.
                for (section in layout.getHiddenSections()) {
                    val name = controller.sectionName(section) ?: continue
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(onClick = { controller.saveHomeLayout(layout.withSectionVisibility(section, true)) }) { Text(Localizer.localize("Show")) }
                    }
                }
                // Offers only the local shelves that are not yet among the layout's shelves; with
                // none, there is no add button.
                val offered = controller.localShelves.filter { shelf -> layout.shelves.none { it.shelf == shelf.id } }
                if (offered.isNotEmpty()) {
                    Row {
                        TextButton(onClick = { adding = true }, content = LibraryViewComposables.addShelfLabel)
                        DropdownMenu(adding, { adding = false }) {
                            for (shelf in offered) {
                                // The menu closes first, and then the shelf is appended to Home's
                                // shelves.
                                DropdownMenuItem(text = { Text(shelf.name) }, onClick = { adding = false; controller.addShelfToHome(shelf) })
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = dismiss, content = LibraryViewComposables.doneLabel) },
    )
}

/** A local shelf on Home: its name, opening the shelf, and its first books' covers. */
@Composable
fun HomeShelfPanel(section: HomeSection.Shelf) {
    val controller = LocalAppState.current
    val navigation = LocalActions.current
    // Draws nothing if Home has no entry for this shelf, or (next line) if the local shelf no
    // longer exists.
    val home = controller.preferences.homeShelves.firstOrNull { it.shelf == section.shelf } ?: return
    val shelf = controller.localShelves.firstOrNull { it.id == section.shelf } ?: return
    // Recomputed when the shelf or the library revision changes.
    val books = remember(shelf, controller.libraryRevision) {
        val all = controller.mergedBooks.associateBy { it.id }
        // Keeps the shelf's own order, drops IDs with no book in mergedBooks, then caps the list.
        // For example, bookIDs [a, b, c] with only a and c known and a limit of 1 gives [a].
        shelf.bookIDs.mapNotNull { all[it] }.take(home.effectiveLimit)
    }
    // The title opens the whole shelf as its own screen.
    TextButton(onClick = { navigation.addItem(DesktopScreen.Shelf(shelf.id)) }, modifier = Modifier.padding(horizontal = 12.dp)) {
        Text(shelf.name, style = MaterialTheme.typography.titleMedium)
    }
    LazyRow(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(books, key = { it.id }) { book ->
            Column(Modifier.width(110.dp).clickable { requestBookAction(controller, navigation, book) }) {
                Cover(book, Modifier.width(110.dp), hideTitleOverlay = false)
                Text(book.title, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
    }
}
