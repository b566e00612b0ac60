/*
 * Models one entry of a server task list and decodes a JSON array text into such entries;
 * parseTasks fills the constructor, and the derived properties interpret the stored stat code and
 * progress text for display.
 */
package com.garrelia.core.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A task entry from the server's task list.
 */
data class ServerTask(
    val id: String,
    val user: String,
    val message: String,
    val status: String,
    val progress: String,
    val startTime: String?,
    val runtime: String?,
    val isCancellable: Boolean,
    val error: String?,
    val stat: Int,
) {
    /**
     * A stat of -1, which is stored when the field is missing or not an integer, counts as neither
     * finished nor running.
     */
    val isFinished: Boolean get() = stat == 0 || stat == 2
    val isRunning: Boolean get() = stat == 1

    /// Parses "60%"-style progress strings into 0.0..1.0. Non-numeric values → 0.
    val progressFraction: Double
        get() {
            // Every non-digit is dropped, including a decimal point, so "12.5%" reads as 125 and
            // is clamped to 1.0; a string with no digits yields 0.
            val digits = progress.filter { it.isDigit() }
            return ((digits.toDoubleOrNull() ?: 0.0) / 100.0).coerceIn(0.0, 1.0)
        }

    /// Builds the secondary line shown under the message — "user · start · runtime".
    val summary: String
        get() = listOfNotNull(user, startTime, runtime)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    companion object {
        fun parseTasks(text: String): List<ServerTask> {
            // If the top-level value is not an array, or an element is not an object, parsing
            // fails with a cast exception.
            val array = Json.parseToJsonElement(text) as JsonArray
            return array.map { element ->
                val obj = element as JsonObject
                // Only JSON strings count here, and numbers, booleans or null give null; task_id
                // is read without this check, so a numeric id is accepted.
                fun str(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                ServerTask(
                    id = (obj["task_id"] as? JsonPrimitive)?.contentOrNull ?: throw IllegalArgumentException("task_id"),
                    user = str("user").orEmpty(),
                    message = HtmlHelper.toPlainText(str("taskMessage").orEmpty()),
                    status = str("status").orEmpty(),
                    progress = str("progress").orEmpty(),
                    startTime = str("starttime"),
                    runtime = str("runtime")?.trim(),
                    isCancellable = (obj["is_cancellable"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    error = str("error"),
                    stat = (obj["stat"] as? JsonPrimitive)?.intOrNull ?: -1,
                )
            }
        }
    }
}
