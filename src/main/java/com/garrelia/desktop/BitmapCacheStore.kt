/*
 * A suspend function object that ignores its coroutine scope, stores one page's bitmap in the
 * shared cache, optionally records that page's scale and optionally advances the page counter.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

class BitmapCacheStore(
    private val pageCache: SnapshotStateMap<Int, ImageBitmap>,
    private val pageIndex: Int,
    private val bitmap: ImageBitmap,
    private val scale: Int?,
    private val scales: HashMap<Int, Int>,
    private val advance: Boolean,
    private val pageState: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pageCache[pageIndex] = bitmap
        if (scale != null) scales[pageIndex] = scale
        // Increments from the current value, so each run with advance set moves the counter by
        // one.
        if (advance) pageState.value = pageState.value + 1
    }
}
