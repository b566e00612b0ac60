package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.reader.ReaderState

/** Reports every press, seen in the initial pass and even if already consumed, to the reader state. */
internal class TapGestureHandler(
    private val reader: ReaderState,
    private val text: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The press is read in the Initial pass and may already be consumed, so it is seen
            // before children and even if they handle it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // This fires once per gesture, on the press rather than the release.
            reader.handleTap(text)
        }
    }
}
