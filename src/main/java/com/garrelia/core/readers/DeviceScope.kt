package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Where a notice's delivery is aimed: every device on the account, or an explicit
 * list of device ids.
 */
sealed interface DeviceScope {
    /** Every device on the account — the `"all"` wire sentinel. */
    data object All : DeviceScope

    /** An explicit subset of device ids. */
    data class Devices(
        val ids: List<String>,
    ) : DeviceScope

    /** The JSON form: the `"all"` sentinel or a bare list of device ids. */
    fun toJson(): JsonElement =
        when (this) {
            // A string versus an array tells the two cases apart; an empty Devices list still
            // encodes as an empty array, never as "all".
            All -> JsonPrimitive("all")
            is Devices -> JsonArray(ids.map { JsonPrimitive(it) })
        }
}
