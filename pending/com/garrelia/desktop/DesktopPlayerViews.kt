package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.media.SourceResolver
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.floor

/** Formats a number of minutes as localized hours and minutes text. */
fun formatHoursMinutes(totalMinutes: Int): String {
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    val parts = mutableListOf<String>()
    if (h > 0) parts.add(if (h == 1) localized("1 hour") else localized("%1$@ hours", h))
    // The minutes part is also added when there are no hours, so 0 gives "0 minutes". 60 gives "1
    // hour" and 61 gives "1 hour, 1 minute".
    if (m > 0 || h == 0) parts.add(if (m == 1) localized("1 minute") else localized("%1$@ minutes", m))
    return parts.joinToString(", ")
}

/** Format a duration as "45 sec" / "2 min" / "1 h 30 min". */
fun formatDurationSeconds(seconds: Double): String {
    if (seconds < 60) return localized("%1$@ sec", Math.round(seconds))
    // Minutes are rounded, so 3570 s gives 59.5, which rounds to 60 and prints "1 h".
    val minutes = Math.round(seconds / 60).toInt()
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) {
        if (m > 0) localized("%1$@ h %2$@ min", h, m) else localized("%1$@ h", h)
    } else {
        localized("%1$@ min", m)
    }
}

private fun Float.trimmedString(): String {
    // 2f gives "2" and 1.5f gives "1.5".
    return if (this == floor(this)) toInt().toString() else toString().trimEnd('0')
}

/**
 * Calls [action] when a secondary pointer button is pressed; a null action leaves the
 * modifier unchanged.
 */
private fun Modifier.pointerInputIfNotNull(
    action: (() -> Unit)?,
): Modifier = if (action == null) this else pointerInput(action) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees the press before child composables do, and the event is not
            // consumed, so children still receive it.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                action()
            }
        }
    }
}

@Composable
private fun backToBook(readerBookID: String): (() -> Unit)? {
    val app = appStateLocal.current
    val playing = PlaylistItemFiles.currentBookAndFile(app)
    val changed = SourceResolver.hasChanged(readerBookID, playing?.first?.id)
    // Keyed on app so the lambda keeps its identity across recompositions; pointerInput(action)
    // uses it as its key and would otherwise restart. Null leaves the cover without a
    // secondary-click handler when the source has not changed.
    return if (changed) remember(app) { { handleCoverAction(app) } } else null
}

@Composable
private fun PlayingPicture(
    player: PlayerState,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val app = appStateLocal.current
    val settings = app.settingsStore
    val frame = player.frame

    // Video frame takes priority.
    if (player.videoEnabled && frame != null) {
        Image(frame, null, modifier.background(Color.Black),
            contentScale = ContentScale.Crop)
        return
    }

    val current = player.tracks.getOrNull(player.trackIndex)
    // More than one track counts as music.
    val music = player.tracks.size > 1
    val record: BookRecord? = settings.currentRecord

    // Any change in these keys reloads the cover: track file, music mode, title, record key or
    // shelf revision.
    val cover = produceState<ImageBitmap?>(
        null,
        current?.file,
        music,
        settings.currentTitle,
        record?.key,
        app.shelfController.revision,
    ) {
        // Loading runs on the IO dispatcher, which keeps it off the UI thread.
        value = withContext(Dispatchers.IO) {
            loadCoverImage(settings, music, current, player, app)
        }
    }

    Box(
        modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        cover.value?.let { bmp ->
            Image(bmp, null, Modifier.fillMaxSize(), contentScale = contentScale)
        } ?: Icon(
            Icons.Outlined.GraphicEq, null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

fun selectLayout(
    width: Float, portrait: Boolean, forChapters: Boolean,
    hasMusicControls: Boolean, showPlaylist: Boolean, wideWin: Boolean,
): PlayerLayoutSpec {
    val candidates = listOf(
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, true,  true,  true),
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, true,  true),
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, false, true),
    )
    // Candidates run from most to fewest enabled flags, and the first whose needed width fits
    // wins. If none fit, the all-false spec is returned without checking its width.
    return candidates.firstOrNull { it.needed <= width }
        ?: buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, false, false)
}
