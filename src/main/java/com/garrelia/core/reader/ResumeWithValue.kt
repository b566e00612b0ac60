package com.garrelia.core.reader

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes [continuation] with the given value if it is still active. */
internal class ResumeWithValue<T>(private val continuation: CancellableContinuation<T>) : (T) -> Unit {
    override fun invoke(value: T) {
        // The isActive check skips a continuation that is already resumed or cancelled, so it is
        // never resumed twice.
        if (continuation.isActive) continuation.resume(value)
    }
}
