package com.garrelia.core.markup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds the account record stamped on a mark. */
internal object AccountJsonBuilder {
    /**
     * The trimmed [name], plus [account] as a string only when given; a blank name gives null.
     */
    fun buildAccount(name: String, account: Int?): JsonObject? {
        // A blank or whitespace-only name yields no record at all.
        val clean = name.trim().takeIf { it.isNotEmpty() } ?: return null
        return JsonObject(buildMap {
            put("name", JsonPrimitive(clean))
            // The account is stored as text, so 42 becomes "42", and the key is omitted when null.
            if (account!=null) put("account", JsonPrimitive(account.toString()))
        })
    }
}
