/*
 * Imports music and video files into the Local Library in three steps: a scan, a review dialog and
 * an add step. importFiles and collectImportFiles read the files off the main thread.
 * importMediaPlan then passes the scan to lib.search as a SearchParams and suspends until
 * MediaImportDialog, which takes that SearchParams, reports the kept plans through its callback.
 * The kept plans are added on the IO dispatcher. The dialog keeps its own list of plans and a list
 * of left-out indices into it, and those indices must be cleared whenever the list is replaced.
 * chooseMediaFiles and chooseMediaFolder are the pickers that supply the files.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.export.ImportSummary
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaBookPlan
import com.garrelia.core.media.MediaKind2 as MediaKind
import com.garrelia.core.media.MediaScan
import com.garrelia.core.media.MediaScanner
import com.garrelia.core.model.BookFormat
import java.awt.FileDialog
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import androidx.compose.material3.Text

/** Reads [files] into import plans, taking them as [kind] when one is given. */
fun MediaFileReader.readMediaFiles(files: List<File>, kind: MediaKind?, onProgress: (Int, Int) -> Unit): MediaScan =
    MediaScanner.scanFolders(files, kind, this::readMediaFile, onProgress)

/** Reads [files] together with the [artFiles] and [subtitleFiles] found beside them into import plans. */
fun MediaFileReader.readMediaFilesGrouped(files: List<File>, artFiles: List<File>, subtitleFiles: List<File>, kind: MediaKind?): MediaScan =
    MediaScanner.buildLibrary(files, artFiles, subtitleFiles, kind, this::readMediaFile)

/** Shows [plan] for review on the main thread and waits for the plans the user keeps, or null when the review is dismissed. */
private suspend fun importMediaPlan(lib: LibraryController, plan: MediaScan, kind: MediaKind?): List<MediaBookPlan>? =
    withContext(Dispatchers.Main) {
        // The coroutine stays suspended until the SearchParams callback runs. That callback clears
        // lib.search with null first and only then resumes, so the review state is gone before the
        // caller continues.
        suspendCancellableCoroutine<List<MediaBookPlan>?> { continuation ->
            lib.search(SearchParams(plan, kind) { plans ->
                lib.search(null)
                // A cancellable continuation may be resumed only once, so the callback must run
                // exactly once per review, with either the kept plans or null.
                continuation.resume(plans)
            })
        }
    }

/** Reads [files], lets the user review the plans and adds the kept ones to the Local Library, reporting the outcome unless a single book was added without trouble. */
fun LibraryController.importFiles(files: List<File>, kind: MediaKind? = null) {
    // An empty list returns before any coroutine is launched, so no reading step or dialog
    // appears.
    if (files.isEmpty()) return
    scope.launch {
        // The scan runs through storageRepository.run under the "Reading the files…" label. The
        // progress callback ignores both numbers, so no counts are reported while reading.
        val plan = storageRepository.run(Localizer.localize("Reading the files…")) { MediaFileReader.readMediaFiles(files, kind) { _, _ -> } }
        // Null means the review was dismissed; the coroutine ends with nothing added and no
        // message.
        val plans = importMediaPlan(lib = this@importFiles, plan = plan, kind = kind) ?: return@launch
        // The dialog disables Import when nothing is ticked, and this guard also stops an empty
        // list from reaching addMediaPlans.
        if (plans.isEmpty()) return@launch

        // The Int that addMediaPlans returns is used as the number of books added.
        val added = withContext(Dispatchers.IO) { addMediaPlans(plans) }
        // The names listed come only from the scan's failures, the files that could not be read;
        // the add step contributes just the count.
        val skipped = plan.failures

        // The message is skipped only when there are no failures and exactly one book was added.
        // For example, 3 added with no failures still shows "3 books added…", and 1 added with any
        // failure shows both parts.
        if (skipped.isEmpty().not() || added != 1) {
            val parts = buildList {
                if (added == 1) add(Localizer.localize("1 book added to the Local Library."))
                else add(Localizer.localize("%1\$@ books added to the Local Library.", added))

                if (skipped.isNotEmpty()) {
                    add(Localizer.localize("Not added:"))
                    // At most the first 12 failure names are listed, each on its own line after
                    // "Not added:". Any beyond those are dropped without a count.
                    addAll(skipped.take(12))
                }
            }
            // With 2 added and 20 failures, the message has 1 + 1 + 12 = 14 lines.
            showMessage(parts.joinToString("\n"))
        }
    }
}

