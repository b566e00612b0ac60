package com.garrelia.desktop

/** Function reference to [UrlOpener.openInBrowser]. */
private object OpenInBrowserRef {
    /**
     * Passes the URL through and returns UrlOpener.openInBrowser's Boolean unchanged.
     */
    fun openInBrowser(url: String): Boolean = UrlOpener.openInBrowser(url)
}
