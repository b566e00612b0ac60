/*
 * Keeps the playlist menus' label and icon content as composable lambdas stored in properties of
 * one object. Each property holds a single lambda instance created once with the object, so
 * callers pass the same reference every time. The localized text inside is looked up only when a
 * lambda is composed. Labels take a RowScope receiver for row-shaped slots, and icons take no
 * receiver.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Composable lambdas for the playlist menus: item labels and icons.
 */
internal object PlaylistLambdas {
    /**
     * Localizer.localize runs inside the lambda body, so the text is fetched again on each
     * composition rather than fixed when the object is created.
     */
    val importPlaylistLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Import a Playlist File…"))
    }

    val newPlaylistIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = Localizer.localize("New Playlist"))
    }

    val newPlaylistLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("New Playlist…"))
    }

    val renameLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Rename")) }

    val removeCoverLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove the Cover Photo"))
    }

    val exportLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Export…")) }

    /**
     * Unlike removeIcon, which uses the same glyph, this one reads the theme's error color at
     * composition, so the tint follows the active color scheme.
     */
    val deletePlaylistIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = Localizer.localize("Delete Playlist"),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /** Intentionally empty content. */
    val placeholder: @Composable () -> Unit = {}

    val playLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Play")) }

    val shuffleLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Shuffle")) }

    val moveUpIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = Localizer.localize("Move Up"))
    }

    val moveDownIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = Localizer.localize("Move Down"))
    }

    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, contentDescription = Localizer.localize("Remove"))
    }
}
