package com.garrelia.core.readers

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP client for the Calibre Reader server.
 */
class ReadersClient(
    private val deviceId: String,
    var server: String,
    private val httpClient: OkHttpClient
) {

    var userId: Long = 0L
        private set

    private var tokenProvider: (() -> String)? = null

    companion object {
        @Volatile
        private var defaultServer: String = buildServerUrl(defaultHost(), null, null, defaultPath())

        private val lazyUserAgent: Lazy<String> = lazy {
            val version = try {
                BuildConfig.VERSION_NAME
            } catch (_: Exception) {
                "0.4"
            }
            "calibre-ios-ng/$version"
        }

        private val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * Sends a message and uploads each of [files] as a numbered part of it.
     * If an upload fails, the message is recalled and the error is rethrown.
     */
    suspend fun sendMessage(
        kind: String,
        attachment: ReadersAttachment,
        files: List<File>,
        text: String,
        target: MessageTarget,
        onProgress: ((Double) -> Unit)? = null
    ): ReadersMessage {
        val filesList = files.map { file ->
            ReadersAttachment.Entry(
                name = file.name,
                size = file.length()
            )
        }
        // The name falls back to the first file's name only when the attachment has none. The size
        // is always the sum of the file lengths.
        val fullAttachment = if (files.isNotEmpty()) {
            attachment.copy(
                name = attachment.name ?: filesList.firstOrNull()?.name,
                size = filesList.sumOf { it.size },
                files = filesList
            )
        } else {
            attachment
        }
        val body = buildJsonObject {
            put("kind", kind)
            put("text", text)
            put("attachment", json.encodeToJsonElement(ReadersAttachment.serializer(), fullAttachment))
        }
        var text = request(
            method = "POST",
            path = target.path(),
            body = body,
            serializer = ReadersMessage.serializer()
        )
        // At least 1 so the progress fraction never divides by zero.
        val total = filesList.sumOf { it.size }.coerceAtLeast(1L)
        var runningTotal = 0L
        try {
            files.forEachIndexed { index, file ->
                val sent = runningTotal
                // Each PUT response replaces the message, so the returned value reflects the last
                // part uploaded.
                text = executeRequest(
                    method = "PUT",
                    path = "v1/messages/file/${text.messageId}",
                    query = mapOf("part" to index.toString()),
                    upload = file,
                    onProgress = onProgress?.let { handler ->
                        { bytes: Long -> handler((sent + bytes).toDouble() / total) }
                    },
                    parse = { json.decodeFromString(ReadersMessage.serializer(), it) }
                )
                // The offset only advances once this part's PUT has returned.
                runningTotal += file.length()
            }
        } catch (error: Exception) {
            // A failure to recall is swallowed so that the caller sees the original upload error.
            try {
                recallMessage(text.messageId)
            } catch (_: Throwable) {
            }
            throw error
        }
        return text
    }

    /**
     * Downloads one part of a message file into [file], streaming the
     * response straight to disk.
     */
    suspend fun downloadMessageFile(
        messageId: Int,
        partIndex: Int,
        file: File
    ): File = executeRequest(
        method = "GET",
        path = "v1/messages/file/$messageId",
        query = mapOf("part" to partIndex.toString()),
        download = file,
        parse = { file }
    )

    /**
     * Executes a request with an optional file upload or download and parses the response.
     * When [download] is set, the body is written to that file and [parse] gets an empty string.
     */
    suspend fun <T> executeRequest(
        method: String,
        path: String,
        query: Map<String, String>,
        upload: File? = null,
        download: File? = null,
        onProgress: ((Long) -> Unit)? = null,
        parse: (String) -> T
    ): T = withContext(Dispatchers.IO) {
        // Trimming avoids a double slash when the server URL ends in one.
        val baseUrl = server.trimEnd('/')
        val url = "$baseUrl/$path".toHttpUrl().newBuilder()
        query.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val httpUrl = url.build()

        val requestBody = upload?.let { ProgressFileRequestBody(it, onProgress) }

        val request = applyHeaders(Request.Builder().url(httpUrl).method(method, requestBody)).build()
        // The derived client shares its connection pool with the original but allows ten minutes
        // for large transfers.
        val longClient = httpClient.newBuilder()
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()
        // Any transport failure becomes status 0 with code "unreachable".
        val response = try {
            longClient.newCall(request).execute()
        } catch (error: Exception) {
            throw ApiException(
                status = 0,
                code = "unreachable",
                message = "The Calibre Reader server could not be reached (${error.message ?: error::class.simpleName})."
            )
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                throw toServerError(resp.code, resp.body?.string().orEmpty())
            }
            if (download != null) {
                download.parentFile?.mkdirs()
                // If the body is null, nothing is written, but the parse step still runs.
                resp.body?.byteStream()?.use { input ->
                    download.outputStream().use { output -> input.copyTo(output) }
                }
                return@use parse("")
            }
            // A missing body is parsed as an empty JSON object.
            parse(resp.body?.string() ?: "{}")
        }
    }
}
