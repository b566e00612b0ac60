package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.material3.Text as TextLabel

// A title and caption above a slider whose value is snapped to the step when it changes.
@Composable
fun SliderLine(
    title: String, value: Double,
    range: ClosedFloatingPointRange<Double>, step: Double,
    caption: String, onChange: (Double) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Weight 1 lets the title take the spare width, pushing the caption to the row's end.
            TextLabel(title, modifier = Modifier.weight(1f))
            TextLabel(caption, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        // Worked snap: with range 0.5..3.0 and step 0.25, a drag to 1.38 gives (0.88 / 0.25) =
        // 3.52, rounded to 4, so 1.5; results are clamped into the range.
        Slider(
            value = value.toFloat(),
            onValueChange = { v ->
                // Snap onto the lattice anchored at the range start with step spacing.
                val snapped = (range.start + ((v - range.start) / step).roundToInt() * step).coerceIn(range)
                if (snapped != value) {
                    // Fires only when the snapped value differs from the current one, so small
                    // drags within one step send no repeated callbacks.
                    onChange(snapped)
                }
            },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            step = step.toFloat(),
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .semantics { contentDescription = title },
        )
    }
}
