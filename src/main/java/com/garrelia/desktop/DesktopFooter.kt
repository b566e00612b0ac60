/*
 * Backs the desktop storage and library settings: it removes cached content by category, maps each
 * storage category to the files it covers, formats sizes, and supplies the buttons for the
 * delete-library and clear-storage dialogs. Callers pass in Compose state holders (selection,
 * dialog visibility, size maps, deleting sets, revision counters), and these functions only write
 * to them. Several actions bump a revision counter after their work so that lists reading it
 * reload. Clearing storage first marks every category as deleting, then clears them one at a time
 * in a coroutine, and only then empties the set and bumps the revision.
 */
package com.garrelia.desktop

import com.garrelia.core.store.CacheStore.CacheCategory
import com.garrelia.core.store.CacheStore.CacheItem
import com.garrelia.core.voices.VoiceCatalog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garrelia.core.client.CertificatePinStore
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore
import com.garrelia.core.store.DeviceLibrary
import com.garrelia.core.reader.BookCache
import com.garrelia.core.marian.ModelCatalog
import com.garrelia.core.media.HearingModels
import com.garrelia.core.engine.EngineInstaller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

object DesktopFooter {
    /**
     * Formats epoch milliseconds as a localized medium date with a short time, converted to the
     * system's default time zone.
     */
    private fun formatTimestamp(millis: Long): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(millis))

    // Categories with a matching registered model remove it through its owner; anything
    // else is deleted from the cache store, with failures ignored.
    suspend fun removeContent(controller: LibraryController, item: CacheItem, category: CacheCategory) {
        // The reading engine is handled before any name lookup: it goes through the reader
        // instance rather than the cache store, then bumps the revision.
        if (category == CacheCategory.readingEngine) {
            ReaderHolder.getOrCreateInstance().skipInstall()
            controller.bumpRevision()
            return
        }
        // Voices are matched by comparing the item's file name with catalog model names, so a
        // renamed file finds no match and falls through to the generic store deletion below.
        if (category == CacheCategory.voices) {
            val voice = VoiceCatalog.models
                .firstOrNull { it.name == item.file.name }
            if (voice != null) {
                // This early return skips bumpRevision, as do the translation and hearing-model
                // branches below.
                controller.voicesCenter.deleteVoice(voice)
                return
            }
        }
        if (category == CacheCategory.translationModels) {
            val model = controller.translator().installedModels()
                .firstOrNull { it.name == item.file.name }
            if (model != null) {
                controller.translator().delete(model)
                return
            }
        }
        if (category == CacheCategory.hearingModels) {
            val model = controller.highlightController.models
                .firstOrNull { it.name == item.file.name }
            if (model != null) {
                controller.highlightController.releaseModel(model)
                return
            }
        }
        if (category == CacheCategory.readingHelperModel) {
            // Pruning touches files, so it runs on the IO dispatcher and the revision is bumped
            // back on the caller's context.
            withContext(Dispatchers.IO) { controller.readingHelper.pruneModels(item.file) }
            controller.bumpRevision()
            return
        }
        withContext(Dispatchers.IO) {
            // A fresh library store is built for each call; any exception from deleteItem is
            // caught by runCatching and dropped.
            runCatching { LibraryStorageViews.createLibraryStore(controller).deleteItem(item, category) }
        }
        // Reached even when the deletion failed, so the list still reloads.
        controller.bumpRevision()
    }

    private fun onLibraryNameChange(name: MutableState<String>, value: String) {
        name.value = value
    }

    private fun dismissLibraryDelete(selected: MutableState<DeviceLibrary?>) {
        selected.value = null
    }

    /** Confirm button of the delete-library dialog. */
    @Composable
    private fun DeleteLibraryConfirmButton(
        appState: AppState,
        library: DeviceLibrary,
        selected: MutableState<DeviceLibrary?>,
    ) {
        // Keyed on appState and library, so a new lambda is built when either changes. Clearing
        // the selection first closes the dialog before the library is removed.
        val onClick: () -> Unit = remember(appState, library) {
            {
                selected.value = null
                LibraryActions.removeDeviceLibrary(appState, library.id)
            }
        }
        TextButton(onClick = onClick) {
            Text(Localizer.localize("Delete"))
        }
    }

    /** Dismiss button of the delete-library dialog. */
    @Composable
    private fun DeleteLibraryDismissButton(selected: MutableState<DeviceLibrary?>) {
        // Remembered with no keys, so one lambda is kept for as long as this button stays in the
        // composition.
        val onClick: () -> Unit = remember {
            { selected.value = null }
        }
        TextButton(onClick = onClick) {
            Text(Localizer.localize("Cancel"))
        }
    }

    @Composable
    private fun DeleteLibraryTitle(library: DeviceLibrary) {
        // Positional placeholder %1$@ takes the library name, shown inside curly quotes.
        Text(Localizer.localize("Delete \u201c%1\$@\u201d?", library.name))
    }

    @Composable
    private fun DeleteLibraryText(appState: AppState, library: DeviceLibrary) {
        // The book count is looked up by the library's localKey, not by its id.
        Text(
            Localizer.localize(
                "Its %1\$@ books and their files are deleted from this device. This cannot be undone.",
                LibraryActions.countBooksInLibrary(appState, library.localKey),
            )
        )
    }

    private fun moveLibraryUp(appState: AppState, index: Int) {
        // Passes the single index as the moved set and index - 1 as the destination, so a library
        // at 3 targets 2.
        LibraryActions.applyLibraryFilter(appState, setOf(index), index - 1)
    }

    private fun moveLibraryDown(appState: AppState, index: Int) {
        // Passes index + 2 as the destination, so a library at 1 targets 3.
        LibraryActions.applyLibraryFilter(appState, setOf(index), index + 2)
    }

    /** Forgets a server and bumps the revision so the list reloads. */
    private fun forgetServer(host: String, revision: MutableIntState) {
        // Drops the stored certificate fingerprint for this host; the counter increment then
        // triggers the reload.
        CertificatePinStore.removeFingerprint(host)
        revision.intValue = revision.intValue + 1
    }

    /** The files and folders that make up one storage category. */
    private fun categoryFiles(
        appState: AppState,
        dataDir: File,
        supportDir: File,
        category: CacheStore.CacheCategory,
    ): List<File> =
        when (category) {
            // Downloads, covers, local library and catalogs use shared AppDirectories folders;
            // most other categories are resolved under dataDir or supportDir.
            CacheStore.CacheCategory.downloads -> listOf(AppDirectories.booksDir)
            CacheStore.CacheCategory.onlinePDFs -> listOf(BookCache.onlineDir(supportDir))
            CacheStore.CacheCategory.voices -> listOf(VoiceCatalog.voicesDir(supportDir))
            CacheStore.CacheCategory.translationModels -> listOf(ModelCatalog.getTranslationDir(supportDir))
            CacheStore.CacheCategory.hearingModels -> listOf(appState.highlightController.modelDir)
            // The reading helper supplies its own list of model files instead of one folder.
            CacheStore.CacheCategory.readingHelperModel -> appState.readingHelper.getModelFileList()
            CacheStore.CacheCategory.readingEngine -> listOf(EngineInstaller.engineDir(supportDir))
            CacheStore.CacheCategory.unwatermarked -> listOf(File(supportDir, "Unwatermarked"))
            CacheStore.CacheCategory.covers -> listOf(AppDirectories.coversDir)
            // Read-along lists the folder's entries with isCacheFile as the filter, so log and
            // hidden files are left out.
            CacheStore.CacheCategory.readAlong -> CacheStore.listFiltered(File(dataDir, "ReadAlong"), ::isCacheFile)
            CacheStore.CacheCategory.linkedReading -> listOf(File(dataDir, "Parallel"))
            CacheStore.CacheCategory.otherCaches -> listOf(File(dataDir, "TopLists.json"))
            // Temporary combines every entry in the tmp folder with the Convert- files at the top
            // level of supportDir.
            CacheStore.CacheCategory.temporary ->
                CacheStore.listFiltered(File(supportDir, "tmp")) + CacheStore.listFiltered(supportDir, ::isConversionFile)
            CacheStore.CacheCategory.localLibrary -> listOf(AppDirectories.localDir)
            CacheStore.CacheCategory.yourFonts -> listOf(File(supportDir, "fonts"))
            CacheStore.CacheCategory.imported -> listOf(File(supportDir, "Imported"))
            CacheStore.CacheCategory.readingLooks -> listOf(
                File(supportDir, "Presets"),
                File(supportDir, "ReaderBackground"),
            )
            // Notes spread across both roots: JSON files under dataDir, and the markup images,
            // stickers and subtitles under supportDir.
            CacheStore.CacheCategory.notes -> listOf(
                File(dataDir, "notes.json"),
                File(dataDir, "markup.json"),
                File(dataDir, "note-removals.json"),
                File(supportDir, "MarkupImages"),
                File(supportDir, "MarkupStickers.json"),
                File(dataDir, "vocabulary.json"),
                File(dataDir, "read-lists.json"),
                File(supportDir, "subtitles"),
            )
            CacheStore.CacheCategory.chats -> listOf(File(supportDir, "chat"))
            CacheStore.CacheCategory.catalogs -> listOf(
                AppDirectories.catalogsDir,
                File(dataDir, "storage"),
            )
            else -> emptyList()
        }

    /** Skips log files and hidden files. */
    private fun isCacheFile(file: File): Boolean =
        file.extension != "log" && !file.name.startsWith(".")

    /**
     * Matches by name prefix only, so "Convert-a.epub" counts and "convert-a.epub" does not.
     */
    private fun isConversionFile(file: File): Boolean =
        file.name.startsWith("Convert-")

    /**
     * A null map (sizes not loaded yet) or an absent category counts as 0. For example, {voices:
     * 100} summed over [voices, covers] gives 100.
     */
    private fun totalSize(
        sizesByCategory: MutableState<Map<CacheStore.CacheCategory, Long>?>,
        categories: List<CacheStore.CacheCategory>,
    ): Long =
        categories.sumOf { sizesByCategory.value?.get(it) ?: 0L }

    /** Formatted size of a category, or an ellipsis while sizes are loading. */
    private fun sizeLabel(
        sizesByCategory: MutableState<Map<CacheStore.CacheCategory, Long>?>,
        category: CacheStore.CacheCategory,
    ): String =
        sizesByCategory.value?.let { formatSize(it[category] ?: 0L) } ?: "\u2026"

    private fun openStorageKind(dispatcher: ActionDispatcher, category: CacheStore.CacheCategory) {
        // Pushes a StorageKind screen for the category onto the dispatcher.
        dispatcher.addItem(DesktopScreen.StorageKind(category))
    }

    private fun showClearConfirm(showConfirm: MutableState<Boolean>) {
        showConfirm.value = true
    }

    /** Fonts and imported files open their own settings pages. */
    private fun openCategory(category: CacheStore.CacheCategory, dispatcher: ActionDispatcher) {
        // Every other category pushes the same StorageKind screen that openStorageKind adds.
        when (category) {
            CacheStore.CacheCategory.yourFonts -> dispatcher.openScreen(AppAction.Fonts)
            CacheStore.CacheCategory.imported -> dispatcher.openScreen(AppAction.ImportedFiles)
            else -> dispatcher.addItem(DesktopScreen.StorageKind(category))
        }
    }

    private fun hideClearConfirm(showConfirm: MutableState<Boolean>) {
        showConfirm.value = false
    }

    /** Confirm button of the clear-storage dialog. */
    @Composable
    private fun ClearConfirmButton(
        store: CacheStore,
        scope: CoroutineScope,
        appState: AppState,
        showConfirm: MutableState<Boolean>,
        deletingKinds: MutableState<Set<CacheStore.CacheCategory>>,
        revision: MutableIntState,
    ) {
        // The category list is read once when clicked and reused for both the deleting set and the
        // loop. Categories are cleared one after another in the launched coroutine. Emptying the
        // set and bumping the revision happen only after the loop finishes.
        val onClick: () -> Unit = remember(store, scope, appState) {
            {
                showConfirm.value = false
                val categories = store.cacheCategories
                deletingKinds.value = categories.toSet()
                scope.launch {
                    for (category in categories) {
                        LibraryStorageViews.clearCategory(appState, category)
                    }
                    deletingKinds.value = emptySet()
                    revision.intValue = revision.intValue + 1
                }
            }
        }
        TextButton(onClick = onClick) {
            Text(Localizer.localize("Delete"))
        }
    }

    /** Dismiss button of the clear-storage dialog. */
    @Composable
    private fun ClearDismissButton(showConfirm: MutableState<Boolean>) {
        // Like the library dismiss button, this keeps one unkeyed lambda that only hides the
        // dialog.
        val onClick: () -> Unit = remember {
            { showConfirm.value = false }
        }
        TextButton(onClick = onClick) {
            Text(Localizer.localize("Cancel"))
        }
    }
}
