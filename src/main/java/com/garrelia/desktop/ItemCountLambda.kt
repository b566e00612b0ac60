/*
 * Wraps the controller's media-item count over the given plans as a suspend call.
 */
package com.garrelia.desktop

import com.garrelia.core.media.MediaBookPlan
import kotlinx.coroutines.CoroutineScope

internal class ItemCountLambda(
    private val libraryController: LibraryController,
    private val plans: List<MediaBookPlan>,
) {
    /**
     * The scope argument is not used; the result is exactly what countMediaItems returns.
     */
    suspend fun runSuspend(scope: CoroutineScope): Int =
        libraryController.countMediaItems(plans)
}
