package com.garrelia.core.reader

import java.io.File

/**
 * Builds the response for one request of the pdf-form page's origin.
 *
 * `/document.pdf` is the open document's own bytes; paths under `PDFForm/` or `pdfjs/`
 * are bundled resources under `/pdfform`.
 */
object PdfFormResourceServer {

    class ServedResponse(val status: Int, val contentType: String, val body: ByteArray?)

    fun serve(path: String, document: File): ServedResponse {
        val body = if (path == "/document.pdf") {
            // A document that cannot be read gives a null body and so a 404 rather than an
            // exception.
            runCatching { document.readBytes() }.getOrNull()
        } else {
            loadPdfFormResource(path)
        }
        /**
         * The content type follows the path even when the answer is a 404.
         */
        return ServedResponse(
            status = if (body != null) 200 else 404,
            contentType = contentTypeFor(path),
            body = body,
        )
    }

    /** Reads a bundled resource for [path], or null if it is not allowed or not found. */
    fun loadPdfFormResource(path: String): ByteArray? {
        // Empty segments are dropped, so "//PDFForm/a.js" and "/PDFForm/a.js" name the same
        // resource.
        val rel = path.split('/').filter { it.isNotEmpty() }
        val prefix = rel.firstOrNull() ?: return null
        if (prefix !in setOf("PDFForm", "pdfjs")) return null
        // A bare prefix such as "/pdfjs" names a folder, not a file.
        if (rel.size < 2) return null
        // Let no request escape the bundled resource folder.
        if (rel.any { it == ".." || it == "." || it.contains('\\') }) return null
        return PdfFormResourceServer::class.java
            .getResourceAsStream("/pdfform/" + rel.joinToString("/"))
            ?.use { it.readBytes() }
    }

    fun contentTypeFor(path: String): String {
        // Only the last segment's extension counts: "/pdfjs/x.tar.GZ" gives "gz", and a name with
        // no dot gives octet-stream.
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html" -> "text/html; charset=utf-8"
            "mjs", "js" -> "text/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "svg" -> "image/svg+xml"
            "wasm" -> "application/wasm"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
}
