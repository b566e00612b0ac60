/*
 * Builds the app's library store and lists one category's cached items with readable names.
 */
package com.garrelia.desktop

import com.garrelia.core.store.CacheStore
import java.io.File

/** Lists the cached items of [category]. */
private suspend fun runSuspend(app: AppState, category: CacheStore.CacheCategory): List<CacheStore.CacheItem> {
    // The name lambda labels each file through describeFile, given the category that is passed to
    // it.
    return LibraryStorageViews.createLibraryStore(app).itemsOf(category, name = { c: CacheStore.CacheCategory, file: File ->
        LibraryStorageViews.describeFile(
            app, c, file
        )
    })
}
