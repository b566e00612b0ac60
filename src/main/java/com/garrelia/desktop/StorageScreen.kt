/*
 * Shows how much storage each category uses and lets the user clear every deletable category at
 * once. Sizes are read off the main thread into `stats`, and every size shows "…" until they
 * arrive. The clear-all flow runs in order: the button opens a dialog, confirming fills
 * `deleteAll` and clears each category in a coroutine, then the set is emptied and `revision` is
 * bumped so the sizes load again. While `deleteAll` is non-empty, the clear button is disabled.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

// Storage used on this device, by kind: the totals, the kinds that can be deleted
// and got again, the reading engine, and what the user keeps of their own.
@Composable
fun StorageScreen() {
    val appState = LocalAppState.current
    val navigation = LocalActions.current
    val scope = rememberCoroutineScope()
    // Remembered with no keys, so the store is built once for this composition and is not rebuilt
    // if `appState` later changes.
    val store = remember {
        LibraryStorageViews.createLibraryStore(appState)
    }
    // Null means the sizes have not loaded yet; the rows and totals show "…" until then.
    var stats by remember {
        mutableStateOf<Map<CacheStore.CacheCategory, Long>?>(null)
    }
    // Categories being cleared right now; empty when no clear-all is running.
    var deleteAll by remember {
        mutableStateOf<Set<CacheStore.CacheCategory>>(emptySet())
    }
    // Controls only whether the confirmation dialog is shown; the deletion itself is tracked by
    // `deleteAll`.
    var working by remember {
        mutableStateOf(false)
    }
    // Incremented after a clear-all finishes, only to restart the size-loading effect below.
    var revision by remember {
        mutableIntStateOf(0)
    }
    // Re-runs when `revision` changes or when the navigation stack grows or shrinks, so sizes
    // reload after a kind's screen is opened or closed. A restart cancels the load that was still
    // running.
    LaunchedEffect(revision, navigation.items.size) {
        val sizes = withContext(Dispatchers.IO) {
            store.sizesByCategory()
        }
        stats = sizes
    }
    // Copied to a local so it smart-casts to non-null inside the lambdas below.
    val sizes = stats
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(Localizer.localize("Storage"))
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .widthIn(max = 680.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Totals: everything on the device, then what can be deleted.
            listOf(
                Localizer.localize("On this device") to store.categories,
                Localizer.localize("Can be deleted") to store.cacheCategories,
            ).forEach { (label, categories) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(label, modifier = Modifier.weight(1f))
                    Text(
                        if (sizes != null) formatSize(categories.sumOf { sizes.getValue(it) }) else "…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            settingsHeader(Localizer.localize("Can Be Got Again"))
            // One row per deletable kind; a kind being cleared shows no size.
            store.cacheCategories.forEach { category ->
                val size = when {
                    category in deleteAll -> "…"
                    else -> sizes?.get(category)?.let {
                        formatSize(it)
                    } ?: "…"
                }
                // Tapping pushes that kind's own screen, which also changes the stack size that
                // reloads the sizes.
                kindRow(category, size) { navigation.addItem(DesktopScreen.StorageKind(category)) }
            }
            TextButton(
                onClick = { working = true },
                enabled = sizes != null && store.cacheCategories.sumOf { sizes.getValue(it) } > 0L && deleteAll.isEmpty(),
            ) { AppStrings.clearAllLabel() }
            settingsFooter(
                Localizer.localize("Tap one for its files, to delete them one by one or all. Each is downloaded or made again when it is needed; temporary files a couple of days old go by themselves."),
            )
            settingsHeader(Localizer.localize("Reading Engine"))
            ReadingEngineStorageSection(ReaderHolder.getOrCreateInstance())
            // The user's own kinds, opened one at a time.
            settingsHeader(Localizer.localize("Yours"))
            store.userCategories.forEach { category ->
                kindRow(category, sizes?.get(category)?.let { formatSize(it) } ?: "…") {
                    navigation.addItem(DesktopScreen.StorageKind(category))
                }
            }
            settingsFooter(Localizer.localize("What you made or added is not deleted here: delete it where it is kept."))
        }
    }
    if (working) {
        // Dismissing from outside the dialog only closes it and deletes nothing.
        AlertDialog(
            onDismissRequest = { working = false },
            confirmButton = {
                TextButton(onClick = {
                    working = false
                    deleteAll = store.cacheCategories.toSet()
                    scope.launch {
                        // Clears the categories one after another, awaiting each before the next;
                        // `deleteAll` here is the full set assigned just before the launch.
                        for (category in deleteAll) LibraryStorageViews.clearCategory(appState, category)
                        deleteAll = emptySet()
                        // Bumping the counter makes the effect above fetch fresh sizes after the
                        // deletion.
                        revision++
                    }
                }, content = LibraryStorageViewLambdas.deleteAllLambda)
            },
            dismissButton = {
                TextButton(onClick = { working = false }, content = LibraryStorageViewLambdas.cancelDeleteAllLambda)
            },
            title = { AppStrings.clearAllTitle() },
            text = { AppStrings.clearAllText() },
        )
    }
}
