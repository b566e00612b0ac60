/*
 * Animates a lazy list scroll by a fixed pixel delta; runScroll suspends until the animation ends.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollListBy(
    private val listState: LazyListState,
    private val delta: Float,
) {
    suspend fun runScroll(scope: CoroutineScope) {
        listState.animateScrollBy(delta)
    }
}
