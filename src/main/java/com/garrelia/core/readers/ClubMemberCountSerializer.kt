package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/** A [ReadersClub] decoder that hoists a list-valued `members` array into
 *  `memberDetails` and replaces `members` with its count. */
object ClubMemberCountSerializer
  : JsonTransformingSerializer<ReadersClub>(ReadersClub.serializer()) {

  override fun transformDeserialize(element: JsonElement): JsonElement {
    // Non-object input, or an object whose `members` is absent or already a number, passes through
    // unchanged.
    val obj = element as? JsonObject ?: return element
    val list = obj["members"] as? JsonArray ?: return element
    // For example, "members": [a, b, c] becomes "members": 3 plus "memberDetails": [a, b, c],
    // overwriting any existing memberDetails.
    return JsonObject(obj + ("members" to JsonPrimitive(list.size)) + ("memberDetails" to list))
  }
}
