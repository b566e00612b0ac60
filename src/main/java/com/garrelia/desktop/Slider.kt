package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.material3.ExperimentalMaterial3Api

/** The sliders' look and keyboard steps, under the name the slider reads them by. */
private typealias SliderSpecs = SliderDefaults

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    keyStep: Float? = null,
    interactionSource: MutableInteractionSource? = null,
) {
    // A caller's source is reused so its observers see the same hover, focus, drag and press
    // states.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    val dragged by source.collectIsDraggedAsState()
    val pressed by source.collectIsPressedAsState()
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below one half is treated as a dark theme.
    val dark = scheme.surface.luminance() < 0.5f
    val accent = scheme.primary
    val rest = SliderSpecs.starTint(dark)
    // Keyboard stepping: a handled key-down moves the value and consumes the event.
    val onKey: (KeyEvent) -> Boolean = { event ->
        if (!enabled || event.type != KeyEventType.KeyDown) false else {
            val next = SliderSpecs.stepSliderValue(
                event.key, value, valueRange, steps, keyStep
            )
            // A null step means the key is not a slider key, so the event is passed on.
            if (next == null) false else {
                // At a bound the key is still consumed but no callbacks fire.
                if (next != value) {
                    onValueChange(next)
                    // A key press is a whole adjustment, so it is reported as finished at once.
                    onValueChangeFinished?.invoke()
                }
                true
            }
        }
    }
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onKeyEvent(onKey)
            .then(if (enabled) Modifier.hoverable(source) else Modifier),
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        interactionSource = source,
        thumb = { state ->
            sliderKnob(
                enabled = enabled,
                // The shadow lifts on hover, drag or press; the ring marks focus.
                lifted = enabled && (hovered || dragged || pressed),
                ringed = enabled && focused,
                ring = accent.copy(alpha = if (dark) 0.85f else 0.55f),
                // A disabled knob blends toward the surface.
                face = if (enabled) Color.White else lerp(Color.White, scheme.surface, 0.3f),
            )
        },
        track = { state -> sliderTrack(state, if (enabled) accent else accent.copy(alpha = 0.35f), if (enabled) rest else rest.copy(alpha = rest.alpha * 0.6f)) },
    )
}

/**
 * The slider knob: a filled circle with a thin border over a soft drop shadow.
 * The focus ring is drawn behind the fill circle.
 */
@Composable
private fun sliderKnob(
    enabled: Boolean,
    lifted: Boolean,
    ringed: Boolean,
    ring: Color,
    face: Color,
) {
    Box(
        modifier = Modifier
            .size(SliderSpecs.iconSize)
            .drawBehind { drawKnob(lifted, enabled, ringed, ring, this) }
            .background(face, CircleShape)
            .border(0.5.dp, Color.Black.copy(alpha = if (enabled) 0.14f else 0.08f), CircleShape),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun sliderTrack(state: SliderState, accent: Color, rest: Color) {
    val span = (state.valueRange.endInclusive - state.valueRange.start)
    // A zero or inverted range would divide by zero, so the rail shows empty; values outside the
    // range are clamped to 0..1.
    val fraction = if (span <= 0f) 0f else
        ((state.value - state.valueRange.start) / span).coerceIn(0f, 1f)
    Canvas(Modifier.fillMaxWidth().height(SliderSpecs.spacing)) {
        drawTrack(rest, accent, fraction, this)
    }
}

/**
 * Draws the knob's drop shadow, stronger when lifted and fainter when
 * disabled, and, when ringed, a stroked ring around the knob.
 */
private fun DrawScope.drawKnob(lifted: Boolean, enabled: Boolean, ringed: Boolean, ring: Color, scope: DrawScope) {
    with(scope) {
        // Using the smaller side keeps the circle inside a non-square box.
        val r = size.minDimension / 2f
        val c = Offset(size.width / 2f, size.height / 2f)
        val blur = (if (lifted) 4.dp else 3.dp).toPx() // shadow extent past the rim
        val down = (if (lifted) 1.5.dp else 1.dp).toPx() // drop offset
        val a = if (!enabled) 0.10f else if (lifted) 0.26f else 0.20f
        // Soft drop shadow: a radial fall-off hard against the rim, fading out.
        val cd = c + Offset(0f, down)
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color.Black.copy(alpha = a),
                (r - 1.dp.toPx()) / (r + blur) to Color.Black.copy(alpha = a),
                1f to Color.Transparent,
                center = cd, radius = r + blur,
            ),
            radius = r + blur, center = cd,
        )
        // Focus ring around the knob.
        if (ringed) {
            // The stroke is centered on its radius, so the 3dp ring covers r + 1.5dp to r + 4.5dp,
            // leaving a 1.5dp gap outside the rim.
            drawCircle(color = ring, radius = r + 3.dp.toPx(), center = c, style = Stroke(width = 3.dp.toPx()))
        }
    }
}

/**
 * Rail with round caps: the inactive colour fills the whole rail, the active
 * colour overlays from the start to the thumb center. Both extend by half the
 * knob size past the canvas edges.
 */
private fun DrawScope.drawTrack(
    rest: Color,
    accent: Color,
    progress: Float, // 0..1 the thumb center sits at
    scope: DrawScope,
) {
    with(scope) {
        val capHalf = SliderSpecs.iconSize.toPx() / 2f // half the knob size
        val corner = CornerRadius(size.height / 2f, size.height / 2f)
        // The inactive rail reaches capHalf past both canvas edges so its round caps sit under the
        // knob at either end.
        drawRoundRect(rest, Offset(-capHalf, 0f), Size(size.width + 2 * capHalf, size.height), corner)
        // Starting at -capHalf with width `width * progress + capHalf` ends the active rail at the
        // thumb center; with width 200, progress 0.25 and capHalf 10 it spans -10..50.
        drawRoundRect(accent, Offset(-capHalf, 0f), Size(size.width * progress + capHalf, size.height), corner)
    }
}
