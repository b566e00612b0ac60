package com.garrelia.core.storage

import com.garrelia.core.localization.Localizer
import okhttp3.OkHttpClient

object SignInFlow {

    /**
     * Run the OAuth flow end to end.
     *
     * {@code openBrowser} opens the authorization URL; it returns false if the page could not be
     * opened. On success the exchanged tokens are returned to the caller.
     */
    suspend fun signIn(
        provider: CloudProvider,
        appKey: CloudAppKey,
        httpClient: OkHttpClient,
        timeoutMillis: Long,
        openBrowser: (String) -> Boolean,
    ): CloudTokens {
        val server = LoopbackRedirectServer(appKey.redirectUri)
        // use closes the loopback server on every exit: success, a thrown error or a timeout in
        // awaitRedirect.
        server.use { srv ->
            val session = AuthSession.create(
                provider = provider,
                appKey = appKey.copy(redirectUri = srv.redirectUrl),
            )
            // Throw at once rather than waiting out timeoutMillis for a redirect that cannot come.
            if (!openBrowser(session.authUrl)) {
                throw StorageError.RefusedError(Localizer.localize("The sign-in page could not be opened."))
            }
            val code = srv.awaitRedirect(timeoutMillis)
            return session.exchangeCode(code, httpClient)
        }
    }
}
