package com.garrelia.desktop

import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.epub.Link
import com.garrelia.core.epub.LinkResolver
import java.net.URI

/**
 * Decides what happens to navigations and link clicks inside a rendered book page, and resolves
 * `calibre-book:` links to targets inside the book.
 */
object LinkPolicy {

    /** Outcome of [decideNavigation]. */
    enum class NavigationDecision {
        /** Let the navigation proceed. */
        allow,

        /** Block the navigation. */
        cancel,

        /** Hand the URL on instead of navigating to it. */
        handOn,
    }

    /** True for [l] inside 0…1500 (inclusive). */
    fun isInRange(l: Long): Boolean = 0 <= l && l < (1500 + 1)

    /**
     * Decides what to do when the browser navigates to [url]. A user-initiated main-frame
     * navigation that opens no new window is allowed. A new window is handed on, unless it
     * targets a `calibre-book:` URL of another book than [currentBookId], which is cancelled.
     * Any other navigation is allowed only outside the main frame and only for the current book
     * or an `about:` URL.
     */
    fun decideNavigation(
        url: String,
        isMainFrame: Boolean,
        isUserGesture: Boolean,
        isNewWindow: Boolean,
        currentBookId: String?,
    ): NavigationDecision {
        // A user-initiated main-frame click that opens no new window.
        if (isMainFrame && isUserGesture && !isNewWindow) return NavigationDecision.allow
        // Lowercased, so "CALIBRE-BOOK:" matches. A URL without ':' has scheme "".
        val scheme = schemeOf(url)
        // Hosts compare case-insensitively. An unparsable URL or one without a host never matches.
        val isCurrentBookUrl = scheme == CALIBRE_BOOK_SCHEME &&
            currentBookId != null &&
            extractHost(url).equals(currentBookId, ignoreCase = true)
        // Popups are decided before frame type, so a new window is never allowed.
        return if (isNewWindow) {
            // A popup targeting another book's URL is cancelled; any other popup is handed on.
            if (scheme == CALIBRE_BOOK_SCHEME && !isCurrentBookUrl) NavigationDecision.cancel
            else NavigationDecision.handOn
        } else if (!isMainFrame && (isCurrentBookUrl || scheme == ABOUT_SCHEME)) {
            // A sub-frame load of the current book or an about: page.
            NavigationDecision.allow
        } else {
            // Any other navigation.
            NavigationDecision.cancel
        }
    }

    /**
     * Resolves [url]: a `calibre-book:` URL becomes a [Link.InBook] to the file [bookIndex]
     * maps it to, with its decoded fragment if any; returns null if [bookIndex] maps it to no
     * file. Any other URL is resolved and kept only if it is a [Link.Outside].
     */
    internal fun resolveBookLink(url: String, bookIndex: BookIndex): Link? {
        // Other schemes resolve with an empty base path; any result that is not an outside link
        // becomes null.
        if (schemeOf(url) != CALIBRE_BOOK_SCHEME) return LinkResolver.resolve(url, basePath = "") as? Link.Outside
        // The fragment is stripped before the path is mapped to a book file.
        val pathPart = url.substringBefore('#')
        val epubRelativePath = bookIndex.toRelativePath(pathPart) ?: return null
        // An absent or empty fragment, or one that decodes to empty, becomes null.
        val fragment = url.substringAfter('#', missingDelimiterValue = "")
            .takeIf { it.isNotEmpty() }
            ?.let { EpubPaths.decodePath(it) }
            ?.takeIf { it.isNotEmpty() }
        return Link.InBook(epubRelativePath, fragment)
    }

    /**
     * Whether [enabled] is set and [url] is a `calibre-book:` URL whose host is [bookId].
     */
    fun isSameBook(enabled: Boolean, url: String?, bookId: String?): Boolean =
        enabled && bookId != null && url != null &&
            schemeOf(url) == CALIBRE_BOOK_SCHEME &&
            extractHost(url).equals(bookId, ignoreCase = true)

    /** The URL scheme of [url] (lowercased), or "" if none. */
    private fun schemeOf(url: String): String =
        url.substringBefore(':', "").lowercase()

    /** The host of [url] as parsed by [URI], or null if it cannot be parsed. */
    private fun extractHost(url: String): String? = try {
        // An opaque URL such as "calibre-book:x", with no "//", has a null host; a malformed one
        // throws and gives null.
        URI(url).host
    } catch (_: Throwable) {
        null
    }

    internal const val ABOUT_SCHEME = "about"
    internal const val CALIBRE_BOOK_SCHEME = "calibre-book"
}
