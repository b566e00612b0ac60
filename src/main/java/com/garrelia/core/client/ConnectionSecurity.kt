package com.garrelia.core.client

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * How strictly an address is checked before the app connects to it — and whether the
 * password may travel at all.
 *
 * Three decisions follow from one level: whether the address may be used, whether plain
 * http is allowed, and whether the certificate is checked.
 */
@Serializable
public enum class ConnectionSecurity(
    public val displayName: String,
    public val summary: String,
) {
    /** https is preferred and checked; plain http is tolerated only to servers on the local network. */
    automatic("Automatic", "TLS with a checked certificate for servers on the internet; no check for servers on your own network."),

    /** https with a certificate that is checked against the trust store. */
    verifiedTLS("TLS, Certificate Checked", "Only https, and only with a certificate this device trusts."),

    /** https, but the certificate is not checked — for self-signed servers. */
    anyCertificate(
        "TLS, Any Certificate",
        "Only https, but a self-signed certificate is accepted. The connection is encrypted; who answers is not checked.",
    ),

    /** Plain http is allowed and nothing is checked. The password is sent readably. */
    none(
        "No Check",
        "Plain http is allowed and certificates are not checked. Your password can be read by anyone on the path — use only on a network you trust.",
    );

    /** [automatic] reduced to one of the concrete choices, given the server it is configured for. */
    public fun resolvedFor(serverUrl: String): ConnectionSecurity {
        if (this != automatic) return this
        val host = runCatching { URI(serverUrl).host }.getOrNull().orEmpty()
        return if (isLocalAddress(host)) none else verifiedTLS
    }

    /** Whether [serverUrl] may be used at all under this level. */
    public fun allowsUrl(serverUrl: String): Boolean =
        when (runCatching { URI(serverUrl).scheme?.lowercase() }.getOrNull()) {
            "https" -> true
            "http" -> resolvedFor(serverUrl) == none
            else -> false
        }

    /** Whether the certificate is checked for [serverUrl]. */
    public fun checksCertificate(serverUrl: String): Boolean =
        resolvedFor(serverUrl) == verifiedTLS

    public companion object {
        /** An address that does not leave the machine or the local network, where a checked
         *  certificate is not expected anyway. */
        public fun isLocalAddress(host: String): Boolean {
            val lower = host.lowercase().trim('[', ']')
            if (lower.isEmpty()) return false
            if (lower == "localhost" || lower.endsWith(".local") || lower.endsWith(".localhost")
                || lower.endsWith(".lan") || lower.endsWith(".home.arpa")
            ) return true

            val octets = lower.split(".").map { it.toIntOrNull() }
            if (octets.size == 4 && octets.none { it == null }) {
                val (a, b) = octets[0]!! to octets[1]!!
                return a == 10 || a == 127 ||
                    (a == 172 && b in 16..31) ||
                    (a == 192 && b == 168) ||
                    (a == 169 && b == 254) ||
                    (a == 10 && b == 0)
            }
            if (lower.contains(":")) {
                return lower == "::1" ||
                    lower.startsWith("fc") || lower.startsWith("fd") ||
                    lower.startsWith("fe8") || lower.startsWith("fe9") ||
                    lower.startsWith("fea") || lower.startsWith("feb")
            }
            // A bare name with no dots is a local machine name; one with dots resolves through
            // DNS, so only such a name is taken to be local.
            return !lower.contains(".")
        }
    }
}
