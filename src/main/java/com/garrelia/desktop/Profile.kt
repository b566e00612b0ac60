/*
 * Shows a short privacy note: a heading row with a hand icon and a bold title, then a smaller
 * paragraph on what the server stores. The paragraph is translated first; then every "15" in the
 * translated text becomes the configured shared-book count. A transfer note built from the
 * device-book hours, or 8 when that setting is null, follows after a blank line. Both numbers come
 * from ReadersRules.current.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.readers.ReadersRules
import kotlin.text.replace
import androidx.compose.material3.Text

private val accentColor2 = Color(0xFF5856D6)

/**
 * Takes no parameters, so the note changes only through the translations and the current rules.
 */
@Composable
fun ServerKeepsNote() {
    // The 6 dp spacing separates the heading row from the paragraph.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Centering keeps the 18 dp icon level with the title text.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null description marks the icon as decorative, so accessibility services announce
            // only the title.
            Icon(
                imageVector = Icons.Outlined.PanTool,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // translate is the imported alias for Localizer.localize.
            Text(
                text = translate("What the server keeps"),
                fontWeight = FontWeight.SemiBold
            )
        }
        // The text names 15 books; the configured count replaces it.
        Text(
            text = translate(
                "Your name, icon, address and password (as a hash). The last 15 books you opened and 15 on your " +
                    "Want to Read (title, authors, a small cover), and your reactions to books. The address you " +
                    "connect from and the city it is in. Your friends and your messages. Which notifications you want, " +
                    "and each device's token for them. Books you lend go straight from your phone to your friend's: " +
                    "the server only passes on how the two connect. Nothing else about your libraries."
            ).replace("15", ReadersRules.current.sharedBooks.toString()) +
                "\n\n" + ReaderMessageFormatter().formatTransferNote(ReadersRules.current.deviceBookHours ?: 8),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
