/*
 * Bundles a media scan, an optional kind filter, and a callback that receives the resulting plans
 * or null.
 */
package com.garrelia.desktop

import com.garrelia.core.media.MediaBookPlan
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaScan

class SearchParams(
    val source: MediaScan,
    val filter: MediaKind2?,
    val onResults: (List<MediaBookPlan>?) -> Unit,
)
