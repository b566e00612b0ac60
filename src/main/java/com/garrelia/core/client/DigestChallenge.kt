package com.garrelia.core.client

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Parsed `WWW-Authenticate: Digest` challenge and its
 * `Authorization` header builder.
 *
 * A `qop` list without `auth` (including an empty `qop=""`) is treated as
 * "no qop" rather than a rejected value. Only MD5 is supported.
 */
data class DigestChallenge(
    val realm: String,
    val nonce: String,
    val opaque: String?,
    val qop: String?,
    val algorithm: String,
) {
    /** The `Authorization` header value answering this challenge. */
    fun authorizationHeader(
        username: String,
        password: String,
        method: String,
        uri: String,
        nc: Int,
        cnonce: String = newNonce(),
    ): String {
        // Without qop the response uses the qop-less digest form.
        val ha1 = md5Hex("$username:$realm:$password")
        val ha2 = md5Hex("$method:$uri")
        // nc is written as eight lowercase hex digits, e.g. 1 -> "00000001" and 255 -> "000000ff".
        val ncStr = "%08x".format(nc)

        val fields = mutableListOf(
            """username="${escapeQuotes(username)}"""",
            """realm="${escapeQuotes(realm)}"""",
            """nonce="$nonce"""",
            """uri="$uri"""",
        )

        val response = if (qop != null) {
            // The nonce count and cnonce are sent only with qop. parse only ever stores "auth"
            // here.
            fields += listOf("qop=$qop", "nc=$ncStr", """cnonce="$cnonce"""")
            // The response is MD5(HA1:nonce:nc:cnonce:qop:HA2), so nc and cnonce must match the
            // fields sent above.
            md5Hex("$ha1:$nonce:$ncStr:$cnonce:$qop:$ha2")
        } else {
            // Without qop, nc and cnonce take no part in the digest and are not sent.
            md5Hex("$ha1:$nonce:$ha2")
        }

        fields += listOf("""response="$response"""", "algorithm=$algorithm")
        // opaque is echoed back unchanged, and only when the challenge carried one.
        opaque?.let { fields += """opaque="$it"""" }
        return "Digest ${fields.joinToString(", ")}"
    }

    companion object {
        // key="value" (quoted) or key=bare-token (unquoted).
        private val PARAM_PATTERN = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")

        /** Parses a `WWW-Authenticate` header seen in a 401 response, or null if it
         *  isn't a usable Digest challenge.
         */
        fun parse(header: String?): DigestChallenge? {
            if (header == null) return null
            // The match needs the trailing space and ignores case. Only the text after it is
            // scanned, so an earlier scheme's parameters are skipped.
            val start = header.indexOf("Digest ", ignoreCase = true).takeIf { it >= 0 } ?: return null
            val params = buildMap {
                val rest = header.substring(start + "Digest ".length)
                var prevEnd = 0
                for (match in PARAM_PATTERN.findAll(rest)) {
                    // Anything other than commas and whitespace between parameters starts another
                    // scheme's challenge, whose parameters are not part of this one.
                    if (rest.substring(prevEnd, match.range.first).any { it != ',' && !it.isWhitespace() }) break
                    prevEnd = match.range.last + 1
                    val key = match.groupValues[1].lowercase()
                    // An empty quoted value such as `realm=""` yields "" rather than null, so the
                    // challenge is still accepted.
                    val value = match.groups[2]?.value ?: match.groups[3]?.value ?: ""
                    // If a key repeats, the later occurrence wins.
                    put(key, value)
                }
            }

            val realm = params["realm"] ?: return null
            val nonce = params["nonce"] ?: return null
            val algorithm = params["algorithm"] ?: "MD5"
            // Any other algorithm, including MD5-sess, makes the whole challenge unusable.
            if (!algorithm.equals("MD5", ignoreCase = true)) return null

            // For example, "auth,auth-int" becomes "auth", while "auth-int" alone becomes null.
            val qop = params["qop"]?.split(",")?.map { it.trim() }
                ?.let { if ("auth" in it) "auth" else null }

            return DigestChallenge(
                realm = realm,
                nonce = nonce,
                opaque = params["opaque"],
                qop = qop,
                algorithm = algorithm,
            )
        }

        /** 16 hex chars (one random 64-bit value). */
        fun newNonce(): String =
            ByteArray(8).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }

        /**
         * Backslashes are escaped first, so the backslashes added before quotes are not doubled.
         */
        private fun escapeQuotes(value: String): String =
            value.replace("\\", "\\\\").replace("\"", "\\\"")

        internal fun md5Hex(input: String): String =
            MessageDigest.getInstance("MD5")
                .digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
