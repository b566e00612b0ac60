package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * File-private wrapper that expects exactly one book under a book key.
 */
@Serializable
private data class ClubChosen(
    val book: ClubBook,
)
