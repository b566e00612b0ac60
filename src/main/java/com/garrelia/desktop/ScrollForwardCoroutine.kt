package com.garrelia.desktop

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Animates the list forward by [amount]. */
internal suspend fun LazyListState.scrollForward(amount: Float) {
    // Suspends until the animation ends; a negative amount scrolls backward instead.
    animateScrollBy(amount)
}
