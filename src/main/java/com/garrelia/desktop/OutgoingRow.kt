/*
 * Renders one row of the outgoing message queue in a Compose desktop UI. The row is a
 * right-aligned bubble whose tint depends on whether a failure reason is set, followed by a status
 * area chosen from the message's send state. OutgoingRow lays out the row and hands the inside of
 * the bubble to OutgoingContent, which picks a view for each content kind and decodes photo files
 * off the main thread. The row only forwards taps on its two buttons to the given callbacks; the
 * caller decides what retry and removal do.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.OutgoingMessage
import com.garrelia.core.readers.ReactionFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readBytes
import androidx.compose.material3.Text

/// A queued outgoing message. Pending ones show their progress; failed
/// ones show the reason with Send as again / Delete; delivered ones show
/// no status below the bubble.
@Composable
fun OutgoingRow(
    entry: OutgoingMessage,
    again: () -> Unit,
    delete: () -> Unit,
) {
    // Read once so the bubble and the status texts use the same theme colors.
    val colorScheme = MaterialTheme.colorScheme
    // The 60dp start padding plus End alignment pushes outgoing bubbles to the right edge and
    // leaves a gap on the left.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 60.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The user's message - primary-tinted, error-tinted once sending failed.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .clip(RoundedCornerShape(16.dp))
                .background((if (entry.failureReason != null) colorScheme.error else colorScheme.primary).copy(alpha = 0.75f))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bubble content is drawn in every send state; only the status area below it
            // changes.
            OutgoingContent(entry.preview)
        }
        // The bubble tint above is based on failureReason, while this status area is based on
        // state, so the two are read independently.
        when (val s = entry.state) {
            is OutgoingMessage.SendState.Sent -> Unit
            is OutgoingMessage.SendState.Failed -> {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    Text(Localizer.localize("Not Delivered"), color = colorScheme.error, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Text(s.why, color = colorScheme.onSurfaceVariant, textAlign = TextAlign.End, style = MaterialTheme.typography.labelSmall)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Delete comes first and uses the error color; each button only invokes
                        // its lambda.
                        TextButton(onClick = delete) { Text(Localizer.localize("Delete"), color = colorScheme.error) }
                        TextButton(onClick = again) { Text(Localizer.localize("Send as again")) }
                    }
                }
            }
            is OutgoingMessage.SendState.Sending -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Copied to a local val so the smart cast to non-null holds inside the branch.
                    val share = s.share
                    if (share != null) {
                        // The lambda form of progress lets the indicator read the value when it
                        // draws.
                        LinearProgressIndicator(progress = { share.toFloat() }, modifier = Modifier.width(90.dp))
                        // share is treated as a fraction, so 0.42 becomes 42; toInt truncates, so
                        // 0.999 shows 99 rather than 100.
                        Text(Localizer.localize("%1\$@%", (share * 100).toInt()), style = MaterialTheme.typography.labelSmall, color = colorScheme.onSurfaceVariant)
                    } else {
                        // When no share is known, an indeterminate spinner replaces the progress
                        // bar.
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(12.dp))
                        Text(Localizer.localize("Sending…"), style = MaterialTheme.typography.labelSmall, color = colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun OutgoingContent(content: OutgoingMessage.MessageContent) {
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    // Each content kind maps to one view. Voice length is shown as minutes:seconds from the
    // truncated seconds, so 125.7 shows as 2:05.
    when (content) {
        is OutgoingMessage.MessageContent.Words -> Text(content.text, color = onPrimary)
        is OutgoingMessage.MessageContent.File -> {
            // A size of zero or less drops the size suffix and leaves only the file name.
            val label = if (content.size > 0L) "${content.name} · ${ReactionFormatter.formatFileSize(content.size)}" else content.name
            Text(label, color = onPrimary)
        }
        is OutgoingMessage.MessageContent.Voice ->
            Text("${Localizer.localize("Voice Message")} ${"%d:%02d".format(content.seconds.toInt() / 60, content.seconds.toInt() % 60)}", color = onPrimary)
        is OutgoingMessage.MessageContent.Book -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(content.title, color = onPrimary)
            // The authors line is left out when the list is empty; otherwise the names are joined
            // with commas.
            if (content.authors.isNotEmpty()) {
                Text(content.authors.joinToString(", "), color = onPrimary, style = MaterialTheme.typography.labelSmall)
            }
        }
        is OutgoingMessage.MessageContent.Photo -> {
            // produceState starts at null and restarts its loader whenever content.file changes,
            // so a reused row picks up a new photo.
            val img by produceState<ImageBitmap?>(null, content.file) {
                value = withContext(Dispatchers.IO) {
                    // Any read or decode failure becomes null instead of throwing, which leads to
                    // the text fallback below.
                    runCatching {
                        org.jetbrains.skia.Image.makeFromEncoded(content.file.readBytes()).toComposeImageBitmap()
                    }.getOrNull()
                }
            }
            // The "Photo" label shows both while decoding is still running and after it failed; a
            // decoded image is capped at 280dp in each direction.
            img?.let {
                Image(
                    bitmap = it,
                    contentDescription = Localizer.localize("Photo"),
                    modifier = Modifier.widthIn(max = 280.dp).heightIn(max = 280.dp).clip(RoundedCornerShape(10.dp)),
                )
            } ?: Text(Localizer.localize("Photo"), color = onPrimary)
        }
    }
}
