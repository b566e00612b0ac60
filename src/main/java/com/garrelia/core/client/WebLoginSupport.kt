/*
 * Stateless helpers for a web sign-in. They pull the CSRF token from the login page, encode it
 * with the credentials as a form body, build a Basic header, and compare URL origins.
 */
package com.garrelia.core.client

import java.net.URI
import java.net.URLEncoder
import java.util.Base64

internal object WebLoginSupport {
    fun extractCsrfToken(html: String): String? {
        // The patterns are tried in order, and the first group of the first match is returned;
        // null means neither pattern found a token.
        for (pattern in csrfPatterns) {
            val match = pattern.find(html) ?: continue
            return match.groupValues[1]
        }
        return null
    }

    fun buildLoginForm(username: String, password: String, csrfToken: String): String =
        listOf(
            "username" to username,
            "password" to password,
            "csrf_token" to csrfToken,
            "submit" to ""
        ).joinToString("&") { (key, value) ->
            "${encodeQueryValue(key)}=${encodeQueryValue(value)}"
        }

    /** Percent-encodes per RFC 3986: spaces as %20, '*' escaped, '~' left plain. */
    fun encodeQueryValue(value: String): String =
        URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")

    fun basicAuthHeader(username: String, password: String): String {
        // For example, user "a" and password "b" encode "a:b", which gives "Basic YTpi".
        val token = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        return "Basic $token"
    }

    /** Same scheme/host/port. */
    fun sameOrigin(url: String, baseUrl: String): Boolean {
        val a = parseOrigin(url) ?: return false
        val b = parseOrigin(baseUrl) ?: return false
        return a == b
    }

    /**
     * The lazy [^>]*? keeps name and value inside one tag, and the second pattern covers tags that
     * put value before name.
     */
    private val csrfPatterns = listOf(
        Regex(
            """name=["']csrf_token["'][^>]*?value=["']([^"']+)["']""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ),
        Regex(
            """value=["']([^"']+)["'][^>]*?name=["']csrf_token["']""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
    )

    private fun parseOrigin(url: String): Triple<String, String, Int>? = try {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val port = if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80
        Triple(scheme, host, port)
    } catch (e: Throwable) {
        null
    }
}
