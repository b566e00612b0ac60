package com.garrelia.core.notes

import kotlinx.serialization.json.JsonElement

/** Renders a JSON element as text through [JsonFormatter]. */
object JsonText {
    /**
     * Output format is whatever JsonFormatter produces; nothing is added here.
     */
    fun stringify(element: JsonElement): String =
        JsonFormatter.format(element)
}
