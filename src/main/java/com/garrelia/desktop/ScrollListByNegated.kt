/*
 * Scrolls a lazy list by the opposite of delta, so a positive delta moves back toward the start.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollListByNegated(
    private val listState: LazyListState,
    private val delta: Float,
) {
    suspend fun runScrollNegated(scope: CoroutineScope) {
        listState.animateScrollBy(-delta)
    }
}
