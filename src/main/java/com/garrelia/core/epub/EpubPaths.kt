package com.garrelia.core.epub

import java.net.URLDecoder

/** Path, link and MIME helpers for book contents. */
object EpubPaths {

    /** Resolves a (percent-encoded) link against the base document's path. */
    fun resolveHref(href: String, basePath: String): Pair<String, String?> {
        // Only the first '#' splits. Any later '#' stays in the fragment.
        val hashIndex = href.indexOf('#')
        val (target, fragment) = if (hashIndex >= 0) {
            href.substring(0, hashIndex) to href.substring(hashIndex + 1)
        } else href to null
        // Drop any query string.
        val path = target.indexOf('?').let { if (it >= 0) target.substring(0, it) else target }
            .let { decodePath(it) }
        // A leading "/" resolves from the book root, and normalizePath drops that slash.
        // "../img/a.png" from "text/c1.xhtml" gives "img/a.png".
        val resolved = if (path.startsWith("/")) path else {
            val base = basePath.substringBeforeLast('/', "")
            if (base.isEmpty()) path else "$base/$path"
        }
        return normalizePath(resolved) to fragment?.let { decodePath(it) }
    }

    fun normalizePath(path: String): String {
        val segments = mutableListOf<String>()
        for (segment in path.replace('\\', '/').split('/')) {
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
                else -> segments += segment
            }
        }
        // The result never starts or ends with a slash.
        return segments.joinToString("/")
    }

    /**
     * Percent-decodes a path as UTF-8, keeping `+` as it is. A value without
     * `%` is returned as it is, and so is one that fails to decode.
     */
    fun decodePath(value: String): String = try {
        if ('%' !in value) value
        else URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    } catch (e: Throwable) {
        // A malformed escape such as "%zz" returns the input unchanged.
        value
    }

    /** MIME type by extension. */
    fun mimeTypeOf(path: String): String {
        // A name without a dot gives an empty extension, so it falls to application/octet-stream.
        val extension = path.substringAfterLast('.', "").lowercase()
        return when (extension) {
            "xhtml", "xht" -> "application/xhtml+xml"
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "xml", "ncx", "opf" -> "application/xml"
            "js" -> "text/javascript"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "avif" -> "image/avif"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "mp3" -> "audio/mpeg"
            "mp4", "m4v" -> "video/mp4"
            "m4a" -> "audio/mp4"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}
