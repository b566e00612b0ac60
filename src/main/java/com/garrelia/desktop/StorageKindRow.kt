/*
 * Lays out one cache category in a column capped at 600dp wide, handing the label, the caller's
 * value and the open callback on to linkRow.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.store.CacheStore
import androidx.compose.material3.Text

// A storage kind's label and value, followed by its description in a smaller, muted style.
@Composable
internal fun kindRow(kind: CacheStore.CacheCategory, value: String, open: () -> Unit) = Column(Modifier.widthIn(max = 600.dp)) {
    // The open callback is passed through unchanged, so whatever action it performs is decided by
    // the caller of kindRow.
    linkRow(kind.label, value = value, open = open)
    // The 4dp start padding indents the description slightly, and the 6dp bottom padding adds
    // space after this row.
    Text(kind.description, Modifier.padding(start = 4.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
