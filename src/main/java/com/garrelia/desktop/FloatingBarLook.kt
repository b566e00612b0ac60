package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Receives the root-space bounds of named floating UI elements. Leaving it
 * null turns reporting off.
 */
val LocalBoundsReporter = staticCompositionLocalOf<((String, Rect) -> Unit)?> { null }

/** Reports [name]'s root-space bounds to [LocalBoundsReporter], if one is provided. */
@Composable
fun Modifier.reportedAs(name: String): Modifier {
    // Without a reporter the modifier is returned unchanged and no positioning callback is added.
    val reporter = LocalBoundsReporter.current ?: return this
    // Remembered per reporter and name, so recomposition reuses the same callback.
    val onPositioned: (LayoutCoordinates) -> Unit = remember(reporter, name) {
        { coordinates -> reporter(name, coordinates.boundsInRoot()) }
    }
    // Fires again whenever the element's position in the window may have changed, reporting its
    // bounds in root coordinates.
    return onGloballyPositioned(onPositioned)
}

/**
 * A translucent floating-bar surface: [fill] at 96% of its alpha, a hairline
 * [ink] edge at 14% alpha, a shadow of [elevation], clipped to [shape], with
 * its bounds reported as [name].
 */
@Composable
fun Modifier.floatingBar(
    name: String,
    fill: Color,
    ink: Color,
    shape: Shape,
    elevation: Dp = FloatingBarDefaults.elevation,
): Modifier = reportedAs(name)
    .shadow(
        elevation,
        shape,
        ambientColor = FloatingBarDefaults.scrimColor,
        spotColor = FloatingBarDefaults.scrimColor,
    )
    .clip(shape)
    .background(fill.copy(alpha = 0.96f * fill.alpha))
    .border(Dp.Hairline, ink.copy(alpha = 0.14f), shape)

/** The floating bars' shadow: how high they float and the colour the shadow takes. */
object FloatingBarDefaults {
    val elevation: Dp = 6.dp
    val scrimColor: Color = Color.Black.copy(alpha = 0.35f)
}

/** The inks of the reader's floating chrome. */
object ChromeColors {
    /** A quieter ink for secondary lines: [ink] two thirds of the way from [fill]. */
    fun secondaryInk(ink: Color, fill: Color): Color = lerp(fill, ink, 0.66f)
}
