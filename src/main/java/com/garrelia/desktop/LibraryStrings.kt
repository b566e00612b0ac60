/*
 * Gives the library screens and their parts of Settings their localized texts, icons and small
 * Settings rows, and maps each kind of cached storage to the files that hold it. The labels are
 * localized when they are asked for, not once at load, so each call yields the current language.
 * Callers get either plain strings or composable lambdas that they place in their own Text, Icon,
 * button or menu slots; the lambdas typed with RowScope fit button and menu contents.
 * getCategoryFiles stands apart from the texts: it builds File paths and touches the disk only to
 * list dataDir for the temporary category.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore.CacheCategory
import java.io.File
import androidx.compose.material3.Text

// The words and small rows of the library's screens and of its parts of Settings.

/** The texts of the libraries-on-this-device and storage parts of Settings. */
internal object AppStrings {
    /**
     * These return plain strings for the caller's own Text or button, unlike the three composables
     * below, which draw their Text themselves.
     */
    fun removeLabel(): String = Localizer.localize("Remove")
    fun newLibraryLabel(): String = Localizer.localize("New Library…")
    fun importLibraryLabel(): String = Localizer.localize("Import calibre Library…")
    fun confirmLabel(): String = Localizer.localize("OK")
    fun cancelLabel(): String = Localizer.localize("Cancel")
    fun libraryNameLabel(): String = Localizer.localize("Library Name")
    fun moveUpLabel(): String = Localizer.localize("Move Up")
    fun moveDownLabel(): String = Localizer.localize("Move Down")
    fun resetPinLabel(): String = Localizer.localize("Forget pinned certificate")

    /**
     * Emits its own Text in the error colour, so it is placed directly as a button's content
     * rather than passed on as a string.
     */
    @Composable
    fun clearAllLabel() {
        Text(Localizer.localize("Delete All of These"), color = MaterialTheme.colorScheme.error)
    }

    @Composable
    fun clearAllTitle() {
        Text(Localizer.localize("Delete everything that can be got again?"))
    }

    /**
     * The body of the same confirmation whose title is clearAllTitle.
     */
    @Composable
    fun clearAllText() {
        Text(Localizer.localize("Downloaded books, natural voices and the rest are downloaded or made again when they are needed, which may take a while."))
    }
}

/** The texts of the server's task list. */
internal object StorageStrings {
    /**
     * Getters, not stored strings, so the language is read on each use; cancel_option has the same
     * text as AppStrings.cancelLabel and ReadListComposables.cancelText.
     */
    val cancel_option: String get() = Localizer.localize("Cancel")
    val could_not_cancel_task_lambda: String get() = Localizer.localize("Could not cancel task")
}

/** The icons and button texts of the read lists' screens. */
internal object ReadListComposables {
    /**
     * Returns the object itself, so code that reaches the members through instance uses the same
     * single object.
     */
    val instance: ReadListComposables get() = this

    /**
     * Each call returns a new lambda whose body runs only when the caller invokes it inside its
     * own composition, so localization happens when it is drawn.
     */
    fun newReadListIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.Add, Localizer.localize("New Read List")) }
    fun newReadListText(): @Composable RowScope.() -> Unit = { Text(Localizer.localize("New Read List…")) }
    /**
     * Unlike newReadListIcon, this icon has no content description, since the Text beside it
     * already names the action.
     */
    fun newReadListRow(): @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Add, null); Text(Localizer.localize("New Read List…")) }
    fun moreText(): @Composable RowScope.() -> Unit = { Text(Localizer.localize("More")) }
    fun moreIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.MoreHoriz, Localizer.localize("More")) }
    fun hideReadBooksText(): @Composable () -> Unit = { Text(Localizer.localize("Hide Read Books")) }
    fun renameText(): @Composable () -> Unit = { Text(Localizer.localize("Rename…")) }
    /**
     * Drawn in the error colour, as deleteReadListButtonText is, to mark the destructive choice.
     */
    fun deleteReadListText(): @Composable () -> Unit = { Text(Localizer.localize("Delete Read List…"), color = MaterialTheme.colorScheme.error) }
    fun deleteReadListButtonText(): @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error) }
    fun descriptionText(): @Composable () -> Unit = { Text(Localizer.localize("The books stay in their libraries.")) }
    fun moveUpIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.KeyboardArrowUp, Localizer.localize("Move Up")) }
    fun moveDownIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.KeyboardArrowDown, Localizer.localize("Move Down")) }
    fun removeIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.Close, Localizer.localize("Remove from the List")) }
    fun cancelText(): @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    fun doneText(): @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
}

/** Where the library menu's entries stand among [LibraryMenuItems]. */
internal object LibraryMenu {
    /** The words under each book of Want to Read. */
    const val WANTED_BOOKS_ACTION_INDEX = 12
}

