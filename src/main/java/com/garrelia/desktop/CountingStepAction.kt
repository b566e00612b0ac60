/*
 * Removes one cached item of a category through DesktopFooter, then increments a Compose counter
 * so readers of it can react.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableIntState
import com.garrelia.core.store.CacheStore

/** Removes one cached item, then bumps [refreshCount]. */
internal suspend fun runSuspend(app: AppState, item: CacheStore.CacheItem, category: CacheStore.CacheCategory, refreshCount: MutableIntState
) {
    DesktopFooter.removeContent(app, item, category)
    // Runs only once removeContent returns; an exception skips the increment.
    refreshCount.intValue = refreshCount.intValue + 1
}
