/*
 * Clears a list of cache categories, then empties a selection state and increments a counter.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garrelia.core.store.CacheStore

/** Clears every given category, empties the selection, then bumps [refreshCount]. */
private suspend fun runSuspend(categories: List<CacheStore.CacheCategory>, app: AppState, refreshCount: MutableIntState, selected: MutableState<Set<CacheStore.CacheCategory>>) {
    // Each clear is awaited before the next; an empty list clears nothing but still resets and
    // increments.
    for (category in categories) {
        LibraryStorageViews.clearCategory(app, category)
    }
    // If any clear throws, the selection and counter keep their old values.
    selected.value = emptySet()
    refreshCount.intValue = refreshCount.intValue + 1
}
