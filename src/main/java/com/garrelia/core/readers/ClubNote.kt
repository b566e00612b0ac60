/*
 * Models a reader's club note decoded from JSON, and a flattened SharedNote that writes itself
 * back out as a JSON object. ClubNote keeps its surrounding text private and exposes it only
 * through noteContext. SharedNote requires text and color, and holds Long timestamps that are
 * turned into strings on output.
 */
package com.garrelia.core.readers

import com.garrelia.core.notes.QuoteContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Defaults let keys missing from the input decode as 0, 0.0 or null.
 */
@Serializable
data class ClubNote(
    val id: String,
    val author: ReadersPerson,
    val chapter: Int = 0,
    val share: Double = 0.0,
    val quote: String? = null,
    private val before: String? = null,
    private val after: String? = null,
    val text: String? = null,
    val color: String? = null,
    val style: JsonObject? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    // Text around the quote; null when the context is empty.
    val noteContext: QuoteContext?
        get() = QuoteContext(before.orEmpty(), after.orEmpty()).takeUnless { it.isEmpty }

    data class SharedNote(
        val id: String,
        val share: Double,
        val quote: String?,
        val context: QuoteContext?,
        val text: String,
        val color: String,
        val style: JsonObject?,
        val createdAt: Long,
        val updatedAt: Long,
    ) {
        fun toJsonObject() = buildJsonObject {
            put("id", id)
            put("share", share)
            put("text", text)
            put("color", color)
            put("createdAt", TimestampFormatter.format(createdAt))
            put("updatedAt", TimestampFormatter.format(updatedAt))
            // Absent optional values are left out of the object rather than written as JSON null.
            quote?.let { put("quote", it) }
            // The before and after keys are written together or not at all.
            context?.let {
                put("before", it.before)
                put("after", it.after)
            }
            style?.also { put("style", it) }
        }
    }
}