/** Reads the [media] files with their pictures and details files, lets the user review them, adds the kept plans and records the outcome in [summary]. Returns the files the scan sets aside. */
private suspend fun collectImportFiles(lib: LibraryController, media: MediaScanner.Split, summary: ImportSummary): List<File> {
    // Without media files nothing is scanned or set aside: an empty list returns and summary is
    // left untouched.
    if (media.media.isEmpty()) return emptyList()

    // Pictures and .nfo files are passed as the art and subtitle files, and no kind is forced.
    val plan = withContext(Dispatchers.IO) { MediaFileReader.readMediaFilesGrouped(files = media.media, artFiles = media.pictures, subtitleFiles = media.nfos, kind = null) }
    // extractSingleAlbums splits the scan into the part to review and the files it sets aside.
    // Those set-aside files are returned on every path from here, whatever the user chooses.
    val (movieLibrary, blocked) = plan.extractSingleAlbums()

    // Failures are recorded before any early return, so unreadable files count even when nothing
    // is left to review or the review is dismissed.
    summary.notAdded += movieLibrary.failures
    if (movieLibrary.plans.isEmpty()) return blocked

    // Both a dismissal (null) and an empty kept list end here without adding anything.
    val item = importMediaPlan(lib = lib, plan = movieLibrary, kind = null) ?: return blocked
    if (item.isEmpty()) return blocked

    val added = withContext(Dispatchers.IO) { lib.addMediaPlans(item) }

    // booksAdded takes the count addMediaPlans reports. filesAdded sums the file lists of the kept
    // plans, so two kept plans of 10 and 4 files add 14.
    summary.booksAdded += added
    summary.filesAdded += item.sumOf { it.files.size }

    return blocked
}

/** Lets the user pick the music and video files to import. */
fun chooseMediaFiles(): List<File>? {
    val dialog = createFileDialog(Localizer.localize("Import Music or Videos…"), FileDialog.LOAD)

    // Multiple mode lets dialog.files return several files at once.
    dialog.isMultipleMode = true
    // Only offers files with a known audio or video extension.
    dialog.setFilenameFilter { _, name ->
        val extension = name!!.substringAfterLast('.').lowercase()
        extension in BookFormat.audioExtensions || extension in BookFormat.videoExtensions
    }

    dialog.isVisible = true

    // A cancelled dialog gives null or an empty array, and both become null, so callers receive
    // either at least one file or null.
    return dialog.files?.toList()?.takeIf { it.isNotEmpty() }
}

/** Lets the user pick a single folder to import. */
fun chooseMediaFolder(): File? {
    val folderChooser = JFileChooser()

    folderChooser.dialogTitle = Localizer.localize("Import a Folder of Music or Videos…")
    // DIRECTORIES_ONLY means any approved selection is a folder, not a file.
    folderChooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY

    // With a null parent the chooser has no owner window. Any result other than APPROVE_OPTION,
    // including cancel or an error, gives null.
    return if (folderChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) folderChooser.selectedFile else null
}

/**
 * The when has no else, so a new MediaKind entry must get a branch here, in pluralTypeName and in
 * typeIcon before the code compiles.
 */
private val MediaKind.typeName: String
    get() = when (this) {
        MediaKind.album -> Localizer.localize("Album")
        MediaKind.audiobook -> Localizer.localize("Audiobook")
        MediaKind.series -> Localizer.localize("TV Show")
        MediaKind.movie -> Localizer.localize("Movie")
    }

/**
 * Plural names used by the kind menu and by count texts other than one.
 */
private val MediaKind.pluralTypeName: String
    get() = when (this) {
        MediaKind.album -> Localizer.localize("Albums")
        MediaKind.audiobook -> Localizer.localize("Audiobooks")
        MediaKind.series -> Localizer.localize("TV Shows")
        MediaKind.movie -> Localizer.localize("Movies")
    }

/**
 * The icon for each kind, shown in the kind menu and in every plan row.
 */
