package com.garrelia.desktop

/** Opens a URL in the browser. */
object SupportOpenInBrowser : (String) -> Boolean {
    /**
     * As a function object, it fits any (String) -> Boolean parameter.
     */
    override fun invoke(url: String): Boolean = openInBrowser(url)
}
