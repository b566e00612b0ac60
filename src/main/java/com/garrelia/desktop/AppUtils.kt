/*
 * Shared helpers: lenient JSON parsing, SHA-1 hex hashing, file-name cleanup and byte-size text,
 * which is empty for null or non-positive sizes.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReaderMessageFormatter
import java.security.MessageDigest
import kotlinx.serialization.json.Json

val json: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    prettyPrint = false
}

fun sha1Hex(value: String): String = MessageDigest.getInstance("SHA-1")
    .digest(value.toByteArray())
    .joinToString("") { byte -> "%02x".format(byte) }

/**
 * Reserved path characters and control codes become underscores; edge spaces and dots are
 * stripped, length is capped at 120, and an empty result uses the fallback.
 */
fun sanitizeFileName(value: String, fallback: String = "book"): String =
    value.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").trim().trim('.').take(120).ifEmpty { fallback }

fun formatSize(bytes: Long?): String = bytes?.takeIf { it > 0 }?.let { byteCount ->
    ReaderMessageFormatter().formatSize(byteCount)
}.orEmpty()
