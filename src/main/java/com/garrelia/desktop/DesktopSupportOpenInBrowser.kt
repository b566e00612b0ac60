package com.garrelia.desktop

/** Opens a URL in the browser. */
object SupportOpenInBrowser : (String) -> Boolean {
    /**
     * As a function object, it fits any (String) -> Boolean parameter.
     */
    override fun invoke(url: String): Boolean = openInBrowser(url)
}

/** Opens [url] in the computer's browser; false when no browser could be started. */
internal fun openInBrowser(url: String): Boolean = BrowserLauncher.openUrl(url)
