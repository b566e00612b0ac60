package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text as TextLabel

@Composable
private fun playerBar(
    onBack: (() -> Unit)?,
    state: PlayerState,
    audio: AudioController,
    listener: PlayerState.PlayerStateListener?,
    fallbackTitle: String,
    showActionMenu: MutableState<Boolean>,
    showTrackMenu: MutableState<Boolean>,
    layoutScope: BoxWithConstraintsScope,
) {
    // True with more than one track or more than one marker. The menu check below uses isNotEmpty,
    // so a single marker still earns a chapters button but no step buttons.
    val media = state.tracks.size > 1 || state.markers.size > 1
    // The width is passed as the raw dp value of maxWidth, so the spec is recomputed whenever the
    // bar is resized.
    val spec = selectLayout(
        availableWidth = layoutScope.maxWidth.value,
        hasMenu = onBack != null,
        multi = media,
        multiTracks = state.tracks.size > 1,
        hasMarkers = state.markers.isNotEmpty(),
        video = state.videoEnabled,
    )
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork and title, with the action menu anchored to them.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .width(spec.titleWidth.dp)
                        .pointerInputIfNotNull(onBack?.let { { showActionMenu.value = true } })
                        .clickable { audio.activateSelection() }
                        .onPreviewKeyEvent(MenuKeyFilter(onBack, showActionMenu))
                        .semantics { describePlayerSemantics(listener, fallbackTitle, onBack, this) },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    state.playingPicture(
                        Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                    )
                    // Title line, then a subtitle shown in the error colour while there is a status.
                    Column(modifier = Modifier.weight(1f)) {
                        TextLabel(
                            listener?.title ?: fallbackTitle,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextLabel(
                            buildTitle(state, audio, fallbackTitle),
                            color = if (state.status != null) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                DropdownMenu(
                    expanded = showActionMenu.value && onBack != null,
                    onDismissRequest = { showActionMenu.value = false },
                ) { ActionMenuItem(onBack = onBack, showActionMenu = showActionMenu, scope = this) }
            }
            onBack?.let { back -> IconButton(onClick = back) { StringResources.backIcon() } }
            IconButton(onClick = { state.skipBack() }) { StringResources.skipBackIcon() }
            // Disabled while the state is not active, so play/pause cannot be pressed before
            // playback exists.
            IconButton(onClick = { state.stopPlayback() }, enabled = state.active) { PlayPauseIcon(state) }
            IconButton(onClick = { state.skipForward() }) { StringResources.skipForwardIcon() }
            // This repeats the media test, so the step buttons need both the layout's permission
            // and at least two tracks or markers.
            if (spec.isSteps && (state.tracks.size > 1 || state.markers.size > 1)) {
                IconButton(onClick = { state.nextTrack() }) { StringResources.nextIcon() }
                IconButton(onClick = { state.previousTrack() }) { StringResources.previousIcon() }
            }
            // The weight makes the slider take whatever width the fixed-width title and buttons
            // leave.
            state.placeSlider(Modifier.weight(1f))
            if (spec.isMenus) {
                state.SpeedButton()
                state.sleepButton()
                if (state.tracks.size > 1) state.tracksButton()
                if (state.markers.isNotEmpty()) state.chaptersButton()
            }
            // Both video buttons need a film layout and video enabled; with either off, neither is
            // shown.
            if (spec.isFilm && state.videoEnabled) {
                IconButton(
                    onClick = { showTrackMenu.value = true },
                ) { StringResources.tracksIcon() }
            }
            if (spec.isFilm && state.videoEnabled) {
                IconButton(onClick = { audio.enableFilter() }) { StringResources.filterIcon() }
            }
            IconButton(onClick = { audio.enableRepeat() }) { StringResources.repeatIcon() }
            IconButton(onClick = { audio.resetFilters() }) { StringResources.resetIcon() }
        }
    }
}
