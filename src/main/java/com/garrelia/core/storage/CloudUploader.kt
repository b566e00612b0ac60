/*
 * Shared upload helpers. runChecked maps credential failures, and refusals whose reason hints at
 * scope or permission, to a write-permission error that names the provider. withTempFileBytes lets
 * a block fill a temporary file and returns its bytes. buildMultipartBody joins JSON metadata and
 * content into one body and returns it with its content type: multipart/related without a part
 * name, otherwise multipart/form-data.
 */
package com.garrelia.core.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** 云盘上传公用工具：权限错误翻译 + 临时文件 multipart 构造 */
object CloudUploader {
    internal suspend fun <T> runChecked(provider: CloudProvider, block: suspend () -> T): T {
        return try {
            block()
        } catch (e: StorageError.BadCredentialsError) {
            throw StorageError.WritePermissionError(provider.displayName)
        } catch (e: StorageError.RefusedError) {
            // Matching is case-insensitive substring search, so "Insufficient Scope" becomes a
            // permission error; any other refusal is rethrown unchanged.
            val msg = e.reason.lowercase()
            val scopeSignals = listOf("scope", "permission", "insufficient", "access_denied", "forbidden", "403")
            if (scopeSignals.any { msg.contains(it) }) {
                throw StorageError.WritePermissionError(provider.displayName)
            }
            throw e
        }
    }

    internal suspend fun withTempFileBytes(block: suspend (File) -> Unit): ByteArray {
        val tmp = withContext(Dispatchers.IO) { File.createTempFile("cloud", ".part") }
        try {
            block(tmp)
            return tmp.readBytes()
        } finally {
            tmp.delete()
        }
    }

    internal fun buildMultipartBody(
        metadata: JsonObject,
        metadataPartName: String?,
        content: ByteArray,
        fileName: String,
    ): Pair<ByteArray, String> {
        val boundary = "calibre-reader-${UUID.randomUUID().toString().uppercase()}"
        val buffer = ByteArrayOutputStream()
        // Every line ends in CRLF, as multipart framing requires.
        fun line(s: String) { buffer.write((s + "\r\n").toByteArray()) }
        // With a part name and empty metadata, the metadata part is dropped; with a null name, the
        // JSON part is always written, even as "{}".
        if (metadata.isNotEmpty() || metadataPartName == null) {
            line("--$boundary")
            if (metadataPartName != null) {
                line("Content-Disposition: form-data; name=\"$metadataPartName\"")
            } else {
                line("Content-Type: application/json; charset=UTF-8")
            }
            line("")
            line(metadata.toString())
        }
        line("--$boundary")
        if (metadataPartName != null) {
            // Double quotes become apostrophes so the quoted filename stays well-formed.
            line("Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.replace("\"", "'")}\"")
        }
        line("Content-Type: application/octet-stream")
        line("")
        buffer.write(content)
        line("")
        line("--$boundary--")
        val ct = if (metadataPartName == null) "multipart/related; boundary=$boundary"
                 else "multipart/form-data; boundary=$boundary"
        return buffer.toByteArray() to ct
    }
}
