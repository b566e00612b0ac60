/*
 * Compose views and helpers for a desktop library settings area: import buttons and a sort picker
 * for a library row, a create-or-import dialog for device libraries, a list for reordering
 * libraries, a certificate-pin reset, and describing and clearing cached storage. The dialog's
 * state lives in three MutableState holders owned by the caller: the picked folder, create mode
 * and the name. The begin functions fill these holders, LibraryDialogBody edits the name, and the
 * action or cancel button clears them again. Each import path sets controller.loadedPath to the
 * target library before handing the files to BookImporter.addFiles. Cache work goes through a
 * CacheStore built on each call by createLibraryStore, and clearCategory always ends with
 * controller.bumpRevision.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garrelia.core.client.CertificatePinStore
import com.garrelia.core.store.CacheStore
import com.garrelia.core.assistant.AssistantModels
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.BookCache
import com.garrelia.core.voices.VoiceCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The object has no fields; every composable and helper receives its controller, navigation or
 * state holders as parameters.
 */
internal object LibraryStorageViews {

    /**
     * Shows an import button, the selection toggle for the given session and list, and a sort
     * picker seeded from controller.displaySettings. A value picked there reaches the controller
     * only through applyLibraryModel.
     */
    @Composable
    fun LibraryRowContent(
        controller: LibraryController,
        libraryKey: String,
        session: SearchSession,
        list: List<BookRecord>,
    ) {
        Button(onClick = { LibraryStorageViews.openLibrary(controller, libraryKey) }, content = LibraryStorageViewLambdas.importBooksLambda)
        SelectionToggle(session, list)

        val sort = controller.displaySettings
        DisplaySettingsPicker(
            sort,
        ) { value ->
            LibraryStorageViews.applyLibraryModel(controller, value)
        }
    }

    /**
     * A cancelled chooser returns null and nothing changes. Otherwise an empty libraryKey falls
     * back to "local:", so "" becomes "local:" while "abc" stays "abc". The path is assigned
     * before the files are passed on.
     */
    private fun openLibrary(controller: LibraryController, libraryKey: String) {
        chooseImportFiles()?.let { controller.loadedPath = libraryKey.ifEmpty { "local:" }; BookImporter.addFiles(controller, it) }
    }

    /**
     * A null value from the picker is ignored, and the current sort mode stays.
     */
    private fun applyLibraryModel(controller: LibraryController, sort: LibrarySort?) {
        sort?.let {
            controller.setSortMode(it)
        }
    }

    /**
     * Same import flow as the row's button, but with the alternate label lambda.
     */
    @Composable
    fun OpenLibraryButton(controller: LibraryController, libraryKey: String) {
        Button(onClick = { LibraryStorageViews.openLibraryByName(controller, libraryKey) }, content = LibraryStorageViewLambdas.importBooksAltLambda)
    }

    /**
     * Performs the same steps as openLibrary, including the "local:" fallback for an empty key.
     */
    private fun openLibraryByName(controller: LibraryController, libraryKey: String) {
        chooseImportFiles()?.let { controller.loadedPath = libraryKey.ifEmpty { "local:" }; BookImporter.addFiles(controller, it) }
    }

    /**
     * Builds a LibraryGroup destination from the key, the section, the group's value and the
     * title, and hands it to navigation.addItem.
     */
    fun dispatchLibraryRecord(
        navigation: NavigationState,
        libraryKey: String,
        section: BrowseSection,
        group: BrowseSection.Group,
        title: String,
    ) {
        navigation.addItem(DesktopScreen.LibraryGroup(libraryKey, section, group.value, title))
    }

    /**
     * These accessors read and write the caller-owned state holders; writing a holder's value is
     * what makes the composables that read it recompose.
     */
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

    /**
     * showLibraryList opens the Local action; showLibrary opens one device library, identified by
     * its localKey.
     */
    private fun showLibraryList(navigation: NavigationState) {
        navigation.openScreen(AppAction.Local)
    }

    private fun showLibrary(navigation: NavigationState, library: DeviceLibrary) {
        navigation.openScreen(AppAction.DeviceLibrary(library.localKey))
    }

