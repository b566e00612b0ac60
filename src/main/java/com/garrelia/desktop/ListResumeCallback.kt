/*
 * Serves as a callback that hands a plan list back to a suspended coroutine after resetting the
 * controller's search.
 */
package com.garrelia.desktop

import com.garrelia.core.media.MediaBookPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ListResumeCallback(
    private val owner: LibraryController,
    private val continuation: CancellableContinuation<List<MediaBookPlan>>,
) : Function1<List<MediaBookPlan>, Unit> {
    override fun invoke(plans: List<MediaBookPlan>): Unit = onResult(plans)

    private fun onResult(list: List<MediaBookPlan>) {
        // The search is reset on every result, even when the coroutine is no longer waiting.
        owner.search(null)
        // Cancelled or already resumed continuations are inactive, so they are skipped.
        if (continuation.isActive) {
            continuation.resume(list)
        }
    }
}
