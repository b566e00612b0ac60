/*
 * Suspends until the grid state has finished animating its scroll to the index fixed at
 * construction.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

internal class GridScrollCoroutine(private val state: LazyGridState, private val index: Int) {
  suspend fun scrollToItem(scope: CoroutineScope) {
    state.animateScrollToItem(index)
  }
}
