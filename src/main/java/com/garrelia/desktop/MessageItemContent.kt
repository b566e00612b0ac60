/*
 * Renders one message of a lazy list as a column: for a message with a sender, a clickable header
 * row with the sender's name, a separator and an optional timestamp, then the message text, then
 * an attachment aimed at that sender. The class holds the message list and the dispatcher, and
 * renderItem picks its message by index, so callers must pass an index within the list.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ReadersMessage
import androidx.compose.material3.Text

class MessageItemContent(
    private val messages: List<ReadersMessage>,
    private val dispatcher: ActionDispatcher,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // List indexing throws IndexOutOfBoundsException when index is outside the list.
        val message = this.messages[index]
        val from = message.from
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (from != null) {
                // The click handler is a SendRequestAction kept by remember, so it is rebuilt only
                // when the dispatcher or sender changes.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(
                        onClick = remember(this@MessageItemContent.dispatcher, from) {
                            SendRequestAction(this@MessageItemContent.dispatcher, from)
                        }
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReaderName(from.name, fontWeight = FontWeight.SemiBold)
                    Text("  ›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The weighted spacer takes the leftover width, pushing the timestamp to the
                    // row's right edge.
                    Spacer(modifier = Modifier.weight(1f).width(8.dp))
                    // A message without a send time shows no timestamp.
                    message.at?.let { sentAt ->
                        Text(
                            ReactionFormatter.formatTimestamp(sentAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            MessageWords(message, MaterialTheme.colorScheme.onSurface, remember { MessageRefSink })
            if (from != null) {
                // The attachment target is built from the sender's id, so messages without a
                // sender get no attachment.
                MessageAttachment(message, MessageTarget.Friend(from.id), MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}
