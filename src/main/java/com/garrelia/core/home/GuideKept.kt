package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * A kept guide tied to a book and its edition; every field is optional and defaults to empty.
 */
@Serializable
data class GuideKept(
    val book: String? = null,
    val language: String? = null,
    val edition: Int = 0,
    val digest: String? = null,
)
