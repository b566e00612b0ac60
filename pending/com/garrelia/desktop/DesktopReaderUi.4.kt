package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Falls back to noParallelState() when no provider is above the reader, so reading this local
 * outside a provider gets that default instead of failing.
 */
val LocalParallelState: ProvidableCompositionLocal<ParallelState> = compositionLocalOf { noParallelState() }

/**
 * Pill-shaped handle between the two reading panes. Its content is stacked in a column
 * when [horizontal] is set, otherwise laid out in a row.
 */
@Composable
private fun renderHandle(session: ReaderSession, horizontal: Boolean, onTouched: () -> Unit) {
    val reader = session.reader
    // Clip comes before background so the fill takes the pill shape; RoundedCornerShape(50) is 50
    // percent, giving fully round ends. Padding after background keeps the inset inside the
    // coloured area.
    val modifier = Modifier
        .clip(RoundedCornerShape(50))
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(4.dp)
    if (horizontal) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ParallelHandleButton(reader, onTouched, session)
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParallelHandleButton(reader, onTouched, session)
        }
    }
}
