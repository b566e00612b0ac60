package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReaderMessageFormatter
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun incomingDeviceBooksSection() {
    val appState = LocalAppState.current
    val manager = appState.markupCache.deviceSend
    val formatter = remember { ReaderMessageFormatter() }
    appState.markupCache.observeChanges()
    val devices = manager.devices
    // No devices means no header, no rows, no limit line and no divider; the whole section is
    // absent.
    if (devices.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Text(
            Localizer.localize("From Your Devices"),
            style = MaterialTheme.typography.titleMedium,
        )

        devices.forEach { book ->
            val handled = book.id in manager.handledIds
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().semantics {
                    book.applyTakeDeclineActions(manager, appState)
                },
            ) {
                // Keyed by book id, so each cover is decoded once per book, not on every
                // recomposition. New cover bytes under the same id keep the old image.
                val coverImage = remember(book.id) {
                    // Bytes that fail to decode give null instead of throwing during composition.
                    // The row then shows the icon.
                    book.coverBytes?.let { bytes ->
                        runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
                    }
                }
                if (coverImage != null) {
                    Image(
                        bitmap = coverImage,
                        contentDescription = null,
                        modifier = Modifier.width(40.dp).height(58.dp),
                    )
                } else {
                    // Same 40dp width as the cover, so titles line up whether or not a cover
                    // decoded.
                    Icon(Icons.Outlined.MenuBook, contentDescription = null, modifier = Modifier.width(40.dp), tint = MaterialTheme.colorScheme.primary)
                }
                // The weight gives the text column the width left after the 40dp cover and the
                // 12dp spacing.
                Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                    Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 3)
                    // listOfNotNull drops the server-expiry part when sentAt is null, so the
                    // caption has two parts instead of three.
                    val captionParts = listOfNotNull(
                        Localizer.localize("From %1\$@", book.from.name),
                        formatter.formatSize(book.size),
                        book.sentAt?.let { Localizer.localize("on the server until %1\$@", formatter.formatTime(it)) },
                    )
                    Text(
                        captionParts.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = mutedColor(),
                    )
                    Row {
                        if (handled) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            TextButton(onClick = { book.launchTakeNow(manager, appState) }) {
                                Text(R.DeviceBookActions.takeNow)
                            }
                            TextButton(onClick = { book.launchDecline(manager, appState) }) {
                                Text(R.DeviceBookActions.decline)
                            }
                        }
                    }
                }
            }
        }

        Text(
            formatter.formatOpenLimit(manager.maxBooks),
            style = MaterialTheme.typography.bodySmall,
            color = mutedColor(),
        )
        HorizontalDivider()
    }
}
