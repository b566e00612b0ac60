/*
 * Holds one user's profile for kotlinx.serialization, with plain fields plus nested support and
 * activity records.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails if it is absent; every other property falls back to
 * its default when missing from the input.
 */
@Serializable
data class ReadersUser(
    val id: Int,
    val email: String = "",
    val name: String = "",
    val icon: String? = null,
    val tagline: String? = null,
    val country: String? = null,
    val chosenCountry: String? = null,
    val superuser: Boolean? = null,
    val place: String? = null,
    val shareNearby: Boolean = false,
    val showEmail: Boolean? = null,
    val showActivity: Boolean? = null,
    val takesCalls: Boolean? = null,
    val region: String? = null,
    val chosenRegion: String? = null,
    val support: OwnSupport? = null,
    val activity: ReadersActivity? = null,
)
