package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Wrapper that expects exactly one book under a book key.
 */
@Serializable
internal data class ClubChosen(
    val book: ClubBook,
)
