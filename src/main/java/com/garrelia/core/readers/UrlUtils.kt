/*
 * Stateless helpers for downloads. They rewrite Dropbox and Google Drive share links into direct
 * links, check for HTTP(S) URLs, and spot HTML bodies. They also pick a file name from a
 * Content-Disposition header, a given name, the URL path or a fallback. URI parse failures are
 * caught and give back the input, false or an empty path rather than an exception.
 */
package com.garrelia.core.readers

import java.net.URI
import java.net.URLDecoder

object UrlUtils {
    // Turns Dropbox and Google Drive share links into direct download links.
    fun normalizeUrl(s: String): String {
        // Unparsable or host-less input, such as a relative path, is returned unchanged.
        val uri = runCatching { URI(s) }.getOrNull() ?: return s
        val host = uri.host ?: return s

        if (host.lowercase() == "dropbox.com" || host.lowercase().endsWith(".dropbox.com")) {
            val query = uri.rawQuery.orEmpty()
            // Every existing dl parameter is dropped before dl=1 is appended, so ?dl=0&x=1 becomes
            // ?x=1&dl=1; empty pieces are filtered so no stray & appears.
            val filteredParams = query.split("&")
                .filter { it.isNotEmpty() && it.substringBefore("=") != "dl" }
            val newQuery = (filteredParams + "dl=1").joinToString("&")
            // The fragment is discarded, and the base is cut from the raw string so its encoding
            // stays as given.
            val base = s.substringBefore("?").substringBefore("#")
            return "$base?$newQuery"
        }

        if (host.lowercase() == "drive.google.com") {
            val pathComponents = uri.path.orEmpty()
                .split("/")
                .filter { it.isNotEmpty() }
            val dIndex = pathComponents.indexOf("d")
            // Only paths shaped like /file/d/<id>/... are rewritten; for /file/d/abc/view the id
            // is abc, and other Drive links fall through unchanged.
            if (dIndex > 0 &&
                pathComponents[dIndex - 1] == "file" &&
                dIndex + 1 < pathComponents.size
            ) {
                val fileId = pathComponents[dIndex + 1]
                return "https://drive.google.com/uc?export=download&id=$fileId"
            }
        }

        return s
    }

    fun isHtml(contentType: String?, bytes: ByteArray): Boolean {
        val ct = contentType?.lowercase()
        if (ct != null && (ct.startsWith("text/html") || ct.startsWith("application/xhtml"))) {
            return true
        }
        // Sniff the first bytes of the body for an HTML document.
        val head = String(bytes, 0, minOf(512, bytes.size)).trim().lowercase()
        // Leading whitespace is trimmed first, so a body of blank lines followed by <HTML> still
        // counts.
        return head.startsWith("<!doctype html") || head.startsWith("<html")
    }

    fun deriveFileName(name: String?, url: String, fallback: String): String {
        // A given name needs a dot and must not end in .html, so index.html falls through to the
        // URL path.
        val candidate = name?.takeIf { it.isNotEmpty() && it.contains(".") && !it.lowercase().endsWith(".html") }
        if (candidate != null) return sanitizeFileName(candidate)

        val path = runCatching { URI(url).path }.getOrNull().orEmpty()
        val derived = path.substringAfterLast("/")
        // The last path segment needs a non-empty extension: report.pdf qualifies, report. does
        // not.
        if (derived.contains(".") && derived.substringAfterLast(".").isNotEmpty()) {
            return sanitizeFileName(derived)
        }
        return sanitizeFileName(fallback)
    }

    fun isHttpUrl(s: String): Boolean {
        val normalized = runCatching { URI(s.trim()) }.getOrNull() ?: return false
        val scheme = normalized.scheme?.lowercase() ?: return false
        if (scheme !in setOf("http", "https")) return false
        val host = normalized.host ?: return false
        return host.contains(".")
    }

    // Reads the file name from a Content-Disposition header, preferring the RFC 5987 "filename*" form.
    fun parseContentDispositionName(s: String?): String? {
        if (s == null) return null

        val starInfo = Regex(
            "filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)",
            RegexOption.IGNORE_CASE
        ).find(s)

        if (starInfo != null) {
            // Group 1 is the charset before the first quote, defaulting to UTF-8; the language tag
            // between the quotes is ignored.
            val charset = starInfo.groupValues[1].ifEmpty { "UTF-8" }
            val encodedValue = starInfo.groupValues[2].trim()
            // Plus signs are escaped because URLDecoder would turn them into spaces; an unknown
            // charset makes decode throw, which yields null.
            val normalized = encodedValue.replace("+", "%2B")
            return runCatching { URLDecoder.decode(normalized, charset) }.getOrNull()
        }

        // The quoted form fills group 1 and the bare form fills group 2, which stops at a
        // semicolon.
        val strippedInfo = Regex(
            "filename\\s*=\\s*\"([^\"]*)\"|filename\\s*=\\s*([^;]+)",
            RegexOption.IGNORE_CASE
        ).find(s) ?: return null

        val explicitName = strippedInfo.groupValues[1]
        if (explicitName.isNotEmpty()) return explicitName

        return strippedInfo.groupValues[2].trim()
    }

    /**
     * Each forbidden character becomes a space and double spaces are collapsed, so a/b:c becomes a
     * b c.
     */
    private fun sanitizeFileName(s: String): String {
        val forbidden = charArrayOf('/', '\\', ':', '?', '%', '*', '|', '"', '<', '>')
        return s.split(*forbidden)
            .joinToString(" ") { it }
            .replace("  ", " ")
            .trim()
    }
}
