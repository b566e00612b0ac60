package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.media.AudioChapter

// Opens the chapters menu
private fun openChapterMenu(isOpen: MutableState<Boolean>) {
    isOpen.value = true
}

// Closes the chapters menu
private fun closeChapterMenu(isOpen: MutableState<Boolean>) {
    isOpen.value = false
}

// One menu entry per chapter: title on the left, start time on the right
@Composable
private fun ColumnScope.ChapterMenuContent(
    player: AudioPlayer,
    isOpen: MutableState<Boolean>,
) {
    player.chapters.forEachIndexed { index, chapter ->
        DropdownMenuItem(
            text = { ChapterTitleText(chapter, index, player) },
            onClick = { selectChapter(player, chapter, isOpen) },
            trailingIcon = { ChapterDurationText(chapter) },
        )
    }
}

// Chapter title, or a numbered fallback; the current chapter is shown in semi-bold
@Composable
private fun ChapterTitleText(chapter: AudioChapter, index: Int, player: AudioPlayer) {
    // Indices start at 0, so the fallback numbers from 1: index 0 gives "Chapter 1".
    val title = chapter.title ?: localized("Chapter %1$@", index + 1)
    val currentIndex = player.currentChapterIndex
    PlayerText(
        title,
        fontWeight = if (currentIndex != null && index == currentIndex) FontWeight.SemiBold else null,
    )
}

private fun selectChapter(player: AudioPlayer, chapter: AudioChapter, isOpen: MutableState<Boolean>) {
    isOpen.value = false
    player.seekTo(chapter.start)
}

@Composable
private fun ChapterDurationText(chapter: AudioChapter) {
    // Shows the chapter's start time, despite the function name.
    PlayerText(
        AudioPlayer.formatTime(chapter.start),
        style = MaterialTheme.typography.labelSmall,
    )
}

private fun restorePlayerBar(playback: PlaybackController) {
    playback.setMinimized(false)
}

private fun setPlayerBarDescription(title: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = localized("%1$@, Show the Player Bar", title)
}

// Draws the full track circle and, from the top clockwise, the played part as an arc
private fun drawProgressRing(color: Color, tintColor: Color, player: AudioPlayer, scope: DrawScope) {
    with(scope) {
        val strokeWidth = 3.dp.toPx()
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - strokeWidth / 2,
            style = Stroke(strokeWidth),
        )
        drawArc(
            color = tintColor,
            startAngle = -90f,
            sweepAngle = 360f * player.progress.toFloat(),
            useCenter = false,
            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
            size = Size(size.width - strokeWidth, size.height - strokeWidth),
            style = Stroke(strokeWidth, cap = StrokeCap.Round),
        )
    }
}

private fun togglePlayback(player: AudioPlayer) {
    player.togglePlayback()
}

private fun setPlayPauseDescription(player: AudioPlayer, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = if (player.isPlaying) localized("Pause") else localized("Play")
}

private fun dismissAndNotify(playback: PlaybackController, library: LibraryController) {
    playback.setFullPlayerVisible(false)
    showLibrary(library)
}
