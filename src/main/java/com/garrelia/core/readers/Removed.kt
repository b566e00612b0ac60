/*
 * Serializable flag that decodes to false when the field is absent.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class Removed(
    val removed: Boolean = false,
)
