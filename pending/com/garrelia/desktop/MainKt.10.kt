package com.garrelia.desktop

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.round
import com.garrelia.core.bridge.AppBridge
import kotlin.math.min

private fun addContinueReadingSemantics(
    reader: ClosedReader,
    detail: String,
    scope: SemanticsPropertyReceiver,
) {
    AccessibilityHelper.setDescriptions(
        scope = scope,
        label = AppBridge.localizedFormat("Continue Reading %1\$@", reader.title),
        explanation = reader.partnerTitle?.let { partner -> AppBridge.localizedFormat("Beside %1\$@; %2\$@", partner, detail) }
            ?: detail,
    )
}

private fun LibraryController.dispose() {
    resetUi()
}

private var MutableState<Offset>.pointerOffset: Offset
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Rect>.pointerBounds: Rect
    get() = value
    set(value) {
        this.value = value
    }

private fun clampPointerOffset(
    value: Offset,
    padding: Float,
    boundsState: MutableState<Rect>,
): Offset {
    val bounds = boundsState.pointerBounds
    // An empty rect means no bounds have been recorded yet, so the offset is returned unclamped.
    if (bounds.isEmpty) return value
    // The offset may only be negative, down to the padding minus the bounds' left or top edge.
    val horizontalMin = min(0f, padding - bounds.left)
    val verticalMin = min(0f, padding - bounds.top)
    // For example, padding 8 and left 100 keep x within -92..0, while left 4 gives a minimum of 0,
    // so x stays 0.
    return Offset(
        x = value.x.coerceIn(horizontalMin, 0f),
        y = value.y.coerceIn(verticalMin, 0f),
    )
}

private fun Modifier.updateBoundsInRoot(boundsState: MutableState<Rect>): Modifier =
    onGloballyPositioned { coordinates -> boundsState.pointerBounds = coordinates.boundsInRoot() }

private fun Modifier.clampedPointerOffset(
    offsetState: MutableState<Offset>,
    padding: Float,
    boundsState: MutableState<Rect>,
): Modifier = offset {
    // Reading the states inside the offset lambda defers them to placement, so new values move the
    // element without recomposition.
    clampPointerOffset(offsetState.pointerOffset, padding, boundsState).round()
}
