/*
 * Serializable search settings with a default scope, an optional text-index scope and an optional
 * RecollSettings; fields absent when decoding take these defaults.
 */
package com.garrelia.core.search

import kotlinx.serialization.Serializable

@Serializable
data class SearchSettings(
    val searchScope: SearchScope = SearchScope(),
    val textIndexScope: SearchScope? = null,
    val recoll: RecollSettings? = null,
)
