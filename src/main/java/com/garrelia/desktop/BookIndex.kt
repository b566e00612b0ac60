package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.epub.CssRewriter
import com.garrelia.core.epub.CssTextAlign
import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.HtmlFixer
import com.garrelia.core.epub.ReaderScript
import com.garrelia.core.hyphenation.Hyphenator
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the book's resources under the reader's `calibre-book://` scheme. The customized styles are
 * injected into the HTML `<head>`.
 */
internal class BookIndex(private val source: Book, val host: String = Support.newToken()) {
    @Volatile
    private var appearanceCss: String = ""
    private val fontFiles = ConcurrentHashMap<String, File>()

    private val disabledUrls: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var language: Hyphenator? = null
    private val transformCache = ConcurrentHashMap<String, Pair<String, HyphenCuts>>()

    fun setAppearanceCss(css: String) {
        appearanceCss = css
    }

    fun setLanguage(value: Hyphenator?) {
        if (language == value) return
        language = value
        // Cached entries were hyphenated with the previous hyphenator, so they are dropped;
        // setting the same one keeps them.
        transformCache.clear()
    }

    /**
     * Each path segment is encoded separately so the `/` separators survive; spaces become `%20`.
     */
    fun toBookUrl(relativePath: String): String =
        "calibre-book://$host/" + EpubPaths.normalizePath(relativePath).split('/').joinToString("/") { urlEncode(it) }

    /** Exposes a font file at a `__fonts/` URL under the same scheme. */
    fun fontUrl(file: File): String {
        // The hash of the absolute path keeps two fonts with the same file name from different
        // folders under distinct keys.
        val key = "${Integer.toHexString(file.absolutePath.hashCode())}/${file.name}"
        fontFiles[key] = file
        return "calibre-book://$host/__fonts/" + key.split('/').joinToString("/") { urlEncode(it) }
    }

    /** The hyphenation points of the resource; empty without a hyphenator or for a disabled page. */
    fun getResource(relativePath: String): HyphenCuts =
        lookupCached(EpubPaths.normalizePath(relativePath))?.second ?: HyphenCuts()

    /** The cached hyphenation of a page (returns null without a hyphenator, for a disabled page or a non-HTML resource). */
    private fun lookupCached(normalized: String): Pair<String, HyphenCuts>? {
        val hyphenator = language ?: return null
        if (isDisabled(normalized)) return null
        // Lowercased to match the keys of `disabledUrls` and `disableUrl`, so lookups ignore case.
        val key = normalized.lowercase()
        transformCache[key]?.let { return it }
        val doc = source.getResource(normalized) ?: return null
        val mime = doc.mimeType.lowercase()
        if (mime != "text/html" && mime != "application/xhtml+xml") return null
        val css = CssTextAlign.replaceTextAlignSafely(CssRewriter.cssInStyles(doc.decodeText()))
        val produced = HtmlHyphenator.hyphenate(css, hyphenator)
        // If another thread stored a result first, that one is returned, so every caller sees the
        // same cached pair.
        val existing = transformCache.putIfAbsent(key, produced)
        // A result hyphenated with a hyphenator that has since been replaced is not kept.
        if (existing == null && language != hyphenator) transformCache.remove(key, produced)
        return existing ?: produced
    }

    /** Excludes a page from hyphenation. */
    fun disableUrl(relativePath: String) {
        disabledUrls.add(EpubPaths.normalizePath(relativePath).lowercase())
        // Drops any hyphenation already cached so the page is no longer served hyphenated.
        transformCache.remove(EpubPaths.normalizePath(relativePath).lowercase())
    }

    /** Whether the page is excluded from hyphenation. */
    fun isDisabled(url: String): Boolean =
        EpubPaths.normalizePath(url).lowercase() in disabledUrls

    /** Produces a book resource for the URL, or null for the default handling. */
    fun createResponse(url: String): WebResponse? {
        val relative = toRelativePath(url) ?: return null
        if (relative.startsWith("__fonts/")) {
            // A key never registered through `fontUrl` falls back to the default handling, as does
            // a failed read.
            val file = fontFiles[relative.removePrefix("__fonts/")] ?: return null
            return runCatching {
                // The wildcard origin keeps `@font-face` loads from failing cross-origin checks.
                WebResponse(file.readBytes(), mimeTypeOf(file), null, mapOf("Access-Control-Allow-Origin" to "*"))
            }.getOrNull()
        }
        val resource = transformResource(relative) ?: return null
        return WebResponse(resource.data, resource.mimeType, resource.textEncoding)
    }

