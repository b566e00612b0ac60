package com.garrelia.desktop

import com.garrelia.core.media.Playlist

/**
 * A parsed import: the resulting [Playlist], if any, and the paths that went [missing].
 */
internal data class PlaylistImport(
    val playlist: Playlist?,
    val missing: List<String>,
)
