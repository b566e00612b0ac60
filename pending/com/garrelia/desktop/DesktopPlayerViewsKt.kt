package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

// Icon button that opens a dropdown listing the chapters of the current media.
@Composable
private fun ChaptersButton(
    player: PlayerState,
) {
    // Keyed on player, so the open flag is recreated, and the menu starts closed, whenever a
    // different PlayerState is passed.
    val state = remember(player) { mutableStateOf(false) }

    // The Box anchors the dropdown to the button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = {setTrue(state)},
            content = DesktopPlayerComposables.instance.chaptersIconLambda
        )

        DropdownMenu(
            expanded = getStateValue(state),
            onDismissRequest = {setFalse(state)},
        ) {
        // The content receives the open flag as well as the menu's column scope.
        ChapterMenuContent(player, state, this)
        }
    }
}

// Icon button that opens a dropdown listing the selectable tracks of the current media.
@Composable
private fun TracksButton(
    player: PlayerState,
) {
    // Also keyed on player, so switching players starts with the menu closed.
    val state = remember(player) { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = {setFlagTrue(state)},
            content = DesktopPlayerComposables.instance.tracksIconLambda
        )

        DropdownMenu(
            expanded = getFlagValue2(state),
            onDismissRequest = {setFlagFalse(state)}
        ) {
            TracksButtonContent(player, state, this)
        }
    }
}
