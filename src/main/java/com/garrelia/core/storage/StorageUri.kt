package com.garrelia.core.storage

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Builds and parses calibre-storage:// URLs: a remote's id, then the path on it with
 * each segment percent-encoded.
 */
object StorageUri {

    fun isStorageUrl(s: String) = s.startsWith("calibre-storage://")

    fun buildUrl(remoteId: String, absolutePath: String): String =
        "calibre-storage://$remoteId/" +
            PathUtils.normalize(absolutePath).split("/").joinToString("/") { encodeSegment(it) }

    /**
     * Null when the scheme does not match or the id is empty.
     */
    fun parseUrl(s: String): Pair<String, String>? {
        if (!isStorageUrl(s)) return null
        val rest = s.removePrefix("calibre-storage://")
        val remoteId = rest.substringBefore('/')
        if (remoteId.isEmpty()) return null
        // With no slash after the id, the path is the root, "".
        val raw = rest.substringAfter('/', "").split("/").joinToString("/") { decodeSegment(it) }
        return remoteId to PathUtils.normalize(raw)
    }

    /** Percent-encodes one path segment, with spaces as %20 rather than '+'. */
    private fun encodeSegment(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Decodes one path segment; a literal '+' stays a plus sign. */
    private fun decodeSegment(s: String): String =
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
}
