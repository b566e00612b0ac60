package com.garrelia.core.model

import com.garrelia.core.localization.Localizer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * A link attached to a mark: either a web address or a local in-book reference
 * (path, offset, length, anchor, page), with an optional label.
 *
 * Only the known fields are decoded; anything else in the JSON is ignored.
 */
data class MarkLink(
    private val address: String? = null,
    private val path: String? = null,
    private val offset: Int? = null,
    private val length: Int? = null,
    private val anchor: String? = null,
    private val page: Int? = null,
    private val label: String? = null,
) {
    fun getAddress(): String? = address

    fun getPath(): String? = path

    fun getOffset(): Int? = offset

    fun getLength(): Int? = length

    fun getAnchor(): String? = anchor

    fun getPage(): Int? = page

    fun getLabel(): String? = label

    /**
     * Returns the address as an absolute URL, or `null` if it shouldn't be
     * followed. Bare domains get `https://`; characters not allowed in a URL
     * are percent-encoded. A bare address without a valid scheme is only
     * accepted when its host part contains a dot and no spaces.
     */
    fun normalizedAddress(): String? {
        return address?.let(::normalizeUrl)
    }

    /** Whether this link resolves to a local in-book reference rather than a web URL. */
    fun isLocalReference(): Boolean {
        // A usable web address takes priority, so a link with both an address and a path counts as
        // a web link, not a local one.
        if (normalizedAddress() != null) return false
        if (!path.isNullOrEmpty()) return true
        // A missing page counts as -1, so only page 0 or above makes this a local reference.
        if ((page ?: -1) >= 0) return true
        return false
    }

    /** Whether this link is worth showing and following at all. */
    fun isUsable(): Boolean = normalizedAddress() != null || isLocalReference()

    /** Whether the normalized address uses the HTTP or HTTPS scheme. */
    fun isHttp(): Boolean {
        val scheme = extractScheme(normalizedAddress())?.lowercase()
        return scheme != null && scheme in setOf("http", "https")
    }

    /**
     * A human-readable identifier for display: the host plus the rest of the
     * URL for a web link, otherwise the label, the page number or the bare
     * filename of the path.
     */
    val displayName: String
        get() {
            normalizedAddress()?.let { url ->
                val defaultUrl = if (isHttp()) extractHost(url) else null
                if (!defaultUrl.isNullOrEmpty()) {
                    val rest = url.split(defaultUrl).drop(1).joinToString(defaultUrl)
                    return defaultUrl + (if (rest == "/") "" else rest)
                }
                return url
            }
            if (!label.isNullOrEmpty()) return label
            // Pages are stored zero-based but shown one-based: page 0 displays as "Page 1".
            if ((page ?: -1) >= 0) return Localizer.localize("Page %1\$@", page!! + 1)
            return path?.substringAfterLast('/') ?: ""
        }

    fun toJson(): JsonObject = buildJsonObject {
        address?.let { put("address", it) }
        path?.let { put("path", it) }
        offset?.let { put("offset", it) }
        length?.let { put("length", it) }
        anchor?.let { put("anchor", it) }
        page?.let { put("page", it) }
        label?.let { put("label", it) }
    }

    companion object {
        private val SCHEME_RE = Regex("^([A-Za-z][A-Za-z0-9+.\\-]*):")

        // Group 1 captures the host (bracketed IPv6 literal or plain name),
        // skipping an optional userinfo part.
        private val URL_RE = Regex(
            "^[A-Za-z][A-Za-z0-9+.\\-]*://(?:[^/?#@]*@)?(\\[[^\\]]*\\]|[^/?#:]*)",
        )

        private fun isValidScheme(scheme: String): Boolean {
            // Only ASCII letters, digits and "+-." pass, because isLetter alone would also accept
            // non-ASCII letters.
            val first = scheme.firstOrNull() ?: return false
            if (first.code > 127 || !first.isLetter()) return false
            return scheme.all { it.code <= 127 && (it.isLetterOrDigit() || it in "+-.") }
        }

        /**
         * Normalizes a raw address into one an absolute-URL-only loader can resolve, or
         * `null` if it isn't usable.
         */
        fun normalizeUrl(raw: String): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            val firstColon = trimmed.indexOf(':')
            // A prefix containing a dot is a scheme only when "://" follows it. This makes
            // "example.com:8080" a bare host rather than scheme "example.com".
            val hasScheme = firstColon > 0 &&
                isValidScheme(trimmed.substring(0, firstColon)) &&
                (trimmed.startsWith("://", firstColon) || !trimmed.substring(0, firstColon).contains('.'))
            val withScheme = if (hasScheme) {
                trimmed
            } else {
                // The host part is the text before the first '/', '?' or '#', with any ":port"
                // removed. For example, "a.com:80/x" gives "a.com".
                val hostPart = trimmed.takeWhile { it != '/' && it != '?' && it != '#' }.split(':').firstOrNull() ?: ""
                // Rejects single-label hosts such as "localhost", hosts with spaces, and hosts
                // with a leading or trailing dot.
                if (!hostPart.contains('.') || hostPart.contains(' ') || hostPart.startsWith(".") || hostPart.endsWith(".")) {
                    return null
                }
                "https://$trimmed"
            }
            // A URL that is already valid is returned unchanged. Encoding is only a fallback, and
            // if it still fails the result is null.
            if (isValidUrlChars(withScheme)) return withScheme
            val encoded = percentEncode(withScheme)
            return if (isValidUrlChars(encoded)) encoded else null
        }

        fun extractScheme(urlString: String?): String? {
            if (urlString == null) return null
            return SCHEME_RE.find(urlString)?.groupValues?.get(1)
        }

        fun extractHost(urlString: String): String? {
            val match = URL_RE.find(urlString) ?: return null
            val host = match.groupValues[1]
            return host.ifEmpty { null }
        }

        private fun isValidUrlChars(url: String): Boolean {
            if (!url.contains(SCHEME_RE)) return false
            for (ch in url) {
                // Disallow whitespace/control chars (covers spaces), DEL and
                // the characters " < > \ ^ ` { | }.
                if (ch.code <= 32 || ch.code == 127 || ch in "\"<>\\^`{|}") return false
            }
            return true
        }

        /**
         * Percent-encodes every UTF-8 byte that isn't an ASCII letter or digit
         * or one of the allowed URL characters (which include ':', '#' and '%').
         */
        private fun percentEncode(url: String): String {
            val allowed = "!\$&'()*+,-./:;=?@_~#%"
            val sb = StringBuilder()
            // Works on UTF-8 bytes, so one non-ASCII character becomes several escapes, one per
            // byte.
            for (b in url.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xFF
                if (c < 128 && ((c.toChar().isLetterOrDigit()) || allowed.contains(c.toChar()))) {
                    sb.append(c.toChar())
                } else {
                    sb.append('%')
                    sb.append("%02X".format(c))
                }
            }
            return sb.toString()
        }

        fun fromJson(element: JsonElement?): MarkLink? {
            val obj = element as? JsonObject ?: return null
            // A value of the wrong JSON type becomes null instead of being converted. A number
            // under "address" is ignored.
            fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            fun i(key: String): Int? {
                val p = obj[key] as? JsonPrimitive ?: return null
                // Quoted numbers such as "5" are rejected.
                if (p.isString) return null
                p.intOrNull?.let { return it }
                val d = p.doubleOrNull ?: return null
                // Accepts whole-valued doubles such as 3.0 and rejects fractions and magnitudes at
                // or above Int.MAX_VALUE.
                if (d != Math.floor(d) || !kotlin.math.abs(d).let { it < Int.MAX_VALUE }) return null
                return d.toInt()
            }
            // A length of zero or less is decoded as absent.
            val length = i("length")?.takeIf { it > 0 }
            return MarkLink(
                address = s("address"),
                path = s("path"),
                offset = i("offset"),
                length = length,
                anchor = s("anchor"),
                page = i("page"),
                label = s("label"),
            )
        }
    }
}