    private fun storeSelectedLibrary(library: DeviceLibrary, state: MutableState<DeviceLibrary?>) {
        setSelectedLibrary(state, library)
    }

    /**
     * The dialog opens in create mode only when ensureDeviceLibrary returns true. The name is
     * emptied first, so text from an earlier import does not carry over.
     */
    private fun beginCreateLibrary(
        controller: LibraryController,
        nameState: MutableState<String>,
        createModeState: MutableState<Boolean>
    ) {
        if (ensureDeviceLibrary(controller)) {
            LibraryStorageViews.setLibraryName(nameState, "")
            LibraryStorageViews.setCreateMode(createModeState, true)
        }
    }

    /**
     * This is also guarded by ensureDeviceLibrary, and create mode is left unchanged. A picked
     * folder fills both the name, with its last path segment (for example /x/My Books gives "My
     * Books"), and pickedFile. A cancelled chooser leaves both holders untouched.
     */
    private fun beginImportLibrary(
        controller: LibraryController,
        nameState: MutableState<String>,
        pickedFileState: MutableState<File?>
    ) {
        if (ensureDeviceLibrary(controller)) {
            val file = chooseFolder(Localizer.localize("Import calibre Library…"))
            file?.let { selected ->
                LibraryStorageViews.setLibraryName(nameState, selected.name)
                LibraryStorageViews.setPickedFile(pickedFileState, selected)
            }
        }
    }

    /**
     * Closes the dialog by leaving create mode and dropping the picked folder. This does the same
     * as resetLibraryFields.
     */
    private fun resetLibraryDialog(
        createModeState: MutableState<Boolean>,
        pickedFileState: MutableState<File?>
    ) {
        LibraryStorageViews.setCreateMode(createModeState, false)
        LibraryStorageViews.setPickedFile(pickedFileState, null)
    }

    /**
     * The picked folder must be read before its holder is cleared, or the import below would see
     * null. With a folder, loadedPath is pointed at the new library's localKey and the folder goes
     * to addFiles as a one-element list. Without one, as in create mode, only the empty library is
     * opened under the typed name.
     */
    private fun confirmLibraryCreate(
        pickedFileState: MutableState<File?>,
        createModeState: MutableState<Boolean>,
        nameState: MutableState<String>,
        controller: LibraryController
    ) {
        val file: File? = LibraryStorageViews.getPickedFile(pickedFileState)
        LibraryStorageViews.setCreateMode(createModeState, false)
        LibraryStorageViews.setPickedFile(pickedFileState, null)
        val library = LibraryActions.openDeviceLibrary(controller, LibraryStorageViews.getLibraryName(nameState))
        file?.let { f ->
            controller.loadedPath = library.localKey
            BookImporter.addFiles(controller, listOf(f))
        }
    }

