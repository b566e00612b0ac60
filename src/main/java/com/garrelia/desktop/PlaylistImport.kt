package com.garrelia.desktop

import com.garrelia.core.media.Playlist

/**
 * A parsed import: the resulting [Playlist], if any, and the paths that went [missing]; or the
 * file's own [message] when it has no tracks or cannot be read.
 */
internal data class PlaylistImport(
    val playlist: Playlist?,
    val missing: List<String>,
    val message: String? = null,
)
