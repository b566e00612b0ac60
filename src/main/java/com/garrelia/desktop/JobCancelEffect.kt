/*
 * When the effect is disposed, it cancels the job held in jobState; a null job is left alone.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class JobCancelEffect(private val jobState: MutableState<Job?>): DisposableEffectResult {
    override fun dispose() {
        jobState.value?.cancel()
    }
}
