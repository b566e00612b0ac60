package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.HighlightsJson
import com.garrelia.core.notes.NoteFileDetector
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.material3.Text

// Contenido adjunto de un mensaje del chat según su `kind`: préstamo, sondeo, foto,
// fichero/nota de voz (con "Guardar") y libro compartido con su portada en base64.
@Composable
fun MessageAttachment(message: ReadersMessage, chat: MessageTarget, onColor: Color) {
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    val attachment = message.attachment ?: return
    // El servidor ya no conserva ninguno de los ficheros del mensaje.
    val lostOnServer = message.filesAvailable == false && (message.files ?: emptyList()).none { it.onServer }

    // Kinds not listed here render nothing.
    when (message.kind) {
        "loan" -> attachment.loan?.let { LoanCard(it, attachment.title, attachment.event) }

        "poll" -> // El sondeo solo se muestra dentro de un grupo.
            if (chat is MessageTarget.Group) {
                PollView(message, chat.groupId, onColor)
            }

        "photo" -> {
            // Keyed by message id, so the file is loaded again only when the message changes. The
            // state stays null while loading, when no file comes back and when decoding fails, and
            // each case shows the text branch.
            val image = produceState<ImageBitmap?>(null, message.messageId) {
                val file = appState.loadAttachmentFile(message)
                value = file?.let {
                    withContext(Dispatchers.IO) {
                        runCatching { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }.getOrNull()
                    }
                }
            }.value

            if (image == null) {
                Text(
                    when {
                        message.isFilesExpired -> Localizer.localize("Photo expired")
                        lostOnServer -> Localizer.localize("No longer on the server")
                        else -> Localizer.localize("Photo\u2026")
                    },
                    color = onColor
                )
            } else {
                Image(
                    bitmap = image,
                    contentDescription = attachment.name ?: Localizer.localize("Photo"),
                    modifier = Modifier.width(280.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.FillWidth
                )
            }
        }

        "file", "voice" -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column {
                    Text(if (message.kind == "voice") Localizer.localize("Voice message") else attachment.name ?: Localizer.localize("A file"), color = onColor, fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            message.isFilesExpired -> Localizer.localize("File expired")
                            lostOnServer -> Localizer.localize("No longer on the server")
                            else -> formatSize(attachment.size)
                        },
                        color = onColor.copy(alpha = 0.8f)
                    )
                }
                // Only server loss hides "Save"; expired files still show the button.
                if (lostOnServer == false) {
                    TextButton(onClick = { launchChatSend(scope, appState, message, index = 0, accept = attachment.name ?: "") }) {
                        Text(Localizer.localize("Save"))
                    }
                }

                // Si es un fichero de notas, ofrece el libro de la biblioteca al que pertenecen.
                if (!message.mine && !lostOnServer && !message.isFilesExpired) {
                    val fileName = attachment.name
                    // Any ".json" name qualifies, not only detected highlight files; content that
                    // fails to parse is dropped further down.
                    val isNotesFile = fileName != null &&
                        (NoteFileDetector.isHighlightsFile(fileName) || fileName.endsWith(".json", ignoreCase = true))

                    if (isNotesFile) {
                        // Descargamos los bytes y buscamos el libro de la primera entrada de notas.
                        val parsed = produceState<Pair<BookRecord, ByteArray>?>(null, message.messageId) {
                            val file = appState.loadAttachmentFile(message)
                            val bytes = file?.let { withContext(Dispatchers.IO) { runCatching { it.readBytes() }.getOrNull() } }
                            // Only the first highlights entry picks the book. An empty list, a
                            // parse error or a failed read leaves the state null and shows no
                            // button.
                            value = bytes?.let { b ->
                                runCatching { HighlightsJson.parseHighlights(b) }.getOrNull()
                                    ?.firstOrNull()
                                    ?.let { mergeBookRecords(appState, it) }
                                    ?.let { rec -> Pair(rec, b) }
                            }
                        }.value

                        // Botón con el libro encontrado.
                        if (parsed != null) {
                            Button(onClick = { importBookBytes(appState, parsed.second) }) {
                                OpenBookRow(parsed.first)
                            }
                        }
                    }
                }
            }
        }

        "book", "bookfile" -> {
            val book = attachment.book
            if (book != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Keyed by the cover string, so base64 decoding reruns only when the cover
                    // changes. Malformed data yields null and the row shows text without a cover.
                    val image = remember(book.cover) {
                        book.cover?.let { base64 ->
                            runCatching {
                                // The MIME decoder ignores line breaks inside the base64 text.
                                SkiaImage.makeFromEncoded(
                                    Base64.getMimeDecoder().decode(base64)
                                )
                                    .toComposeImageBitmap()
                            }.getOrNull()
                        }
                    }

                    if (image != null) {
                        Image(bitmap = image, contentDescription = null, modifier = Modifier.width(54.dp))
                    }

                    Column(
                        modifier = Modifier.width(220.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(book.title, color = onColor, fontWeight = FontWeight.SemiBold)
                        Text(book.authors.joinToString(", "), color = onColor.copy(alpha = 0.8f))

                        // Ficheros del libro en el servidor.
                        bookFileLines(message, onColor)
                    }
                }
            }
        }
    }
}
