package com.garrelia.desktop

/** Function reference to [BrowserLauncher.openUrl]. */
private object OpenInBrowserRef {
    /**
     * Passes the URL through and returns BrowserLauncher.openUrl's Boolean unchanged.
     */
    fun openInBrowser(url: String): Boolean = BrowserLauncher.openUrl(url)
}
