/*
 * Desktop Compose screens for video playback and import questions. FilmPicture draws the player's
 * current frame, fitted on black, and overlays the subtitle cue for the player's time. The
 * fullscreen FilmView and the picture-in-picture overlay both reuse it. The two views switch
 * through PlaybackController's showFilm and showPictureInPicture calls or through the overlay's
 * back callback. SoundArchiveDialog turns an ImportStep into one button per MediaKind, and
 * dismissing, cancelling or picking a kind each ends in a call to that step's reply callback.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.ImportDetector.MediaKind
import androidx.compose.material3.Text

/**
 * Live video frame with the current subtitle cue styled per the user's settings.
 * `ar` is derived from the frame as width/height.
 */
@Composable
internal fun FilmPicture(player: AudioPlayer, playback: PlaybackController, modifier: Modifier = Modifier) {
    val appState = LocalAppState.current
    // When no frame is available yet, only the black background and the subtitle layer are drawn,
    // and ar below stays null.
    val img = player.frame
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (img != null) Image(
            bitmap = img, contentDescription = Localizer.localize("Video"),
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
        )

        val style = playback.subtitleCache.style
        // The cue is looked up in the subtitle cache at the player's current time, using the
        // cache's own style.
        val cue = playback.subtitleCache.cueAt(player.time)
        // ar from the image's own intrinsic ratio.
        val ar = img?.let { it.width.toFloat() / it.height }
        // SubtitleWords gets the frame ratio (for example, 1920×1080 gives ar ≈ 1.78) and the font
        // resolved from the style's font setting through the app state.
        SubtitleWords(
            text = cue, style = style, ar = ar,
            font = resolveFontFamily(appState, style.font),
        )
    }
}

/** Fullscreen video view; a click anywhere closes it. */
@Composable
internal fun FilmView() {
    val appState = LocalAppState.current
    val playback = appState.playbackController
    // With no current playback the view renders nothing at all.
    val player = playback.currentPlayback ?: return

    // The view renders only while isLoading is true and isPaused is false; in every other case the
    // composable returns without drawing.
    if (!playback.isLoading || playback.isPaused) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { playback.showFilm(false) },
        contentAlignment = Alignment.Center,
    ) {
        FilmPicture(player = player, playback = playback, modifier = Modifier.fillMaxSize())
        // The button is declared after the picture so it draws on top in the top-right corner. It
        // hides the fullscreen view first and then turns on picture-in-picture. The button handles
        // its own click, so the box's closing click does not fire.
        IconButton(
            onClick = {
                playback.showFilm(false)
                playback.showPictureInPicture(true)
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            content = DesktopMediaComposables.pictureInPictureIcon,
        )
    }
}

/** Picture-in-picture overlay; the controls show while hovered or not playing. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PictureInPictureContent(player: AudioPlayer, playback: PlaybackController, back: () -> Unit) {
    // The hover flag is kept across recompositions: pointer Enter sets it and Exit clears it.
    val isOv = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPointerEvent(PointerEventType.Enter) { isOv.value = true }
            .onPointerEvent(PointerEventType.Exit) { isOv.value = false },
        contentAlignment = Alignment.TopStart,
    ) {
        FilmPicture(player = player, playback = playback, modifier = Modifier.fillMaxSize())
        // The controls also stay visible whenever the player is not running, even without hover.
        // For example, running false shows the row even when isOv is false.
        if (isOv.value || !player.running) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .background(
                        Color.Black.copy(alpha = 0.5f),
                        RoundedCornerShape(18.dp),
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This button jumps back 15 seconds, while the forward button jumps ahead 30.
                IconButton(
                    onClick = { player.skip(-15.0) },
                    content = DesktopMediaComposables.backIcon,
                )
                // The icon and its description both switch on running: Pause shows while playing
                // and Play otherwise.
                IconButton(
                    onClick = { player.togglePlayPause() },
                    content = {
                        Icon(
                            if (player.running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                            if (player.running) Localizer.localize("Pause") else Localizer.localize("Play"),
                            tint = Color.White,
                        )
                    },
                )
                IconButton(
                    onClick = { player.skip(30.0) },
                    content = DesktopMediaComposables.forwardIcon,
                )
                // This button leaves the overlay through the caller's back callback instead of
                // calling the controller directly.
                IconButton(
                    onClick = back,
                    content = DesktopMediaComposables.fullscreenIcon,
                )
            }
        }
    }
}

/**
 * Asks how an archive with several tracks should be imported.
 * Dismissing or cancelling answers with no kind.
 */
@Composable
internal fun SoundArchiveDialog(asking: ImportStep) {
    // The confirm slot is left empty. The choices come from the per-kind buttons in the body, and
    // dismissal or Cancel answer null.
    AlertDialog(
        onDismissRequest = { asking.answer(null) },
        confirmButton = DesktopMediaComposables.noOpLambda,
        dismissButton = {
            TextButton(onClick = { asking.answer(null) }, content = DesktopMediaComposables.cancelButton)
        },
        title = { Text(asking.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // Exactly one track gets the singular text. Otherwise the count fills the
                // placeholder, so 4 gives the "%1$@ tracks" string with 4.
                val trackLabel = if (asking.trackCount == 1) Localizer.localize("1 track")
                else Localizer.localize("%1\$@ tracks", asking.trackCount)
                Text(trackLabel, style = MaterialTheme.typography.bodySmall)
                // There is one button per MediaKind entry, in declaration order, and each answers
                // with its own kind.
                for (kind in MediaKind.entries) {
                    TextButton(onClick = { asking.answer(kind) }) {
                        Text(addAsLabel(kind, asking.trackCount))
                    }
                }
            }
        },
    )
}

/**
 * "Add as …" label for an import kind, including the track count when there is more than one.
 */
private fun addAsLabel(kind: MediaKind, count: Int): String = when (kind) {
    // Audiobook and album include the track count only when it is not 1, while music ignores the
    // count. Because the when is an expression over the enum, a new MediaKind entry needs a branch
    // here.
    MediaKind.audiobook ->
        if (count == 1) Localizer.localize("Add as a New Audiobook")
        else Localizer.localize("Add as a New Audiobook (%1\$@ Tracks)", count)
    MediaKind.album ->
        if (count == 1) Localizer.localize("Add as a New Album")
        else Localizer.localize("Add as a New Album (%1\$@ Tracks)", count)
    MediaKind.music -> Localizer.localize("Add as Music…")
}

/**
 * A question put while files are imported: how the [trackCount] tracks of [title] are to be taken.
 * [answer] hands back the kind chosen, or null when the import is cancelled.
 */
internal class ImportStep(
    val title: String,
    val trackCount: Int,
    private val reply: (MediaKind?) -> Unit,
) {
    /**
     * The chosen kind, or null, is passed unchanged to the reply given at construction.
     */
    fun answer(kind: MediaKind?) = reply(kind)
}
