package com.garrelia.core.markup

import com.garrelia.core.model.JsonFields
import com.garrelia.core.storage.string
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A saved markup default: one tool with either its remembered stroke setup ([stroke]) or its
 * remembered text setup ([textStyle]). A favourite keeps no geometry: the stroke's points are
 * cleared and its id is the favourite's own, which is why it reuses [InkStroke] as-is.
 */
data class MarkupFavourite(
    val id: String,

    val tool: Tool,

    val stroke: InkStroke?,

    val textStyle: JsonObject?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("tool", tool.name)
        // The stroke is stripped again on output, so a favourite built through the constructor
        // instead of create still serialises without points and under the favourite's id.
        stroke?.let { put("stroke", it.copy(id = id, points = emptyList()).toJson()) }
        textStyle?.let { put("textStyle", it) }
    }

    /** Equal setup regardless of ids and stroke points — the dedup predicate. */
    fun matches(other: MarkupFavourite): Boolean =
        tool == other.tool
            && stroke?.copy(id = "", points = emptyList()) ==
            other.stroke?.copy(id = "", points = emptyList())
            && textStyle?.let { with(JsonFields) { it.withFields("id" to null) } } ==
            other.textStyle?.let { with(JsonFields) { it.withFields("id" to null) } }

    companion object {
        /**
         * Capture [tool]'s defaults. The stroke takes [id] as its own id and loses its points;
         * the text style takes [id] as its `id` and has its `text` blanked — a favourite is a
         * set-up, never a string or a geometry.
         */
        fun create(
            tool: Tool,
            stroke: InkStroke? = null,
            textStyle: JsonObject? = null,
            id: String = UUID.randomUUID().toString().uppercase(),
        ): MarkupFavourite = MarkupFavourite(
            id = id,
            tool = tool,
            stroke = stroke?.copy(id = id, points = emptyList()),
            textStyle = textStyle?.let {
                // Blanking text and overwriting id means two favourites made from the same style
                // differ only in id, which matches ignores, so they dedup.
                with(JsonFields) { it.withFields("id" to JsonPrimitive(id), "text" to JsonPrimitive("")) }
            },
        )

        /** Parse one stored record; null when the tool name is unknown. */
        fun fromJson(obj: JsonObject): MarkupFavourite? {
            // A record with a missing or unknown tool name is dropped rather than guessed.
            val tool = Tool.fromName(obj.string("tool")) ?: return null
            // A record without an id gets a fresh random one, so parsing it twice yields different
            // ids. The stroke is taken as stored, not stripped again.
            return MarkupFavourite(
                id = obj.string("id") ?: UUID.randomUUID().toString().uppercase(),
                tool = tool,
                stroke = (obj["stroke"] as? JsonObject)?.let(InkStroke::fromJson),
                textStyle = obj["textStyle"] as? JsonObject,
            )
        }
    }
}
