package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

// Segmented control: a row of clickable labelled options, one of which is selected.
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    spoken: (T) -> String? = { null },
    onSelect: (T) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // An empty options list still draws the bare tinted track.
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(cs.onSurface.copy(alpha = 0.08f))
            .padding(2.dp),
    ) {
        for ((value, label) in options) {
            // Selection is by equality. If selected matches no option, nothing is highlighted, and
            // duplicate values all show as selected.
            val isSel = value == selected
            // Weight 1f gives every option an equal share of the track whatever its label length.
            // The 7dp corners are the track's 9dp minus its 2dp padding, so the pill's curve
            // follows the track's.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(7.dp))
                    // The raised pill marks the current choice.
                    .background(if (isSel) cs.surface else Color.Transparent)
                    .clickable { onSelect(value) }
                    // Announce the option's spoken description, if it has one.
                    .semantics { spoken(value)?.let { contentDescription = it } }
                    .padding(vertical = 5.dp),
            ) {
                // Kept to one line because the track is fixed at 32dp high.
                Text(
                    text = label,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
