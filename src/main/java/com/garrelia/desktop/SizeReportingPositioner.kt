package com.garrelia.desktop

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Reports the anchor and window sizes and places the popup at the anchor's top-left corner. */
class SizeReportingPositioner(
  private val sizeCallback: (anchorSize: IntSize, windowSize: IntSize) -> Unit,
) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    // Called on every position calculation. The popup's own size and the layout direction are
    // ignored.
    sizeCallback(anchorBounds.size, windowSize)
    // Overlays the popup on the anchor's top-left corner, without clamping to the window.
    return anchorBounds.topLeft
  }
}
