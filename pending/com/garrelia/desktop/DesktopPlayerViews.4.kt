package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

// Button showing the current playback speed; opens a menu to pick another one.
@Composable
private fun SpeedButton(player: PlayerState) {
    // Keyed on player, so switching to another PlayerState starts with the menu closed.
    var speedExpanded by remember(player) { mutableStateOf(false) }

    // The Box anchors the DropdownMenu so it opens at the button.
    Box {
        TextButton(
            onClick = { speedExpanded = true },
            modifier = Modifier.semantics { role = Role.Button },
        ) {
            Text(
                text = describeSpeed(player.speed),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Dismissing closes the menu and leaves the speed unchanged.
        DropdownMenu(expanded = speedExpanded, onDismissRequest = { speedExpanded = false }) {
            // Items follow player.speeds order; an empty list opens a menu with no choices.
            for (speed in player.speeds) {
                DropdownMenuItem(
                    text = { Text(describeSpeed(speed)) },
                    onClick = {
                        player.speed = speed
                        speedExpanded = false
                    },
                )
            }
        }
    }
}