    /**
     * Extracts the book-relative path from a request URL in the reader's own `calibre-book://` scheme,
     * or null if the URL is malformed, belongs to another host/scheme, or the decoded path escapes the
     * book root (`..`, `.`, path separators, NUL characters, a leading `/` after decoding or a
     * scheme-like first segment). URL segments are percent-decoded explicitly, keeping a literal `+`.
     */
    fun toRelativePath(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!uri.scheme.equals("calibre-book", ignoreCase = true) ||
            !uri.host.equals(host, ignoreCase = true)
        ) return null
        if (uri.userInfo != null || uri.port != -1) return null
        val rawPath = uri.rawPath ?: return null
        // A literal `+` is protected as `%2B` first, since `URLDecoder` would otherwise turn it
        // into a space.
        val segments = rawPath.removePrefix("/").split('/').map { segment ->
            runCatching { URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8) }.getOrNull()
                ?: return null
        }
        // Checked after decoding so that `%2E%2E` or `%2F` cannot smuggle `..` or extra separators
        // into the path.
        if (segments.any { it == ".." || it == "." || '/' in it || '\\' in it || '\u0000' in it }) return null
        val joined = segments.joinToString("/")
        if (joined.isEmpty() || joined.startsWith("/")) return null
        // Rejects a first segment such as `c:` or `file:` that could be read as a drive or scheme.
        if (joined.substringBefore('/').contains(':')) return null
        val normalized = EpubPaths.normalizePath(joined)
        return normalized.takeUnless { it.startsWith("../") || it == ".." }
    }

    private fun transformResource(relativePath: String): HelpResource? {
        val original = source.getResource(relativePath) ?: return null
        val doc = if (isDisabled(relativePath)) HtmlFixer.normalizeResource(original) else original
        val mime = doc.mimeType.lowercase()
        val isHtml = mime == "text/html" || mime == "application/xhtml+xml"

        if (mime == "text/css") {
            val fixed = CssTextAlign.replaceTextAlignSafely(CssRewriter.css(String(doc.data, Charsets.UTF_8)))
            return HelpResource(fixed.toByteArray(Charsets.UTF_8), "text/css", "utf-8")
        }
        if (!isHtml) return doc

        // Reuses the cached hyphenated markup when there is one; otherwise the same CSS rewriting
        // runs without hyphenation.
        val css = lookupCached(relativePath)?.first
            ?: CssTextAlign.replaceTextAlignSafely(CssRewriter.cssInStyles(doc.decodeText()))
        val html = injectHead(css, appearanceCss)
        return HelpResource(html.toByteArray(Charsets.UTF_8), doc.mimeType, "utf-8")
    }

    class WebResponse(
        val data: ByteArray,
        val mimeType: String,
        val encoding: String?,
        val headers: Map<String, String> = emptyMap(),
    )

    companion object Support {
        private val random = SecureRandom()
        /**
         * The host is `b` plus 12 random hex digits, for example `b3f0a9c1d27e4`, so it always
         * starts with a letter.
         */
        fun newToken(): String = "b" + (1..12).joinToString("") { "${Integer.toHexString(random.nextInt(16))}" }

        // Spaces become `%20` rather than `+`.
        private fun urlEncode(text: String): String =
            URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

        private fun mimeTypeOf(file: File): String = when (file.extension.lowercase()) {
            "otf" -> "font/otf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            else -> "font/ttf"
        }

        fun injectHead(html: String, css: String): String {
            val inject = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, " +
                "maximum-scale=1, user-scalable=no\"/>" +
                "<style id=\"reader-appearance\">${css.replace("</", "<\\/")}</style>" +
                "<script>//<![CDATA[\nwindow.ReaderBridge = { post: function (m) { try { window.cefQuery({ " +
                "request: 'post:' + m, persistent: false, onSuccess: function () {}, onFailure: function () {} }); " +
                "} catch (e) {} } };\n//]]></script>" +
                "<script>//<![CDATA[\n${ReaderScript.script}\n//]]></script>"
            // The optional whitespace group keeps `<header>` from matching as `<head>`. Without a
            // head, one is added after `<html>` or at the very start.
            val injected = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)?.let { match ->
                html.substring(0, match.range.last + 1) + inject + html.substring(match.range.last + 1)
            } ?: Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)?.let { match ->
                html.substring(0, match.range.last + 1) + "<head>$inject</head>" +
                    html.substring(match.range.last + 1)
            } ?: "<head>$inject</head>$html"
            // The body is re-encoded as UTF-8, so a leading XML declaration naming another
            // encoding is replaced.
            return Regex("^\\s*<\\?xml[^>]*\\?>").replaceFirst(injected, "<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        }
    }
}