private val MediaKind.typeIcon: ImageVector
    get() = when (this) {
        MediaKind.album -> Icons.Outlined.Album
        MediaKind.audiobook -> Icons.Outlined.Headphones
        MediaKind.series -> Icons.Outlined.Tv
        MediaKind.movie -> Icons.Outlined.Movie
    }

/**
 * A count of 1 gives "1 Movie" and 3 gives "3 Albums". A count of 0 would take the plural, but the
 * dialog drops zero counts before calling this.
 */
private fun MediaKind.formatTypeCount(count: Int): String = "$count ${if (count == 1) typeName else pluralTypeName}"

/** Shows the plans of [review] to tick and lets the user choose how they are taken; the kept plans, or null on dismissal, go to the review's callback. */
@Composable
fun MediaImportDialog(review: SearchParams) {
    // Every plan list the dialog shows is derived from this scan.
    val source = review.source

    // remember has no keys, so these values are taken from review once and kept while the dialog
    // stays composed.
    var selectedType by remember { mutableStateOf(review.filter) }
    // With no filter the scan's plans show as they are. With a filter, the list comes from
    // filterPlans for that kind.
    var planItems by remember { mutableStateOf(if (review.filter == null) source.plans else source.filterPlans(review.filter)) }

    /** The indices of planItems that are left out. */
    val excluded = remember { mutableStateListOf<Int>() }
    var dropdownOpen by remember { mutableStateOf(false) }

    // Dismissing and Cancel both send null, which importMediaPlan treats as a dismissal. Import is
    // enabled only while at least one index is not excluded, and the kept plans keep their list
    // order.
    AlertDialog(
        onDismissRequest = { review.onResults(null) },
        confirmButton = {
            val include = planItems.indices.any { it !in excluded }

            TextButton(
                enabled = include,
                onClick = {
                    val kept = planItems.filterIndexed { index, _ -> index !in excluded }

                    review.onResults(kept)
                },
            ) {
                Text(Localizer.localize("Import"))
            }
        },
        dismissButton = { TextButton(onClick = { review.onResults(null) }) { Text(Localizer.localize("Cancel")) } },
        title = { Text(Localizer.localize("Import Music or Videos…")) },
        text = {
            Column(
                Modifier
                    .width(600.dp)
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label takes the spare width, so the kind button sits at the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Localizer.localize("Take Them As"), Modifier.weight(1f))

                    Box {
                        TextButton(
                            onClick = { dropdownOpen = true },
                        ) {
                            // The button shows the plural name of the forced kind, or "As Each Is"
                            // when none is forced.
                            val typeName = selectedType?.pluralTypeName ?: Localizer.localize("As Each Is")

                            Text(typeName)
                        }

                        DropdownMenu(
                            expanded = dropdownOpen,
                            onDismissRequest = { dropdownOpen = false }
                        ) {
                            // Every choice in this menu replaces planItems and clears excluded, so
                            // all plans start ticked again after a change of kind.
                            DropdownMenuItem(
                                text = { Text(Localizer.localize("As Each Is")) },
                                onClick = {
                                    dropdownOpen = false
                                    selectedType = null
                                    planItems = source.filterPlans(null)
                                    excluded.clear()
                                },
                            )

                            // One entry per kind, in the order of MediaKind.entries.
                            MediaKind.entries.forEach { type ->
                                DropdownMenuItem(
                                    text = { Text(type.pluralTypeName) },
                                    onClick = {
                                        dropdownOpen = false
                                        selectedType = type
                                        planItems = source.filterPlans(type)
                                        excluded.clear()
                                    },
                                    leadingIcon = { Icon(type.typeIcon, null) },
                                )
                            }
                        }
                    }
                }

                // This explanation stays in place whichever kind is chosen.
                Text(
                    Localizer.localize("As each is: songs make albums by their album and album artist; films named as episodes (S01E02, 3x07, \u7b2c3\u96c6) make series; other films are each a movie. The details come from the files\u2019 tags, their names and folders, and the Kodi or Jellyfin details files (.nfo) and pictures beside them."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                HorizontalDivider()

                // An empty list shows only this note, with no count line and no rows.
                if (planItems.isEmpty()) Text(Localizer.localize("No music or video files were found."), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else {
                    // How many of each kind are ticked, e.g. "2 Albums, 1 Movie".
                    Text(
                        MediaKind.entries.mapNotNull { type ->
                            val count = planItems.indices.count { planItems[it].kind == type && it !in excluded }
                            if (count == 0) null else type.formatTypeCount(count)
                        }.joinToString(", "),
                        style = MaterialTheme.typography.labelLarge,
                    )

                    // index is the row's position in planItems, the same number that excluded
                    // stores.
                    planItems.forEachIndexed { index, plan ->
                        PlanRow(
                            plan = plan,
                            skip = index in excluded,
                            onToggle = { if (index in excluded) excluded.remove(index) else excluded.add(index) },
                            onRetake = { type ->
                                // Replaces the one plan in place, keeping the order of the rest.
                                if (plan.kind != type) {
                                    // The result of filterByPlan takes the place of the plan at
                                    // index. Choosing the kind the plan already has changes
                                    // nothing.
                                    planItems = planItems.take(index) + source.filterByPlan(plan, type) + planItems.drop(index + 1)
                                    // The replacement can change the number of plans and shift
                                    // later indices, so old entries in excluded could point at
                                    // other plans. Clearing resets every earlier untick as well.
                                    excluded.clear()
                                }
                            },
                        )
                    }
                }

                // Files the scan counted as neither music nor video are reported only as a number,
                // singular or plural.
                if (source.others > 0) {
                    val count = if (source.others == 1) Localizer.localize("1 other file was left out: import books with Import Books….")
                    else Localizer.localize("%1\$@ other files were left out: import books with Import Books….", source.others)

                    Text(text = count, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }

                if (source.failures.isNotEmpty()) {
                    Text(Localizer.localize("Could Not Be Read"), style = MaterialTheme.typography.labelLarge)

                    // Every failure name is listed here, unlike the 12-name limit in importFiles'
                    // message.
                    for (name in source.failures) Text(name, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** One importable item in [MediaImportDialog]. */
@Composable
private fun PlanRow(plan: MediaBookPlan, skip: Boolean, onToggle: () -> Unit, onRetake: (MediaKind) -> Unit) {
    // Each row keeps its own kind menu state.
    var menuOpen by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(
            onClick = onToggle,
            modifier = Modifier.semantics {
                // The label names the action a tap performs: a skipped plan reads "Import <title>"
                // and a ticked one reads "Leave Out <title>".
                contentDescription = if (skip) Localizer.localize("Import %1\$@", plan.title) else Localizer.localize("Leave Out %1\$@", plan.title)
            },
        ) {
            val icon = if (skip) Icons.Outlined.Circle else Icons.Outlined.CheckCircle
            val tint = if (skip) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary

            // The description is null because the button's semantics already carry the label.
            Icon(imageVector = icon, contentDescription = null, tint = tint)
        }

        // A 34 dp tile tinted with the primary colour at 12% alpha holds the kind icon.
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(plan.kind.typeIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }

        // The details column takes the remaining width and fades to half opacity while the plan is
        // left out.
        Column(Modifier.weight(1f).alpha(if (skip) 0.5f else 1f)) {
            Text(text = plan.title, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // describeMedia builds the detail line and uses formatDuration to write durations;
            // both lines are cut to two lines with an ellipsis.
            Text(text = MediaScanner.describeMedia(plan, MediaScanner::formatDuration), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }

        Box {
            TextButton(
                onClick = { menuOpen = true },
                modifier = Modifier.semantics { contentDescription = Localizer.localize("%1\$@, Taken As %2\$@", plan.title, plan.kind.typeName) },
            ) {
                Text(plan.kind.typeName)
            }

            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                Text(Localizer.localize("Take As"), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)

                // Every kind is offered, with a check on the current one. A click closes the menu
                // and then passes the kind to onRetake, which the dialog ignores when it equals
                // the current kind.
                MediaKind.entries.forEach { type ->
                    DropdownMenuItem(
                        text = { Text(type.typeName) },
                        onClick = { menuOpen = false; onRetake(type) },
                        leadingIcon = { Icon(type.typeIcon, null) },
                        trailingIcon = if (type == plan.kind) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null,
                    )
                }
            }
        }
    }
}
