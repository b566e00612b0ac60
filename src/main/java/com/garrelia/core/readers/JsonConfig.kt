/*
 * A single Json setup that skips unknown keys and writes default values.
 */
package com.garrelia.core.readers

import kotlinx.serialization.json.Json

object JsonConfig {

val json: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
}
