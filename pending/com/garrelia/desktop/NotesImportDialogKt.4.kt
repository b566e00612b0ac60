package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.material3.Text as AppText

/**
 * A flag that is missing, not a primitive, or any value other than "true" leaves the entry
 * counted.
 */
private fun summaryText(item: ChooserItem): String {
    // Entries flagged "removed" are not counted.
    val kept = item.file.annotations.count { (it["removed"] as? JsonPrimitive)?.content != "true" }
    // Null when the file has no book, so the line gets no suffix; with authors A and B it reads
    // "Title — A, B".
    val bookTitle = item.file.book?.let { info ->
        if (info.authors.isEmpty()) info.title else "${info.title} — ${info.authors.joinToString(", ")}"
    }
    var line = Localizer.localize("%1\$@ notes and highlights", kept)
    bookTitle?.let { line += " · $it" }
    return line
}

@Composable
private fun CheckLine(text: String, icon: ImageVector?, tint: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon has no description because the text beside it carries the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
        }
        // Without an icon the tint is ignored and the text uses onSurfaceVariant.
        AppText(text, color = if (icon != null) tint else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
