/*
 * Holds one OAuth sign-in attempt. The factory makes a random state and a verifier, and authUrl is
 * built from them once, at construction. exchangeCode then passes the redirect and that same state
 * to extractCode and trades the code, with the same verifier, for tokens.
 */
package com.garrelia.core.storage

import java.util.Locale
import java.util.UUID
import okhttp3.OkHttpClient

class AuthSession(
    private val provider: CloudProvider,
    private val appKey: CloudAppKey,
    private val stateToken: String,
    private val scopes: String,
) {
    companion object Factory {
        fun create(provider: CloudProvider, appKey: CloudAppKey): AuthSession {
            val state = UUID.randomUUID().toString().uppercase(Locale.ROOT)
            // The value named scopes comes from randomVerifier. The same string is the verifier in
            // buildAuthUrl and in the token exchange.
            val scopes = OAuthClient.randomVerifier()
            return AuthSession(
                provider = provider,
                appKey = appKey,
                stateToken = state,
                scopes = scopes,
            )
        }
    }

    val authUrl: String = OAuthClient.buildAuthUrl(
        provider = provider,
        key = appKey,
        state = stateToken,
        verifier = scopes,
    )

    /**
     * Verify state, then exchange the code for tokens.
     */
    suspend fun exchangeCode(redirectUrl: String, httpClient: OkHttpClient): CloudTokens {
        val code = OAuthClient.extractCode(redirectUrl, stateToken)
        return OAuthClient.exchangeCode(code, provider, appKey, scopes, httpClient)
    }
}
