package com.garrelia.core.media

/** Where playback last was, and for which file. */
data class ListenedPlace(private val spot: TextSpot, val path: String?, val title: String)
