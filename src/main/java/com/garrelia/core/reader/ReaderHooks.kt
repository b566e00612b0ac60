package com.garrelia.core.reader

/** Reader ↔ host injection points. The host provides closures for the current
 * frame, the on-screen room, whether the view scrolls, and applying a shift.
 */
class ReaderHooks(
  val frame: suspend () -> Pair<ScreenBox, Double>,
  val room: () -> ScreenBox,
  val scrolls: () -> Boolean,
  val shift: (Double) -> Unit,
)
