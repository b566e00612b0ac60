/*
 * Clears a cache category through LibraryStorageViews, then increments a Compose counter to signal
 * the change.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableIntState
import com.garrelia.core.store.CacheStore

/** Clears one category, then bumps [refreshCount]. */
internal suspend fun runSuspend(app: AppState, category: CacheStore.CacheCategory, refreshCount: MutableIntState) {
    LibraryStorageViews.clearCategory(app, category)
    // The counter moves only after the clear returns; if the clear throws, it stays unchanged.
    refreshCount.intValue = refreshCount.intValue + 1
}
