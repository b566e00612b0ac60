/*
 * Runs the OAuth authorisation-code flow with PKCE for the cloud providers. A caller makes a
 * verifier with randomVerifier and passes it with a state value to buildAuthUrl, which embeds the
 * S256 challenge. The redirect URL then goes to extractCode, which checks that state before
 * returning the code. exchangeCode must then send that same verifier, and refreshTokens later
 * reuses the stored refresh token. Both token calls go through postTokenRequest, which turns
 * network, HTTP and JSON failures into StorageError values.
 */
package com.garrelia.core.storage

import com.garrelia.core.localization.Localizer
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * PKCE authorisation-URL building, code extraction and token
 * exchange / refresh, shared by every cloud provider.
 */
object OAuthClient {

    /**
     * One generator is shared by every randomVerifier call.
     */
    private val random = SecureRandom()

    /** A PKCE code verifier (RFC 7636): ~64 random characters. */
    fun randomVerifier(): String {
        // 48 random bytes give exactly 64 unpadded base64 characters (48 / 3 × 4), inside the
        // 43–128 length RFC 7636 allows.
        val bytes = ByteArray(48).also(random::nextBytes)
        return base64UrlEncode(bytes)
    }

    /** The S256 code challenge for a verifier. */
    fun codeChallenge(verifier: String): String {
        // Kotlin's toByteArray uses UTF-8, and the 32-byte digest encodes to 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        return base64UrlEncode(digest)
    }

    /**
     * The URL-safe alphabet uses '-' and '_' instead of '+' and '/', and there is no '=' padding,
     * so the result can go into a query unescaped.
     */
    private fun base64UrlEncode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** The authorisation URL to open in a browser. */
    fun buildAuthUrl(
        provider: CloudProvider,
        key: CloudAppKey,
        state: String,
        verifier: String,
    ): String {
        // toHttpUrl throws if authorizeUrl is not a valid http(s) URL, and addQueryParameter
        // escapes each value.
        val builder = provider.authorizeUrl.toHttpUrl().newBuilder()
            .addQueryParameter("client_id", key.clientId)
            .addQueryParameter("redirect_uri", key.redirectUri)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("state", state)
        // PKCE for every provider except Box.
        if (!provider.isBox) {
            // Box gets no challenge, so exchangeCode sends Box a client secret instead of the
            // verifier.
            builder.addQueryParameter("code_challenge", codeChallenge(verifier))
                .addQueryParameter("code_challenge_method", "S256")
        }
        // The scope parameter is left out entirely when the provider has none.
        provider.scopes?.let { builder.addQueryParameter("scope", it) }
        // Ask for a refresh token where the provider needs a hint.
        when (provider) {
            CloudProvider.dropbox -> builder.addQueryParameter("token_access_type", "offline")
            CloudProvider.googleDrive -> builder
                .addQueryParameter("access_type", "offline")
                .addQueryParameter("prompt", "consent")
            CloudProvider.oneDrive, CloudProvider.box -> {}
        }
        return builder.build().toString()
    }

