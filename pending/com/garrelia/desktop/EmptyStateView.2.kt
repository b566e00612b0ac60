package com.garrelia.desktop

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Sizes the player: a fixed chrome, artwork and header, plus 48 per control row and
// 6 of spacing between items; expanded mode adds its own rows and extra height.
private fun playerLayoutSpec(
    showStatusRow: Boolean,
    hasTopContent: Boolean,
    hasBottomContent: Boolean,
    hasFirstExtraRow: Boolean,
    hasSecondExtraRow: Boolean,
    expanded: Boolean,
    showTop: Boolean,
    showBottom: Boolean
): PlayerLayoutSpec {
    val artworkSize = if (expanded) 260.0f else 180.0f
    val headerHeight = if (expanded) 140.0f else 96.0f
    // Top and bottom add two rows each only when shown and non-empty; extra rows count only when
    // expanded.
    val rowCount = 5 + (if (showStatusRow) 1 else 0) +
            (if (showTop && hasTopContent) 2 else 0) +
            (if (showBottom && hasBottomContent) 2 else 0) +
            (if (expanded) (if (hasFirstExtraRow) 1 else 0) + (if (hasSecondExtraRow) 1 else 0) else 0)
    val itemCount = 2 + rowCount + (if (expanded) 2 else 0)
    val extraHeight = if (expanded) 184.0f else 0.0f
    // With nothing optional and not expanded, rowCount is 5 and itemCount 7, so height is 28 + 180
    // + 96 + 5*48 + 6*6 = 580.
    return PlayerLayoutSpec(
        expanded,
        showTop,
        showBottom,
        artworkSize,
        28.0f + artworkSize + headerHeight + rowCount * 48.0f + extraHeight + (itemCount - 1) * 6.0f
    )
}

private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun PlayerBarBody(
    onAction: () -> Unit,
    playerState: PlayerState,
    controller: AudioController,
    listener: PlayerState.PlayerStateListener,
    text: String,
    state: MutableState<Boolean>,
    secondState: MutableState<Boolean>
) {
    // The constraints scope is passed on so playerBar can size against the available width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        playerBar(onAction, playerState, controller, listener, text, state, secondState, this)
    }
}
