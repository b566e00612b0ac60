package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * Defaults to null, so readers outside a provider get null and must handle a missing state.
 */
val LocalParallelState: ProvidableCompositionLocal<ParallelState?> = compositionLocalOf { null }

@Composable
private fun LanguagesBar(pair: ReaderSessionState, modifier: Modifier) {
    // Nothing to show without a status text
    val s = pair.pageProvider.statusText() ?: return
    // Modifier order matters here: the 72dp bottom padding sits outside the clipped background as
    // a margin, while the 14dp padding after background insets the content inside it.
    Column(
        modifier = modifier
            .padding(bottom = 72.dp)
            .width(460.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextLabel(text = s, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // While a fetch runs, the refresh and remove buttons are replaced by a label, so
            // neither action can start until the fetch finishes.
            if (pair.pageProvider.isFetching()) {
                TextLabel(Localizer.localize("Fetching…"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                TextButton(onClick = { refreshPairViews(pair) }) { TextLabel(Localizer.localize("Refresh languages")) }
                TextButton(onClick = { disposePairSession(pair) }) { TextLabel(Localizer.localize("Remove")) }
            }
        }
    }
}
