package com.garrelia.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An author of a mark. */
data class MarkAuthor(val name: String, val account: String?) {

    /** JSON form; the account key is omitted when null. */
    fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("name", JsonPrimitive(name))
        // The key is left out when account is null, and parse reads a missing key back as null.
        if (account != null) put("account", JsonPrimitive(account))
    })

    companion object {
        /** Parses the form produced by [toJson]; returns null without a non-empty name. */
        fun parse(element: JsonElement?): MarkAuthor? {
            val obj = element as? JsonObject ?: return null
            // The name must be a JSON string and not empty. Unlike create, it is not trimmed, so a
            // name of only spaces still parses.
            val name = (obj["name"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
                ?.takeIf { it.isNotEmpty() } ?: return null
            return MarkAuthor(name, (obj["account"] as? JsonPrimitive)?.content)
        }

        /**
         * Builds an author from the trimmed display name, falling back to the trimmed
         * device name; returns null when both are missing or blank. An empty account
         * is dropped.
         */
        fun create(displayName: String?, deviceName: String?, accountId: String?): MarkAuthor? {
            // A blank display name falls back to the device name. A non-blank display name always
            // wins.
            val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
                ?: deviceName?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            // The account is not trimmed, so only an exactly empty string is dropped.
            return MarkAuthor(name, accountId?.takeIf { it.isNotEmpty() })
        }
    }
}
