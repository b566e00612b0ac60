package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * A kept cover [url] for a listed book, together with the time [at] it was kept.
 */
@Serializable
internal data class KeptListedCover(
    val url: String? = null,
    val at: Long,
)
