/*
 * Returns a cache store's sizes per category from sizesByCategory.
 */
package com.garrelia.desktop

import com.garrelia.core.store.CacheStore

private suspend fun runSuspend(store: CacheStore): Map<CacheStore.CacheCategory, Long> {
    return store.sizesByCategory()
}
