package com.garrelia.core.voices

/** One place a model archive can be fetched from, with its size in bytes and SHA-256. */
data class NaturalVoiceSource(
    val url: String,
    val bytes: Long,
    val sha256: String,
)
