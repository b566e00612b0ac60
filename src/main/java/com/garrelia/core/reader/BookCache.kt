package com.garrelia.core.reader

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** On-disk cache of a URL stream: `<chunk-index>` payloads plus a `book.json`
 * sidecar carrying the title, under `OnlinePDFs/<digest>/`, where the digest is
 * the first 12 bytes of SHA-256 over the URL and length.
 */
class BookCache(
  caches: File,
  url: String,
  length: Long,
  private val title: String,
) {
  private val cacheDir: File
  private var written = false

  init {
    val baseDir = onlineDir(caches)
    // Including the length gives the same URL with a different length its own directory.
    val key = url + "|" + length
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    // Each byte formats as two hex digits, so the name is always 24 characters.
    val directoryName = digest.take(12).joinToString("") { "%02x".format(it) }
    cacheDir = File(baseDir, directoryName)
  }

  /** A cached payload only when the stored size matches the expected size. */
  fun readChunk(chunkIndex: Int, expectedSize: Int): ByteArray? {
    val file = File(cacheDir, chunkIndex.toString())
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
    // A truncated or stale payload counts as a miss.
    return if (bytes.size == expectedSize) bytes else null
  }

  /** Write the title sidecar once plus every range payload. */
  @Synchronized
  fun writeChunk(chunkIndex: Int, bytes: ByteArray) {
    // Also rewrites the sidecar if the directory was removed after the first write.
    if (!written || !cacheDir.exists()) {
      cacheDir.mkdirs()
      runCatching {
        writeAtomically(
          File(cacheDir, "book.json"),
          "{\"title\":${quoteJson(title)}}".toByteArray(),
        )
      }
      // Set even if the sidecar write failed, so it is retried only when the directory is gone.
      written = true
    }
    // Write failures are swallowed; a missing chunk is simply fetched again.
    runCatching { writeAtomically(File(cacheDir, chunkIndex.toString()), bytes) }
  }

  /** Write via a leading-`.` part file then rename; if the rename fails, delete
   * the target and retry once. */
  private fun writeAtomically(file: File, bytes: ByteArray) {
    // The part file sits in the same directory, so the rename never crosses filesystems.
    val temporaryFile = File(file.parentFile, "." + file.name + ".part")
    temporaryFile.writeBytes(bytes)
    // renameTo can fail when the target exists, hence the delete and second attempt.
    if (!temporaryFile.renameTo(file)) {
      file.delete()
      temporaryFile.renameTo(file)
    }
  }

  companion object {
    fun onlineDir(caches: File): File = File(caches, "OnlinePDFs")

    fun readTitle(dir: File): String? =
      runCatching {
        val json = Json.parseToJsonElement(File(dir, "book.json").readText()).jsonObject
        json["title"]?.jsonPrimitive?.contentOrNull
      }.getOrNull()

    fun quoteJson(s: String): String =
      buildString {
        append('"')
        for (c in s) {
          when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '/' -> append("\\/")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
          }
        }
        append('"')
      }
  }
}
