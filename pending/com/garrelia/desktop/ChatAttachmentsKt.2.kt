package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.readers.ReadersAttachment
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import com.garrelia.core.readers.MessageRefParser
import com.garrelia.core.readers.ChatCommand
import com.garrelia.core.readers.MessageTarget
import java.io.File
import javax.imageio.ImageIO
import androidx.compose.material3.Text as TextLabel

suspend fun AppState.sendFile(
    file: File,
    target: MessageTarget,
    onProgress: (Double) -> Unit,
): ReadersMessage? {
    val mime = probeMimeType(file)
    // A null MIME type counts as not an image, so the file is sent with the "file" intent.
    val isImage = mime?.startsWith("image/") == true
    val dims: Pair<Int, Int>? = if (isImage) {
        runCatching {
            // ImageIO.read returns null for formats it cannot decode, and runCatching turns read
            // errors into null. Either way the file is still sent as a photo, just without width
            // and height.
            val image = ImageIO.read(file) ?: return@runCatching null
            image.width to image.height
        }.getOrNull()
    } else null
    val attachment = ReadersAttachment(
        name = file.name,
        mime = mime,
        width = dims?.first,
        height = dims?.second,
    )
    return readers.messages.send(
        intent = if (isImage) "photo" else "file",
        attachment = attachment,
        files = listOf(file),
        text = "",
        target,
        onProgress,
    )
}

/**
 * A null size gives an empty string; sizes are formatted with a base of 1024.
 */
private fun formatSize(size: Long?): String =
    size?.let { ReaderMessageFormatter().formatSize(size) }.orEmpty()

@Composable
fun MessageWords(
    message: ReadersMessage,
    color: Color,
    open: (ReadersMessageRef) -> Unit,
) {
    // Chat commands are shown as an italic action line: "<author> <action>"
    val command = ChatCommand.actionText(message.text)
    if (command != null) {
        // Author falls back from the sender to the current user, then to the localized "You".
        val author = message.from?.name
            ?: LocalAppState.current.readers.currentUser?.name
            ?: Localizer.localize("You")
        TextLabel(
            text = "$author $command",
            color = color,
            fontStyle = FontStyle.Italic
        )
        return
    }
    val refs = message.refs.orEmpty()
    // With no refs the text is shown as is, without building an annotated string.
    if (refs.isEmpty()) {
        TextLabel(text = message.text, color = color)
        return
    }
    val annotated = AnnotatedString.Builder()
    MessageRefParser.splitByRefs(message.text, refs).forEach { (segment, ref) ->
        if (ref == null) {
            annotated.append(segment)
            return@forEach
        }
        val linkStyle = SpanStyle(
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
        // Keyed on open and ref, so the same listener is kept across recompositions until either
        // one changes.
        val clickable = remember(open, ref) {
            LinkInteractionListener { link ->
                dispatchLinkClick(open, ref, link)
            }
        }
        annotated.pushLink(
            LinkAnnotation.Clickable(
                tag = ref.text,
                styles = TextLinkStyles(linkStyle),
                linkInteractionListener = clickable,
            )
        )
        // The pop sits in finally so every pushLink is always closed, even if append throws;
        // otherwise the rest of the text would stay inside this link.
        try {
            annotated.append(segment)
        } finally {
            annotated.pop()
        }
    }
    TextLabel(
        text = annotated.toAnnotatedString(),
        color = color,
    )
}

@Composable
fun SuggestionBar(
    items: List<Pair<String, String>>,
    chosen: (item: Int) -> Unit,
) {
    // Capped at 220dp tall, so longer suggestion lists scroll.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        suggestionItems(items, chosen, this)
    }
}

@Composable
fun ChatCommandsDialog(
    commands: List<ChatCommand>,
    dismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        title = {
            ChatAttachmentsComposables.currentInstance.CommandsLabel()
        },
        text = {
            ChatCommandsList(commands)
        },
        confirmButton = {
            ChatCommandsCloseButton(dismiss)
        },
    )
}
