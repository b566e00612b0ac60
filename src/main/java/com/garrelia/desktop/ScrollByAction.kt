/*
 * Suspends until the lazy list finishes animating a scroll by delta pixels, narrowed from Double
 * to Float.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal suspend fun scrollByAction(
    scope: CoroutineScope,
    listState: LazyListState,
    delta: Double
) {
    listState.animateScrollBy(delta.toFloat())
}
