package com.garrelia.core.markup

import kotlinx.serialization.json.JsonObject

/** One shape on the page, backed by its JSON. */
data class ShapeMark(val json: JsonObject) {
    /**
     * A missing id gives an empty string instead of null.
     */
    val id get() = JsonReader.getString(json, "id") ?: ""
    val z get() = JsonReader.getDouble(json, "z")
}
