package com.garrelia.core.readers

import kotlinx.serialization.json.Json

val readersJson: Json = Json {
    // Unknown server fields are ignored. encodeDefaults also sends fields left at their defaults.
    ignoreUnknownKeys = true
    encodeDefaults = true
}
