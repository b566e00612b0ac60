/*
 * Groups ReadersBook lists into pairs for friends, nearby, country and all readers, alongside
 * reviewed books, location strings and a friends flag.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks any key yields an empty list, null or
 * false instead of failing.
 */
@Serializable
data class ReadersHome(
    val friends: List<ReadersBook> = emptyList(),
    val friendsWant: List<ReadersBook> = emptyList(),
    val nearby: List<ReadersBook> = emptyList(),
    val nearbyWant: List<ReadersBook> = emptyList(),
    val countryRead: List<ReadersBook> = emptyList(),
    val countryWant: List<ReadersBook> = emptyList(),
    val allRead: List<ReadersBook> = emptyList(),
    val allWant: List<ReadersBook> = emptyList(),
    val reviewed: List<ReadersBook> = emptyList(),
    val country: String? = null,
    val place: String? = null,
    val hasFriends: Boolean = false,
)