    /** The decoded query parameters of a URL, in order. */
    fun parseQuery(url: String): List<Pair<String, String>> {
        // If java.net.URI rejects the URL, the query is cut out by hand: the text after the first
        // '?' up to any '#'. A URL with no '?' yields an empty string and so an empty list.
        val query = runCatching { URI(url).rawQuery }.getOrNull()
            ?: url.substringAfter('?', "").substringBefore('#')
        return query.split('&')
            .filter { it.isNotEmpty() }
            .map {
                // A part with no '=' gets an empty value, and URLDecoder also turns '+' into a
                // space. For example, "a=b%20c&d" gives [("a","b c"), ("d","")].
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }

    /** The `code` in the redirect back, checked against [state] — CSRF protection. */
    fun extractCode(url: String, state: String): String {
        val params = parseQuery(url)
        // A provider error is reported before the state is checked, using its description when one
        // is given.
        params.find("error")?.let { error ->
            throw StorageError.RefusedError(params.find("error_description") ?: error)
        }
        // A missing state reads as null, which never equals the expected string, so it is refused
        // as well.
        if (params.find("state") != state) {
            throw StorageError.RefusedError(Localizer.localize("The sign-in did not come back as asked."))
        }
        val code = params.find("code")
        // Both a missing and an empty code are treated as bad credentials.
        if (code.isNullOrEmpty()) throw StorageError.BadCredentialsError()
        return code
    }

    /** Trade the code for tokens at the provider's token endpoint. */
    suspend fun exchangeCode(
        code: String,
        provider: CloudProvider,
        key: CloudAppKey,
        verifier: String,
        client: OkHttpClient,
    ): CloudTokens {
        val form = buildMap {
            put("grant_type", "authorization_code")
            put("code", code)
            put("client_id", key.clientId)
            put("redirect_uri", key.redirectUri)
            if (provider.isBox) {
                // Box always receives client_secret, as an empty string if the key has none, and
                // never a code_verifier.
                put("client_secret", key.clientSecret.orEmpty())
            } else {
                put("code_verifier", verifier)
                key.clientSecret?.let { put("client_secret", it) }
            }
            // Only OneDrive repeats the scope at the token endpoint.
            if (provider == CloudProvider.oneDrive) {
                provider.scopes?.let { put("scope", it) }
            }
        }
        // No previous refresh token exists yet, and the client id is stamped from the key after
        // parsing.
        return postTokenRequest(form, provider, client, previousRefreshToken = null)
            .copy(clientID = key.clientId)
    }

    /** Exchange the stored refresh token for a new access token. */
    suspend fun refreshTokens(
        tokens: CloudTokens,
        provider: CloudProvider,
        key: CloudAppKey,
        client: OkHttpClient,
    ): CloudTokens {
        // Without a refresh token the user must sign in again.
        val refreshToken = tokens.refreshToken ?: throw StorageError.BadCredentialsError()
        val form = buildMap {
            put("grant_type", "refresh_token")
            put("refresh_token", refreshToken)
            put("client_id", key.clientId)
            if (provider.isBox) {
                put("client_secret", key.clientSecret.orEmpty())
            } else {
                key.clientSecret?.let { put("client_secret", it) }
            }
            if (provider == CloudProvider.oneDrive) {
                provider.scopes?.let { put("scope", it) }
            }
        }
        // The old refresh token is passed in so it is kept when the response omits a new one.
        return postTokenRequest(form, provider, client, previousRefreshToken = refreshToken)
            .copy(clientID = key.clientId)
    }

    /**
     * POST a form to the token endpoint and read the tokens back. A
     * rejected refresh means the user must sign in again, reported as
     * [StorageError.BadCredentialsError].
     */
    private suspend fun postTokenRequest(
        form: Map<String, String>,
        provider: CloudProvider,
        client: OkHttpClient,
        previousRefreshToken: String?,
    ): CloudTokens = withContext(Dispatchers.IO) {
        // Fields sorted by key; only the values are percent-encoded.
        val body = form.toSortedMap().entries.joinToString("&") { (k, v) ->
            k + "=" + percentEncode(v)
        }
        // Keys are fixed ASCII names and go in unencoded. Sorting only fixes the field order.
        val request = Request.Builder()
            .url(provider.tokenUrl)
            .post(body.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()
        // The whole body is read inside use, so the response is closed before parsing, and a null
        // body becomes empty bytes.
        val (status, responseBody) = try {
            client.newCall(request).execute().use { response ->
                response.code to (response.body?.bytes() ?: ByteArray(0))
            }
        } catch (e: IOException) {
            // Falls back to the exception's class name when it has no message.
            throw StorageError.UnreachableError(e.message ?: e::class.simpleName.orEmpty())
        }

        // The body is parsed even on an error status so that error fields can be read.
        val root = JsonObjectParser.parseObject(responseBody)
        val accessToken = root.string("access_token")
        // A 2xx reply without access_token is treated as a failure too.
        if (status !in 200..299 || accessToken == null) {
            val error = root.string("error")
            // Only a 400 or 401 carrying one of these three error codes means re-sign-in. Anything
            // else is refused with the description, the error code, or for example "HTTP 503".
            if (status == 400 || status == 401) {
                if (error == "invalid_grant" || error == "invalid_token" || error == "expired_token") {
                    throw StorageError.BadCredentialsError()
                }
            }
            throw StorageError.RefusedError(
                root.string("error_description") ?: error ?: "HTTP $status",
            )
        }

        // expires_in may be a JSON number or a numeric string: 3600 gives now + 3,600,000 ms. An
        // absent or unparsable value leaves expiresAt null.
        CloudTokens(
            accessToken = accessToken,
            refreshToken = root.string("refresh_token") ?: previousRefreshToken,
            expiresAt = root["expires_in"]?.let { el ->
                ((el as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() })
                    ?.let { CloudTokens.toExpiresAt(System.currentTimeMillis() + (it * 1000).toLong()) }
            },
        )
    }

    /**
     * RFC 3986 percent-encoding for a form value: the unreserved
     * characters (letters, digits, `- . _ ~`) stay, everything else is
     * `%XX`.
     */
    fun percentEncode(s: String): String {
        val out = StringBuilder()
        // The string is encoded by its UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes
        // "%20", not '+'.
        for (byte in s.toByteArray()) {
            val b = byte.toInt() and 0xFF
            val unreserved = b in 'a'.code..'z'.code || b in 'A'.code..'Z'.code ||
                b in '0'.code..'9'.code || b == '-'.code || b == '.'.code ||
                b == '_'.code || b == '~'.code
            // Unreserved bytes are all ASCII, so the byte value is the same character.
            if (unreserved) out.appendCodePoint(b)
            else out.append("%%%02X".format(b))
        }
        return out.toString()
    }

    /**
     * With duplicate names, the first occurrence wins.
     */
    private fun List<Pair<String, String>>.find(name: String) =
        firstOrNull { it.first == name }?.second
}
