/*
 * Declares a closed set of destinations, so a `when` over them can be exhaustive; only Result and
 * MediaResult carry data.
 */
package com.garrelia.desktop

import com.garrelia.core.client.MetadataResult
import com.garrelia.core.media.MediaMetadataResult

/**
 * Desktop destination routes, modeled as a sealed interface.
 */
sealed interface Destination {
    data object Search : Destination
    /**
     * As a data class, two Result destinations are equal whenever their wrapped results are equal.
     */
    data class Result(val result: MetadataResult) : Destination
    data class MediaResult(val result: MediaMetadataResult) : Destination
    data object MediaSearch : Destination
    data object Editor : Destination
}
