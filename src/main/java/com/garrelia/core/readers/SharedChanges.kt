/*
 * Kotlinx-serializable value with two sequence counters plus marks, pages and status fields; every
 * property has a default, so missing keys decode.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so an absent pages, role or flag key differs from an explicit
 * empty list or false.
 */
@Serializable
data class SharedChanges(
    val seq: Int = 0,
    val marks: List<SharedMark> = emptyList(),
    val more: Boolean? = null,
    val pagesSeq: Int = 0,
    val pages: List<String>? = null,
    val here: List<SharedHere> = emptyList(),
    val role: String? = null,
    val ended: Boolean? = null,
)
