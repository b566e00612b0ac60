/*
 * Loops over pointer events, turning each scroll burst into one turnPage call once summed deltas
 * reach magnitude 1, signed for direction. The caller's Ref holders keep burst state; a pause over
 * 350 ms resets it.
 */
package com.garrelia.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.runOnScope(
  lastTime: Ref.LongRef,
  accumulated: Ref.FloatRef,
  fired: Ref.BooleanRef,
  pagerState: ReaderPagerState,
  reverse: State<Boolean>,
  ) {
  while (true) {
    val event = awaitPointerEvent()
    if (event.type != PointerEventType.Scroll) continue
    val change = event.changes.firstOrNull() ?: continue
    val delta = change.scrollDelta
    val t = change.uptimeMillis
    if (t - lastTime.element > 350L) {
      accumulated.element = 0f
      fired.element = false
    }
    lastTime.element = t
    // Takes the dominant axis, e.g. delta (3, -1) adds 3.
    accumulated.element += if (abs(delta.x) > abs(delta.y)) delta.x else delta.y
    if (!fired.element && abs(accumulated.element) >= 1f) {
      fired.element = true
      turnPage(pagerState, reverse, if (accumulated.element > 0f) 1 else -1)
    }
    // Every scroll change is consumed, whether or not a page turn fired.
    event.changes.forEach { it.consume() }
  }
}
