package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One markup item of a page, identified by [page] and [id].
 */
@Serializable
data class SharedMark(
    val page: String,
    val id: String,
    val kind: String = "stroke",
    val body: JsonObject? = null,
    val deleted: Boolean = false,
    val seq: Int = 0,
    val by: Int? = null,
) {
    /** Composite key built from [page] and [id]. */
    val key: String get() = MarkSyncHelper.combineKeys(page, id)
}
