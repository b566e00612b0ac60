/*
 * Stores a named note style as a JsonObject with a random UUID id; the secondary constructor
 * serializes a NoteStyle through toJson.
 */
package com.garrelia.core.notes

import com.garrelia.core.model.NoteStyle
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.util.UUID

@Serializable
data class SavedNoteStyle(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val styleJSON: JsonObject,
) {
    constructor(name: String, style: NoteStyle) : this(
        id = UUID.randomUUID().toString(),
        name = name,
        styleJSON = style.toJson(),
    )

    /**
     * Falls back to a default NoteStyle() when fromJson returns null.
     */
    fun parseStyle(): NoteStyle = NoteStyle.fromJson(styleJSON) ?: NoteStyle()
}
