/*
 * Runs an endless pointer-event loop that turns mouse-wheel input into zooming, panning or page
 * turns for the reader view. Ctrl or Meta with the wheel zooms about the pointer unless a zoom is
 * already in progress. Otherwise, a view zoomed past fit, or one whose fit scale exceeds one,
 * pans. Any other wheel input is grouped into gestures, each requesting at most one page step.
 * Gesture timing, sum and fired flag live in shared Ref holders, so they persist between events.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.reader.PageLayoutCache
import com.garrelia.core.reader.ReadingSettings
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

class ScrollGestureHandler(
    private val viewState: ReaderViewState,
    private val scrollSpeed: Float,
    private val lastScrollTime: Ref.LongRef,
    private val accumulated: Ref.FloatRef,
    private val fired: Ref.BooleanRef,
    private val zoomingState: State<Boolean>,
    private val snap: Boolean,
    private val clamp: Boolean,
    private val pageSize: MutableState<IntSize>,
    private val pageIndexState: MutableState<Int>,
    private val layoutCache: PageLayoutCache,
    private val pageScales: SnapshotStateMap<Int, Double>,
    private val settingsState: State<ReadingSettings>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        val scope = this
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Scroll) {
                // Scroll events with no changes are skipped without consuming anything.
                val change = event.changes.firstOrNull() ?: continue
                val delta = change.scrollDelta
                val mods = event.keyboardModifiers
                if (mods.isCtrlPressed || mods.isMetaPressed) {
                    // Ctrl/Meta + wheel zooms around the pointer position
                    if (!zoomingState.value) {
                        // Exponential step: delta.y = 1 gives about 0.887 (zoom out), and delta.y
                        // = -1 gives about 1.127, so opposite steps cancel exactly.
                        val factor = exp(-delta.y * 0.12f)
                        val newScale = viewState.scale * factor
                        updateTransform(
                            viewState, snap, clamp, pageSize, pageIndexState,
                            layoutCache, pageScales,
                            newScale, change.position.x, change.position.y,
                        )
                    }
                } else {
                    val zoomMode = zoomingState.value
                    // The 1% margin keeps a scale sitting at fit from counting as zoomed: with
                    // fitScale 0.8, scale 1.0 gives page mode, while scale 1.2 pans.
                    val inScroll =
                        viewState.scale > max(
                            1f,
                            viewState.fitScale
                        ) * 1.01f || viewState.fitScale > 1.01f
                    if (!zoomMode && inScroll) {
                        // With Shift held, vertical wheel motion is added to horizontal panning
                        // and vertical panning stops.
                        val dx = if (mods.isShiftPressed) delta.x + delta.y else delta.x
                        val dy = if (mods.isShiftPressed) 0f else delta.y
                        // Each wheel unit moves 40 pixels times scrollSpeed: with delta.y = 1 and
                        // speed 1, scrollY drops by 40.
                        viewState.scrollX = viewState.scrollX - dx * 40f * scrollSpeed
                        viewState.scrollY = viewState.scrollY - dy * 40f * scrollSpeed
                        updateScrollState(
                            snap, viewState, clamp, pageSize, pageIndexState,
                            layoutCache, pageScales,
                        )
                    } else {
                        // Wheel steps less than 350 ms apart form one gesture that turns at most one page
                        val now = change.uptimeMillis
                        if (now - lastScrollTime.element > 350) {
                            accumulated.element = 0f
                            fired.element = false
                        }
                        lastScrollTime.element = now
                        // The larger axis of the wheel delta decides the step's value and sign.
                        val value = if (abs(delta.x) > abs(delta.y)) delta.x else delta.y
                        accumulated.element = accumulated.element + value
                        // With steps of 0.4 the sum reaches 1.2 on the third step and fires once;
                        // later steps in the same gesture never fire again.
                        if (!fired.element && abs(accumulated.element) >= 1f) {
                            fired.element = true
                            applyScrollStep(
                                viewState, settingsState,
                                if (accumulated.element > 0f) 1 else -1,
                            )
                        }
                    }
                }
                // Consumes the changes after handling, whether or not any action was taken.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
