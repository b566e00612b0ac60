package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class RemoveEntryTask(
    private val appState: AppState,
    private val name: String,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Catalog access happens off the main thread; categories are refreshed only if the entry existed.
        val removed = withContext(Dispatchers.IO) {
            val present = name in appState.fontInstaller.installedFamilies()
            if (present) appState.fontInstaller.removeFonts(listOf(name))
            present
        }
        if (removed) appState.bookmarkStore.invalidate()
        // Runs back on the caller's context and removes the bookmark whether or not the catalog
        // held the name.
        appState.bookmarkStore.deleteFamily(name)
    }
}
