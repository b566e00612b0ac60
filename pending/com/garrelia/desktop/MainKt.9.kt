package com.garrelia.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind
import androidx.compose.material3.Text as TextLabel

@Composable
private fun supportButton(controller: LibraryController, navigation: NavigationState) {
    TextButton({ dispatchSync(controller, navigation) }, content = MainComposables.instance.okLambda3)
}

private fun dispatchSync(controller: LibraryController, navigation: NavigationState) {
    // The prompt is dismissed before the Support screen opens, so it is not left showing over it.
    controller.emptyMapState.dismiss()
    navigation.openScreen(NavDestination.Support)
}

@Composable
private fun dismissSupportButton(controller: LibraryController) {
    TextButton({ dismissSupport(controller) }, content = MainComposables.instance.okLambda2)
}

private fun dismissSupport(controller: LibraryController) { controller.emptyMapState.dismiss() }

@Composable
private fun textLine(text: String) { TextLabel(text = text) }

/**
 * Setting the status to null clears the current message.
 */
private fun clearStatus(controller: LibraryController) { controller.navigationState.setStatus(null) }

@Composable
private fun clearButton(controller: LibraryController) {
    TextButton({ clearStatusText(controller) }, content = MainComposables.instance.statusOkLambda)
}

private fun clearStatusText(controller: LibraryController) { controller.navigationState.setStatus(null) }

@Composable
private fun secondaryText(text: String) {
    TextLabel(text = text)
}

@Composable
private fun sidebarLabel(text: String, maxLines: Int) {
    TextLabel(text = text, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

@Composable
private fun sidebarIcon(icon: ImageVector) {
    Icon(icon, null)
}

// Trailing marker of a sidebar row: a lock when locked, otherwise a positive count.
@Composable
private fun sidebarBadge(locked: Boolean, count: Int?) {
    if (locked) {
        val icon = Icons.Outlined.Lock
        val lock = Localizer.localize("Closed: Calibre Reader is locked again.")
        Icon(imageVector = icon, contentDescription = lock, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (count != null) {
        // Zero and negative counts show no badge, just as a null count does.
        if (count > 0) {
            val text = count.toString()
            TextLabel(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

// Import actions of a media section; audiobooks can also be added without a file.
@Composable
private fun sectionBody(destination: NavDestination) {
    val controller = appStateLocal.current
    TextButton({ pickAudioFiles(controller, destination) }, content = MainComposables.instance.importMusicOrVideosLambda)
    TextButton({ pickAudioFolder(controller, destination) }, content = MainComposables.instance.importFolderLambda)
    // The cast throws ClassCastException unless the destination is a NavDestination.Media, so this
    // body only suits media sections; the import buttons above rely on the same cast.
    if (((destination as NavDestination.Media).kind == MediaKind.audiobook)) {
        // remember keeps the dialog flag across recompositions; it resets to false once this
        // section leaves the composition.
        val showAdd = remember { mutableStateOf(false) }
        TextButton({ setFlagTrue(showAdd) }, content = MainComposables.instance.addWithoutFileLambda)
        if (readFlag(showAdd)) {
            // Closing the dialog clears the flag, which removes the dialog on the next
            // recomposition.
            DesktopImportViews.addWithoutAFileDialog { setFlagFalse(showAdd) }
        }
    }
}

private fun pickAudioFiles(controller: LibraryController, destination: NavDestination) {
    // A null result means the picker was cancelled, and nothing is imported.
    val files = chooseMediaFiles() ?: return
    importFiles(controller, files, (destination as NavDestination.Media).kind)
}

private fun pickAudioFolder(controller: LibraryController, destination: NavDestination) {
    val folder = chooseMediaFolder() ?: return
    // The chosen folder goes through the same import path as a one-item file list.
    importFiles(controller, listOf(folder), (destination as NavDestination.Media).kind)
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setFlagTrue(state: MutableState<Boolean>) { writeFlag(state, true) }

private fun setFlagFalse(state: MutableState<Boolean>) { writeFlag(state, false) }

/**
 * The cast throws unless the destination is a NavDestination.Library2.
 */
private fun libraryBooks(destination: NavDestination, controller: LibraryController) = controller.getBooksForLibrary((destination as NavDestination.Library2).id)

private fun mediaBooks(destination: NavDestination, controller: LibraryController) = controller.filterBooksByMediaType((destination as NavDestination.Media).kind)

private fun allBooks(controller: LibraryController) = controller.allBooks

private fun reopenClosed(controller: LibraryController) { controller.reopenClosedReader() }

/**
 * defaultState() supplies the controller only when no provider sets appStateLocal higher in the
 * tree.
 */
private val appStateLocal = compositionLocalOf<LibraryController> { defaultState() }
