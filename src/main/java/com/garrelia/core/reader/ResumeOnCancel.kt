package com.garrelia.core.reader

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes [continuation] with null if it is still active. */
internal class ResumeOnCancel<T>(private val continuation: CancellableContinuation<T?>) : () -> Unit {
    override fun invoke() {
        // The isActive check keeps an already-resumed or cancelled continuation from being resumed
        // again.
        if (continuation.isActive) continuation.resume(null)
    }
}