/** The entries of the library's menu, by their place in it. */
internal object LibraryMenuItems {
    /**
     * Maps a menu position to its label; positions 0 to 11 are written here and 12 comes from
     * LibraryMenu.WANTED_BOOKS_ACTION_INDEX. Since when takes the first matching branch, setting
     * that constant to a number already used above would leave its branch unreachable.
     */
    fun entry(index: Int): String = when (index) {
        0 -> Localizer.localize("Check for New Books")
        1 -> Localizer.localize("Sync Everything Again")
        2 -> Localizer.localize("Upload Books…")
        3 -> Localizer.localize("Import Books…")
        4 -> Localizer.localize("Import a Folder…")
        5 -> Localizer.localize("Import Music or Videos…")
        6 -> Localizer.localize("Import a Folder of Music or Videos…")
        7 -> Localizer.localize("New Notebook…")
        8 -> Localizer.localize("New Manuscript…")
        9 -> Localizer.localize("Tasks")
        10 -> Localizer.localize("Downloaded Books")
        11 -> Localizer.localize("Settings…")
        // Any other index throws IndexOutOfBoundsException, for example entry(13) or entry(-1), so
        // callers must stay within the menu's positions.
        LibraryMenu.WANTED_BOOKS_ACTION_INDEX -> Localizer.localize("Add Its File from Imported Files")
        else -> throw IndexOutOfBoundsException("The library menu has no entry $index.")
    }
}

/** A part's heading in Settings. */
@Composable
fun settingsHeader(text: String) {
    // Top padding of 20dp against 6dp below keeps a heading closer to the part it names than to
    // the part above it.
    Text(
        text,
        Modifier.padding(top = 20.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** What a part of Settings does, under it. */
@Composable
fun settingsFooter(text: String) {
    // Capped at 600dp wide, the same cap linkRow uses, so footers line up with the rows above
    // them.
    Text(
        text,
        Modifier.widthIn(max = 600.dp).padding(top = 4.dp, bottom = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A row that leads on: its [title], a [value] at the end, the whole row clickable. */
@Composable
fun linkRow(title: String, value: String? = null, open: () -> Unit) {
    // clickable comes before padding in the chain, so the 10dp above and below the text is inside
    // the clickable area.
    Row(
        Modifier.widthIn(max = 600.dp).fillMaxWidth().clickable(onClick = open).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width the value leaves, and a long title is cut to
        // one line with an ellipsis instead of pushing the value out of the row.
        Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // With value null only the title is drawn, and it still fills the row.
        if (value != null) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The divider sits after the Row, outside the clickable area, and has the same 600dp cap so
    // the line ends where the row does.
    HorizontalDivider(Modifier.widthIn(max = 600.dp))
}

/** The folders and files one kind of storage is kept in, under [stateDir] and [dataDir]. */
internal fun getCategoryFiles(app: AppState, stateDir: File, dataDir: File, category: CacheCategory): List<File> = when (category) {
    // downloads, covers, localLibrary and catalogs take folders from AppDirectories, so stateDir
    // and dataDir do not affect where those are.
    CacheCategory.downloads -> listOf(AppDirectories.booksDir)
    CacheCategory.onlinePDFs -> listOf(File(dataDir, "OnlinePDFs"))
    CacheCategory.voices -> listOf(File(dataDir, "Voices"))
    CacheCategory.translationModels -> listOf(File(dataDir, "Translation"))
    CacheCategory.hearingModels -> listOf(File(dataDir, "SpeechRecognition"))
    CacheCategory.readingHelperModel -> listOf(File(dataDir, "ReadingHelper"))
    // Several categories list more than one path, and some paths are single files such as JSON
    // files rather than folders, so a caller sizing or clearing a category must handle each entry
    // and both kinds.
    CacheCategory.readerFonts -> listOf(File(dataDir, "ReaderFonts"), File(dataDir, "caches/GoogleFonts"))
    CacheCategory.unwatermarked -> listOf(File(dataDir, "Unwatermarked"))
    CacheCategory.covers -> listOf(AppDirectories.coversDir)
    CacheCategory.readAlong -> listOf(File(stateDir, "ReadAlong"))
    CacheCategory.linkedReading -> listOf(File(stateDir, "Parallel"))
    CacheCategory.textIndex -> listOf(File(dataDir, "search"))
    CacheCategory.otherCaches -> listOf(File(stateDir, "TopLists.json"), File(dataDir, "subtitles"), File(dataDir, "Caches"))
    // temporary also takes each entry directly inside dataDir whose name begins with Convert-,
    // found at the time of the call; listFiles gives null when dataDir cannot be listed, and
    // orEmpty turns that into no extra entries.
    CacheCategory.temporary -> listOf(File(dataDir, "tmp"), File(dataDir, "storage/working")) +
        dataDir.listFiles { f -> f.name.startsWith("Convert-") }.orEmpty()
    CacheCategory.localLibrary -> listOf(AppDirectories.localDir)
    CacheCategory.yourFonts -> listOf(File(dataDir, "fonts"))
    CacheCategory.imported -> listOf(File(dataDir, "Imported"), File(dataDir, "arriving"))
    CacheCategory.readingLooks -> listOf(File(dataDir, "ReaderBackground"), File(dataDir, "SavedSettings"), File(stateDir, "saved-settings.json"))
    // notes mixes files from both directories with the MarkupRecordings folder under dataDir.
    CacheCategory.notes -> listOf(
        File(dataDir, "notes.json"), File(stateDir, "markup.json"), File(stateDir, "markup-edits.json"),
        File(stateDir, "vocabulary.json"), File(stateDir, "read-lists.json"), File(dataDir, "MarkupRecordings"),
    )
    CacheCategory.chats -> listOf(File(dataDir, "chat"))
    // Categories with no branch here map to an empty list, so they name no files.
    CacheCategory.catalogs -> listOf(AppDirectories.catalogsDir, File(dataDir, "storage"))
    else -> emptyList()
}
