package com.garrelia.core.model

import kotlinx.serialization.Serializable

/**
 * A page-turning key: its code and display name.
 */
@Serializable
data class PageTurnerInput(
    val code: Long,
    val name: String,
) {
    /**
     * Only the code is compared, so a differing name still matches.
     */
    fun hasSameCode(other: PageTurnerInput): Boolean = code == other.code
}
