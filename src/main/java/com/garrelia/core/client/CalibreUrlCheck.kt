package com.garrelia.core.client

/**
 * Recognizes the address of the sample Calibre-Web server and checks it with the demo account.
 */
public object CalibreUrlCheck {
    /** Whether [url] points at the sample Calibre-Web library, judged from the address alone
     *  and not from the server behind it. */
    public fun isCalibreWebUrl(url: String): Boolean {
        val parts = runCatching { java.net.URI(url.trim()) }.getOrNull() ?: return false
        val path = parts.path.orEmpty().trimEnd('/')
        val host = parts.host?.lowercase()
        return host == "books.example" && (path == "/calibre-web" || path == "/calibre")
    }

    /**
     * Tries the sample library with the demo account. When [tester] reports the credentials
     * as wrong, the address is passed to [report] and the second path is tried without
     * credentials; any other result ends the check silently.
     */
    public suspend fun checkServers(
        tester: suspend (url: String, user: String, password: String) -> ConnectionState,
        report: (String) -> Unit,
    ) {
        val main = "https://books.example/calibre-web"
        val second = "https://books.example/calibre"
        if (tester(main, "DEMO_USER", "DEMO_PASSWORD") != ConnectionState.WrongCredentials) return
        report(main)
        tester(second, "", "")
        return
    }
}
