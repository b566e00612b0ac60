/*
 * Wraps a box's JSON object and reads each field afresh on every access, falling back to defaults
 * where a value is missing. Equality and hashing go by the JSON alone, so two marks built from
 * equal objects count as the same mark.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.PaperStyle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class BoxMark(val json: JsonObject) {
    /**
     * When no id string can be read, the id is empty rather than null.
     */
    val id: String get() = json.getString("id") ?: ""
    /**
     * Any kind other than sticky, including a missing one, reads as not sticky.
     */
    val isSticky: Boolean get() = json.getString("kind") == "sticky"
    val z: Double? get() = json.getDouble("z")
    val authorName: String?
        get() = ((json["author"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
    // Unknown or absent paper is plain.
    val paper: PaperStyle
        get() = PaperStyle.fromName(json.getString("paper")) ?: PaperStyle.plain

    override fun equals(other: Any?): Boolean = other is BoxMark && other.json == json
    override fun hashCode(): Int = json.hashCode()
}
