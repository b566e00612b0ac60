/*
 * Serializable wrapper around one ClubPost; having no default, post must appear when decoding.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class ClubWritten(val post: ClubPost)
