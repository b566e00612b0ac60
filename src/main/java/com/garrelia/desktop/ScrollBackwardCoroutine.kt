package com.garrelia.desktop

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Animates the list backward by [amount]. */
internal suspend fun LazyListState.scrollBackward(amount: Float) {
    // Negated, so a positive amount moves toward earlier items.
    animateScrollBy(-amount)
}
