/*
 * Fetches the reading helper's manifest as a suspend callback and stores it in manifestState.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.assistant.ReadingHelperManifest
import kotlinx.coroutines.CoroutineScope

/**
 * lambda:
 * @ReadingHelper.fetchManifest
 */
class ManifestLoader(
    private val helper: ReadingHelper,
    private val manifestState: MutableState<ReadingHelperManifest?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result leaves the previously stored manifest in place rather than clearing it.
        helper.fetchManifest()?.also { manifestState.value = it }
    }
}
