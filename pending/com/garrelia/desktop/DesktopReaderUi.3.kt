package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

internal object DesktopReaderUi {
    private val LocalParallelState = compositionLocalOf<ParallelViewState?> { null }

    // Thickness of the visible divider line.
    private val MenuSpacing = 1.dp

    @Composable
    private fun ParallelDivider(pair: ParallelReaderState, horizontal: Boolean, length: Float) {
        val controller = pair.splitController()
        var handleVisible by remember { mutableStateOf(true) }
        var revision by remember { mutableIntStateOf(0) }
        val dividerHoverSource = remember { MutableInteractionSource() }
        val dividerHovered by dividerHoverSource.collectIsHoveredAsState()
        // Show the handle on activity and hide it again after 4 s unless hovered.
        LaunchedEffect(revision, dividerHovered) {
            handleVisible = true
            // While hovered the handle stays visible. When hover ends, the effect restarts and the
            // 4 s countdown begins again. Any bump to revision cancels the pending delay.
            if (dividerHovered) return@LaunchedEffect
            delay(4_000L)
            handleVisible = false
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .then(if (horizontal) Modifier.width(MenuSpacing).fillMaxHeight() else Modifier.height(MenuSpacing).fillMaxWidth())
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            // This 14 dp hit area is centred over the 1 dp line so it is easier to grab.
            Box(
                modifier = Modifier
                    .then(if (horizontal) Modifier.width(14.dp).fillMaxHeight() else Modifier.height(14.dp).fillMaxWidth())
                    .hoverable(dividerHoverSource)
                    .pointerInput(horizontal, length) {
                        // start and amount are reset on each drag start. The ratio is the start
                        // ratio plus the total drag divided by length, so with length 800 and a
                        // 200 px drag from 0.5 it becomes 0.75. coerceAtLeast(1f) keeps a zero
                        // length from dividing by zero. The pointerInput keys restart this block
                        // when the orientation or length changes.
                        var start = 0.0
                        var amount = 0f
                        detectDragGestures(
                            onDragStart = {
                                start = controller.splitRatio
                                amount = 0f
                                revision += 1
                            },
                            onDrag = { change, delta ->
                                change.consume()
                                amount += if (horizontal) delta.x else delta.y
                                controller.setSplitRatio(start + (amount / length.coerceAtLeast(1f)))
                            },
                            onDragCancel = { controller.cancelZoomTimer() },
                            onDragEnd = { controller.cancelZoomTimer() },
                        )
                    }
                    .pointerInput(Unit) {
                        // A single tap only reveals the handle. A double tap resets the split to
                        // the midpoint. This detector is keyed on Unit, so it is not restarted
                        // when the drag keys change.
                        detectTapGestures(onTap = { revision += 1 }, onDoubleTap = { controller.applySplitRatio(0.5) })
                    }
                    .semantics {
                        // The split is exposed to accessibility as a 0 to 1 progress value.
                        // Setting it moves the divider and reveals the handle.
                        progressBarRangeInfo = ProgressBarRangeInfo(current = controller.splitRatio.toFloat(), range = 0f..1f)
                        setProgress { value ->
                            controller.setSplitRatio(value.toDouble())
                            revision += 1
                            true
                        }
                    }
                    .focusableWithDigitKeys { key -> controller.handleParallelDividerKey(key) { revision += 1 } },
            )
            if (handleVisible) {
                ParallelDividerHandle(pair, horizontal) { revision += 1 }
            }
        }
    }

}
