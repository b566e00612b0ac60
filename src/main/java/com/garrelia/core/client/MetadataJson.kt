package com.garrelia.core.client

import kotlinx.serialization.json.Json

/** The JSON reader for the answers of the metadata sites. */
internal object MetadataJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
