/*
 * When a Compose disposable effect ends, saves the review held in the state for the book; a value
 * that is not a UserReview, including null, is skipped.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord

class BookEffectDisposer(
    private val manager: BookReviewManager,
    private val book: BookRecord,
    private val state: MutableState<*>
) : DisposableEffectResult {
    override fun dispose() {
        (state.value as? com.garrelia.core.reviews.UserReview)?.let { manager.saveReview(it, book) }
    }
}
