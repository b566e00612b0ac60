/*
 * Sends rating requests through a ReadersClient and decodes each reply with the Ratings serializer
 * into ratings keyed by work.
 */
package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object RatingsApi {

suspend fun fetchRating(client: ReadersClient, stars: Double?, work: String): ReadersRating {
    val body = JsonObject(mapOf("work" to JsonPrimitive(work), "stars" to JsonPrimitive(stars)))
    // A reply without this work yields ReadersRating.EMPTY, never null.
    return client.request("POST", "v1/ratings", body = body, serializer = Ratings.serializer()).ratings[work] ?: ReadersRating.EMPTY
}

suspend fun fetchRatings(client: ReadersClient, works: List<String>): Map<String, ReadersRating> {
    // Duplicates are dropped and the works sorted before the first 400 are kept, so the
    // alphabetically last ones are left out; for example, 450 distinct works send 400.
    val capped = works.toSet().sorted().take(400).map { JsonPrimitive(it) }
    val body = JsonObject(mapOf("works" to JsonArray(capped)))
    return client.request("POST", "v1/ratings/query", body = body, serializer = Ratings.serializer()).ratings
}
}