    /**
     * The creating flag picks only the label. The click always goes to confirmLibraryCreate, which
     * imports or only creates depending on whether a folder was picked.
     */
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
        Text(if (creating) Localizer.localize("Create") else Localizer.localize("Import"))
    }

    @Composable
    fun LibraryCancelButton(createModeState: MutableState<Boolean>, pickedFileState: MutableState<File?>) {
        TextButton(onClick = { LibraryStorageViews.resetLibraryFields(createModeState, pickedFileState) }, content = LibraryStorageViewLambdas.cancelLambda)
    }

    private fun resetLibraryFields(createModeState: MutableState<Boolean>, pickedFileState: MutableState<File?>) {
        setCreateMode(createModeState, false)
        setPickedFile(pickedFileState, null)
    }

    /**
     * The explanatory text depends on creating. The single-line field is bound both ways to
     * nameState, so confirmLibraryCreate uses whatever was typed.
     */
    @Composable
    fun LibraryDialogBody(
        creating: Boolean,
        nameState: MutableState<String>,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (creating) {
                    Localizer.localize("A new, empty library on this device.")
                } else {
                    Localizer.localize("The calibre library's books are copied into a new library of this name.")
                },
            )
            OutlinedTextField(
                value = getLibraryName(nameState),
                onValueChange = { setLibraryName(nameState, it) },
                label = LibraryStorageViewLambdas.nameLabelLambda,
                singleLine = true,
            )
        }
    }


    // --- Library order ---------------------------------------------------------------------

    @Composable
    fun libraryOrderSection() {
        val app = LocalAppState.current
        // The value is read only so that this section's composition depends on retryCount; it is
        // not used otherwise.
        @Suppress("UNUSED_VARIABLE") val retryTick = app.retryCount
        val libraries = LibraryActions.listAllLibraries(app)
        // Reordering needs at least two libraries. With zero or one, the whole section, header
        // included, renders nothing.
        if (libraries.size <= 1) return

        settingsHeader(Localizer.localize("Order of Libraries"))
        libraries.forEachIndexed { index, library ->
            Row(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(LibraryActions.libraryDisplayName(app, library), modifier = Modifier.weight(1f))
                // canUp disables the first row's up button, and canDown disables the last row's
                // down button.
                val canUp = index > 0
                // The lambda is remembered per app and index. Up passes index - 1 as the target
                // and down passes index + 2, so for the row at index 1 of 3 the targets are 0 and
                // 3.
                TextButton(
                    onClick = remember(app, index) { { LibraryActions.applyLibraryFilter(app, setOf(index), index - 1) } },
                    enabled = canUp
                ) {
                    Text(AppStrings.moveUpLabel())
                }
                val canDown = index < libraries.size - 1
                TextButton(
                    onClick = remember(app, index) { { LibraryActions.applyLibraryFilter(app, setOf(index), index + 2) } },
                    enabled = canDown
                ) {
                    Text(AppStrings.moveDownLabel())
                }
            }
        }
        settingsFooter(Localizer.localize("Move a library up or down. The sidebar and the search follow this order."))
    }

    // --- Security --------------------------------------------------------------------------

    @Composable
    fun securitySection() {
        val app = LocalAppState.current
        val pins = CertificatePinStore
        val account = app.currentAccount
        // With no current account, an empty server string is passed in.
        val host = pins.extractHost(account?.server ?: "")
        // This local counter is read during composition, so bumping it after a reset recomposes
        // the section and re-reads the fingerprint.
        val refreshCounter = remember { mutableIntStateOf(0) }
        @Suppress("UNUSED_VARIABLE") val counter = refreshCounter.intValue
        // The status counts as pinned only when a host was extracted and the store holds a
        // fingerprint for it.
        val pinned = if (host.isNotEmpty()) CertificatePinStore.getFingerprint(host) != null else false

        settingsHeader(Localizer.localize("Security"))
        Row(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(Localizer.localize("TLS"), modifier = Modifier.weight(1f))
            val statusText = if (pinned) Localizer.localize("Pinned certificate") else Localizer.localize("System default")
            Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Remembered per host. It removes that host's fingerprint and then bumps the counter, so
        // the status line switches to "System default". The trailing Unit gives the lambda a Unit
        // result instead of the increment's value.
        val onReset = remember(host) { { CertificatePinStore.removeFingerprint(host); refreshCounter.intValue++; Unit } }
        TextButton(onClick = onReset, enabled = pinned) {
            Text(AppStrings.resetPinLabel())
        }
    }

    // --- Storage ---------------------------------------------------------------------------

    fun createLibraryStore(app: AppState): CacheStore {
        val cacheDir = AppDirectories.dataDir
        val defaultsDir = AppDirectories.stateDir
        // The store is given a lambda rather than a fixed list, so a category's files are resolved
        // from stateDir and dataDir each time the lambda runs. A new store is built on every call.
        return CacheStore(
            locations = { category -> getCategoryFiles(app, defaultsDir, cacheDir, category) },
            categories = cacheCategories
        )
    }



    /** What a cached file is, when that can be told from it — so the list can read a book's title
     *  and authors rather than a filename. */
    fun describeFile(
        controller: LibraryController,
        category: CacheStore.CacheCategory,
        file: File,
    ): String? = when (category) {
        // Each branch returns null when nothing matches. Categories not listed, such as
        // readingEngine, also get null through the final else.
        CacheStore.CacheCategory.onlinePDFs -> BookCache.readTitle(file)
        // A voice file is matched by exact name against the catalog. The engine name is shown
        // lowercased with its first letter capitalised, so an engine named ABC shows as "Abc".
        CacheStore.CacheCategory.voices -> VoiceCatalog.models.firstOrNull { it.name == file.name }?.engine?.name?.lowercase()?.replaceFirstChar { it.uppercase() }
        // Only installed translation models are matched by name, and a match is shown by the
        // translator's display name for it.
        CacheStore.CacheCategory.translationModels -> controller.translator().installedModels()
            .firstOrNull { it.name == file.name }
            ?.let(controller.translator()::displayName)
        // Hearing models count only if installed, and a match is shown by the name of its
        // language.
        CacheStore.CacheCategory.hearingModels -> controller.highlightController.models.filter(controller.highlightController::modelInstalled)
            .firstOrNull { it.name == file.name }
            ?.let { TranslationManager.languageName(it.language) }
        CacheStore.CacheCategory.readingHelperModel -> AssistantModels.readModelName(file)
        CacheStore.CacheCategory.unwatermarked -> {
            // An unwatermarked copy is kept as "<book id>.pdf"; with no match the lookup gives null.
            controller.allBooks
                .filter { b -> b.files.any { it.format == BookFormat.pdf } }
                .firstOrNull { "${it.id}.pdf" == file.name }?.title
        }
        // Every read-along file gets the same fixed label, whatever its name.
        CacheStore.CacheCategory.readAlong -> Localizer.localize("A book and its audiobook")
        // Only TopLists.json is named in this category; any other file gives null.
        CacheStore.CacheCategory.otherCaches ->
            if (file.name == "TopLists.json") Localizer.localize("Home's lists") else null
        CacheStore.CacheCategory.localLibrary -> {
            // A file named after a book id shows the title, plus the authors when there are any:
            // title T with authors A and B gives "T — A, B". Otherwise local.json is labelled as
            // the book list, and any other file is marked as not belonging to a library.
            controller.allBooks.firstOrNull { it.id == file.name }?.let {
                if (it.authors.isEmpty()) it.title else "${it.title} — ${it.authors.joinToString(", ")}"
            } ?: if (file.name == "local.json") Localizer.localize("The library's list of its books")
            else Localizer.localize("Not a book of your libraries")
        }
        else -> null
    }

    /** Empties one category: models and voices through their own managers, then the files
     *  through the cache store. */
    suspend fun clearCategory(controller: LibraryController, category: CacheStore.CacheCategory) {
        // The reading engine is not a folder: it is released through its holder.
        if (category == CacheStore.CacheCategory.readingEngine) {
            ReaderHolder.getOrCreateInstance().skipInstall()
            controller.bumpRevision()
            // Returns before the store step, so no files of this category are cleared here.
            return
        }
        // Voices and models are removed through their own managers.
        if (category == CacheStore.CacheCategory.voices) {
            // Every catalog voice is passed to deleteVoice, installed or not. There is no return,
            // so the store step below then clears this category's files as well.
            for (v in VoiceCatalog.models) controller.voicesCenter.deleteVoice(v)
        }
        if (category == CacheStore.CacheCategory.translationModels) {
            // Installed translation models are deleted one at a time, and the store step still
            // follows.
            for (m in controller.translator().installedModels()) controller.translator().delete(m)
        }
        if (category == CacheStore.CacheCategory.hearingModels) {
            // filter builds a new list before any model is released, so releasing models never
            // walks the collection being filtered. The store step follows.
            for (m in controller.highlightController.models.filter(controller.highlightController::modelInstalled)) controller.highlightController.releaseModel(m)
        }
        if (category == CacheStore.CacheCategory.readingHelperModel) {
            // The reading helper clears its own downloads, then this returns early, so the store
            // is never asked to clear this category.
            controller.readingHelper.clearDownloads()
            controller.bumpRevision()
            return
        }
        // The store's files are cleared on the IO dispatcher; a failure there is ignored.
        withContext(Dispatchers.IO) { runCatching { createLibraryStore(controller).clearCategory(category) } }
        // The revision is bumped whether or not the store step succeeded.
        controller.bumpRevision()
    }

}
