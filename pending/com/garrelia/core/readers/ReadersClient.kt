package com.garrelia.core.readers

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class ReadersClient(
    private val baseUrl: String = "https://reader-server.example:8099",
    authToken: String? = null,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build(),
) {

    val server: String get() = baseUrl

    private var authToken: String? = authToken

    var token: String?
        get() = authToken
        set(value) {
            authToken = value
        }

    /** Seconds allowed for each request. */
    var timeout: Long = DEFAULT_TIMEOUT_SECONDS
        private set

    /** Supplies the country code sent with each request. */
    var countryProvider: () -> String? = { null }

    /** Adds the identification and auth headers the server needs. */
    private fun applyHeaders(builder: Request.Builder): Request.Builder = builder.apply {
        header("X-Calibre-Reader", "Calibre-Reader")
        header("X-Calibre-Kinds", "poll,loan,link,rules")
        header("X-Calibre-App", userAgent)
        header("X-Calibre-Platform", platformHeader())
        // A failing provider is ignored. Only two-letter alphabetic codes are sent, upper-cased: "
        // de " becomes "DE".
        runCatching { countryProvider() }.getOrNull()?.trim()?.let { country ->
            if (country.length == 2 && country.all { it.isLetter() }) {
                header("X-Calibre-Country", country.uppercase())
            }
        }
        authToken?.let { header("Authorization", "Bearer $it") }
    }

    /**
     * Any request, optionally with a JSON body.
     *
     * [onProgress] receives the fraction of the body read so far; the body is then read in
     * pieces. [timeoutSeconds] overrides the connect and read timeouts for this request.
     */
    suspend fun <T> request(
        method: String,
        path: String,
        json: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
        serializer: KSerializer<T>,
        timeoutSeconds: Long? = null,
        onProgress: ((Double) -> Unit)? = null,
    ): T = withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/$path".toHttpUrl().newBuilder()
            .also { builder -> query.toSortedMap().forEach { (key, value) -> builder.addQueryParameter(key, value) } }
            .build()
        val body = when {
            json != null -> json.toString().toRequestBody("application/json".toMediaType())
            // OkHttp rejects POST, PUT and PATCH without a body, so these get an empty one when no
            // JSON is given.
            method == "POST" || method == "PUT" || method == "PATCH" ->
                ByteArray(0).toRequestBody(null, 0, 0)

            else -> null
        }
        val request = Request.Builder().url(url).method(method, body)
            .also(::applyHeaders)
            .header("Accept", "application/json")
            .build()
        val client = timeoutSeconds?.let {
            // newBuilder shares the connection pool and dispatcher with httpClient, so only the
            // timeouts differ.
            httpClient.newBuilder()
                .connectTimeout(it, TimeUnit.SECONDS)
                .readTimeout(it, TimeUnit.SECONDS)
                .build()
        } ?: httpClient
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            // Any failure to execute, not only I/O, becomes status 0 with kind "unreachable".
            throw unreachableError(e)
        }
        response.use {
            val responseBody = try {
                response.body?.let { body ->
                    if (onProgress != null) body.readBody(onProgress) else body.string()
                }.orEmpty()
            } catch (e: IOException) {
                throw unreachableError(e)
            }
            // The body is read before the status check so the server's error JSON can be parsed.
            if (!response.isSuccessful) throw parseError(response.code, responseBody)
            // An empty answer is read as "{}", so calls that return no content still decode, for
            // example into a JsonObject.
            runCatching { ReadersClient.json.decodeFromString(serializer, responseBody.ifEmpty { "{}" }) }
                .getOrElse { throw ApiException(response.code, "unreadable", "The Calibre Reader server's answer could not be read.") }
        }
    }

    /** Reads the body in pieces, telling [onProgress] how much has come. */
    private fun ResponseBody.readBody(onProgress: (Double) -> Unit): String {
        val length = contentLength()
        // contentLength() is -1 when unknown, so the starting capacity is clamped to 0..64 MiB; a
        // 200 MiB body starts at 64 MiB and grows from there.
        val collected = ByteArrayOutputStream(length.coerceAtLeast(0).coerceAtMost(64L * 1024 * 1024).toInt())
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        byteStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                collected.write(buffer, 0, read)
                total += read
                // Progress is reported only when the length is known and is capped at 1.0 if more
                // arrives than announced; 32 KiB of 64 KiB gives 0.5.
                if (length > 0) onProgress(minOf(total.toDouble() / length, 1.0))
            }
        }
        // Reported even when the length was unknown, so callers always see completion after a full
        // read.
        onProgress(1.0)
        return collected.toString(Charsets.UTF_8.name())
    }

    /** Maps the server's error shape onto [ApiException]. */
    private fun parseError(status: Int, text: String): ApiException {
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val kind = obj?.get("error")?.jsonPrimitive?.contentOrNull
        val message = obj?.get("message")?.jsonPrimitive?.contentOrNull
        // Both fields are needed; otherwise the kind falls back to "http_<status>".
        return if (kind != null && message != null) ApiException(status, kind, message)
        else ApiException(
            status,
            "http_$status",
            "The Calibre Reader server answered with an error (HTTP $status).",
        )
    }

    /** A request that never reached the server. */
    private fun unreachableError(cause: Exception): ApiException = ApiException(
        0,
        "unreachable",
        "The Calibre Reader server could not be reached (${cause.message ?: cause::class.simpleName}).",
    )

    /** Runs a request whose answer is not needed. */
    private suspend fun send(method: String, path: String, json: JsonObject? = null) {
        request(method, path, json, serializer = JsonObject.serializer())
    }

    // -------------------------------------------------------------- account

    /** Opens an account. */
    suspend fun register(email: String, password: String, name: String) {
        send(
            "POST", "v1/accounts",
            buildJsonObject {
                put("email", email)
                put("password", password)
                put("name", name)
            },
        )
    }

    /** Proves the code and logs this device in. */
    suspend fun verify(
        email: String,
        code: String,
        device: String,
        deviceKey: String,
        extraFields: Map<String, String>,
    ): Pair<String, ReadersUser> {
        val body = buildJsonObject {
            // Extra fields go in first, so the fixed keys below replace any extra field with the
            // same name.
            extraFields.forEach { (key, value) -> put(key, value) }
            put("email", email)
            put("code", code)
            put("device", device)
            put("deviceKey", deviceKey)
        }
        val session = request("POST", "v1/accounts/verify", body, serializer = Session.serializer())
        return session.token to session.user
    }

    /** Asks for the verification code to be sent again. */
    suspend fun resendCode(email: String) =
        send("POST", "v1/accounts/resend", buildJsonObject { put("email", email) })

}

/** Default for [ReadersClient.timeout]. */
@Suppress("MagicNumber")
private const val DEFAULT_TIMEOUT_SECONDS: Long = 12
