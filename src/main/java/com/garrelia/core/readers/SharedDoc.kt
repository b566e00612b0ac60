/*
 * A kotlinx-serializable record for a shared document and its optional club; every field but id
 * has a default, so input lacking them still decodes.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class SharedDoc(
    val id: Int,
    val title: String = "",
    val kind: String = "pdf",
    val fingerprint: String = "",
    val owner: ReadersPerson? = null,
    val seq: Int = 0,
    val pagesSeq: Int = 0,
    val createdAt: String? = null,
    val endedAt: String? = null,
    val club: Club? = null,
    val paper: String? = null,
    val pageSize: List<Double>? = null,
    val pages: List<String>? = null,
    val role: String? = null,
) {
    /**
     * True for any non-null endedAt, even an empty string.
     */
    val hasEndedAt: Boolean get() = endedAt != null

    /**
     * Club role falls back to "view" when absent.
     */
    @Serializable
    data class Club(val id: Int, val name: String = "", val role: String = "view")
}
