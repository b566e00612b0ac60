/*
 * Sends and reads review data through a ReadersClient on the v1/reviews endpoint: writes go out as
 * a PUT with a JSON body of book identity plus rating, text and two hide flags, while reads are a
 * GET filtered by work. It holds no state, and a separate helper turns a BookRecord's title and
 * authors into a key via BookKeyBuilder.
 */
package com.garrelia.core.reviews

import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookKeyBuilder
import com.garrelia.core.readers.ReadersBookReview
import com.garrelia.core.readers.ReadersClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ReviewsKit {

/** Upsert my review for a book. */
suspend fun submitReview(
    client: ReadersClient,
    work: String,
    title: String,
    authors: List<String>,
    rating: Int?,
    text: String,
    hideFriends: Boolean,
    hideNearby: Boolean,
) {
    client.request("PUT", "v1/reviews", buildJsonObject {
        put("work", work)
        put("title", title)
        put("authors", JsonArray(authors.map { JsonPrimitive(it) }))
        // A missing rating is sent as an explicit JSON null, so the field is always present in the
        // body.
        put("rating", rating?.let { JsonPrimitive(it) } ?: JsonNull)
        put("text", text)
        put("hideFriends", hideFriends)
        put("hideNearby", hideNearby)
    }, serializer = JsonObject.serializer())
}

/**
 * The response is decoded with the Reviews serializer, and only its reviews list is returned.
 */
suspend fun fetchReviews(client: ReadersClient, work: String): List<ReadersBookReview> =
    client.request(
        "GET",
        "v1/reviews",
        query = mapOf("work" to work),
        serializer = Reviews.serializer(),
    ).reviews

/** Builds the review lookup key for [record] from its title and authors. */
fun buildReviewKey(record: BookRecord): String =
    BookKeyBuilder.buildKey(title = record.title, authors = record.authors)
}
