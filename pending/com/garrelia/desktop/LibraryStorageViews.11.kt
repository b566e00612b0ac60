package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.LibrarySort
import com.garrelia.core.store.BrowseSection
import com.garrelia.core.store.DeviceLibrary
import java.io.File
import androidx.compose.material3.Text as AppText

internal object LibraryStorageViews {

    @Composable
    fun LibraryRowContent(
        controller: LibraryController,
        libraryKey: String,
        session: SearchSession,
        list: List<BookRecord>,
    ) {
        Button(onClick = { LibraryStorageViews.openLibrary(controller, libraryKey) }, content = LibraryStorageViewLambdas.importBooksLambda)
        SelectButton(session, list)

        val sort = controller.displaySettings
        LibraryRowActions.sortMenu(
            sort,
        ) { value ->
            LibraryStorageViews.applyLibraryModel(controller, value)
        }
    }

    private fun openLibrary(controller: LibraryController, libraryKey: String) {
        LibraryActions.addFilesToLibrary(controller, libraryKey, LibraryRowActions.pickImportFiles())
    }

    private fun applyLibraryModel(controller: LibraryController, sort: LibrarySort?) {
        // A null choice from the menu is ignored and the current sort mode stays.
        sort?.let {
            controller.setSortMode(it)
        }
    }

    @Composable
    fun OpenLibraryButton(controller: LibraryController, libraryKey: String) {
        Button(onClick = { LibraryStorageViews.openLibraryByName(controller, libraryKey) }, content = LibraryStorageViewLambdas.importBooksAltLambda)
    }

    private fun openLibraryByName(controller: LibraryController, libraryKey: String) {
        LibraryActions.addFilesToLibrary(controller, libraryKey, LibraryRowActions.pickImportFiles())
    }

    private fun dispatchLibraryRecord(
        navigation: NavigationState,
        libraryKey: String,
        section: BrowseSection,
        group: BrowseSection.BrowseGroup,
        title: String,
    ) {
        // Only the group's value is stored in the screen entry, together with the title shown for
        // it.
        navigation.addItem(DesktopScreen.LibraryGroup(libraryKey, section, group.value, title))
    }

    private fun getPickedFile(state: MutableState<File?>): File? = state.value

    private fun setPickedFile(state: MutableState<File?>, file: File?) {
        state.value = file
    }

    private fun isCreateMode(state: MutableState<Boolean>): Boolean = state.value

    private fun setCreateMode(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun getLibraryName(state: MutableState<String>): String = state.value

    private fun setLibraryName(state: MutableState<String>, name: String) {
        state.value = name
    }

    private fun getSelectedLibrary(state: MutableState<DeviceLibrary?>): DeviceLibrary? = state.value

    private fun setSelectedLibrary(state: MutableState<DeviceLibrary?>, library: DeviceLibrary) {
        state.value = library
    }

    private fun showLibraryList(navigation: NavigationState) {
        navigation.openScreen(AppAction.Local)
    }

    private fun showLibrary(navigation: NavigationState, library: DeviceLibrary) {
        // Libraries are opened by localKey, the same key recorded as the last path after an
        // import.
        navigation.openScreen(AppAction.DeviceLibrary(library.localKey))
    }

    private fun storeSelectedLibrary(library: DeviceLibrary, state: MutableState<DeviceLibrary?>) {
        setSelectedLibrary(state, library)
    }

    private fun beginCreateLibrary(
        controller: LibraryController,
        nameState: MutableState<String>,
        createModeState: MutableState<Boolean>
    ) {
        // The name and mode change only when this returns true. Otherwise the dialog state is left
        // as it was.
        if (DialogActions.ensureDeviceLibrary(controller)) {
            // Clears any folder name left over from an earlier import, so a create starts with an
            // empty name field.
            LibraryStorageViews.setLibraryName(nameState, "")
            LibraryStorageViews.setCreateMode(createModeState, true)
        }
    }

    private fun beginImportLibrary(
        controller: LibraryController,
        nameState: MutableState<String>,
        pickedFileState: MutableState<File?>
    ) {
        if (DialogActions.ensureDeviceLibrary(controller)) {
            // Returns null when no folder is chosen, and then neither the name nor the picked file
            // is touched.
            val file = WholeBookSaving.chooseFolder(Localizer.localize("Import calibre Library…"))
            file?.let { selected ->
                LibraryStorageViews.setLibraryName(nameState, selected.name)
                LibraryStorageViews.setPickedFile(pickedFileState, selected)
            }
        }
    }

    private fun resetLibraryDialog(
        createModeState: MutableState<Boolean>,
        pickedFileState: MutableState<File?>
    ) {
        // Clearing both flags leaves neither create nor import pending. A picked file left set
        // would be imported on the next confirm.
        LibraryStorageViews.setCreateMode(createModeState, false)
        LibraryStorageViews.setPickedFile(pickedFileState, null)
    }

    private fun confirmLibraryCreate(
        pickedFileState: MutableState<File?>,
        createModeState: MutableState<Boolean>,
        nameState: MutableState<String>,
        controller: LibraryController
    ) {
        // The file is read before the state is cleared on the next two lines; in the other order
        // an import would always see null and act as a plain create.
        val file: File? = LibraryStorageViews.getPickedFile(pickedFileState)
        LibraryStorageViews.setCreateMode(createModeState, false)
        LibraryStorageViews.setPickedFile(pickedFileState, null)
        val library = LibraryActions.openDeviceLibrary(controller, LibraryStorageViews.getLibraryName(nameState))
        // The picked file is non-null only after an import folder was chosen. On a create it stays
        // null, so the new library is left empty.
        file?.let { f ->
            controller.setLastPath(library.localKey)
            BookImporter.addFiles(controller, listOf(f))
        }
    }

    @Composable
    fun LibraryActionButton(
        controller: LibraryController,
        pickedFileState: MutableState<File?>,
        createModeState: MutableState<Boolean>,
        nameState: MutableState<String>,
        creating: Boolean
    ) {
        TextButton(onClick = { LibraryStorageViews.confirmLibraryCreate(pickedFileState, createModeState, nameState, controller) }) {
            LibraryStorageViews.LibraryActionLabel(this, creating)
        }
    }

    @Composable
    fun LibraryActionLabel(scope: RowScope, creating: Boolean) {
        // The same confirm button serves both paths. Only its label follows the creating flag.
        AppText(if (creating) Localizer.localize("Create") else Localizer.localize("Import"))
    }

    @Composable
    fun LibraryCancelButton(createModeState: MutableState<Boolean>, pickedFileState: MutableState<File?>) {
        TextButton(onClick = { LibraryStorageViews.resetLibraryFields(createModeState, pickedFileState) }, content = LibraryStorageViewLambdas.cancelLambda)
    }

    private fun resetLibraryFields(createModeState: MutableState<Boolean>, pickedFileState: MutableState<File?>) {
        setCreateMode(createModeState, false)
        setPickedFile(pickedFileState, null)
    }

    @Composable
    fun LibraryDialogBody(
        creating: Boolean,
        nameState: MutableState<String>,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AppText(
                if (creating) {
                    Localizer.localize("A new, empty library on this device.")
                } else {
                    Localizer.localize("The calibre library's books are copied into a new library of this name.")
                },
            )
            OutlinedTextField(
                value = getLibraryName(nameState),
                onValueChange = { setFilterText(nameState, it) },
                label = LibraryStorageViewLambdas.nameLabelLambda,
                singleLine = true,
            )
        }
    }
}
