package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Stable composable lambdas for the sound part of the theme settings, each defined once and
 * stored in its own `val` instead of being re-made at every call site.
 */
internal object ThemeSoundLambdas {

    /** "A Playlist…" label. */
    val playlistPlaceholder: @Composable RowScope.() -> Unit = { Text(Localizer.localize("A Playlist\u2026")) }

    /** Message shown when there are no playlists. */
    val noPlaylistsMessage: @Composable () -> Unit = { Text(Localizer.localize("No playlists yet: make one in your library.")) }

    /** "From Files…" label. */
    val fromFiles: @Composable RowScope.() -> Unit = { Text(Localizer.localize("From Files\u2026")) }

    /** "Stop" button label. */
    val stopButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Stop")) }

    /** "From the Beginning" label. */
    val fromBeginning: @Composable RowScope.() -> Unit = { Text(Localizer.localize("From the Beginning")) }

    /** "Remove the Sound" button label, drawn in the theme's error color. */
    val removeSoundButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove the Sound"), color = MaterialTheme.colorScheme.error)
    }
}
