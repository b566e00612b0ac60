/*
 * Serializable record of an archive's name, folder, byte size, SHA-256 digest and file map.
 */
package com.garrelia.core.assistant

import kotlinx.serialization.Serializable

@Serializable
data class ReadingHelperManifest(
    val name: String,
    val folder: String,
    val archive: String,
    val bytes: Long,
    val sha256: String,
    val files: Map<String, String>,
)
