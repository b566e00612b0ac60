/*
 * Resumes a suspended caller with a map of picture answers after clearing the controller's reading
 * state; a continuation that is no longer active is left alone.
 */
package com.garrelia.desktop

import com.garrelia.core.export.PictureAnswer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class MapResumeCallback(private val controller: LibraryController, private val continuation: CancellableContinuation<Map<Int, PictureAnswer>>) {
    fun resume(map: Map<Int, PictureAnswer>) { controller.readingState = null; if (continuation.isActive) continuation.resume(map) }
}
