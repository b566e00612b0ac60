package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** The body of a job a screen launches: one suspending run in the scope it is launched in. */
internal interface KxJob {
    suspend fun runSuspend(scope: CoroutineScope)
}
